/*
 * Keeps invisible Immersive Portals portals in step with linked pairs of Rick portal entities on
 * the server. Join and leave events fill one registry of Rick endpoints and another of tagged IP
 * portals. At the end of each server tick, the handler scans the Rick registry and marks each
 * mutually linked pair in levels of one server as active by its pair tag. The first time a pair is
 * seen, or after its bridge is gone, it builds four traversal portals for that pair. Tags that
 * stay inactive past a grace period lose their portals and tracking entries. A post-teleport hook
 * maps a crossed portal's tag back to its endpoints for sounds, shield effects and ejection, and
 * all state is static and cleared at server start and stop.
 */
package org.velrotix.ricksstuff_ipcompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.init.ModSounds;
import org.VelroTix.ricks_stuff.portal.PortalTeleportEngine;
import org.velrotix.ricksstuff_ipcompat.mixin.PortalTeleportEngineInvoker;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

@Mod.EventBusSubscriber(modid = RicksStuffImmersivePortalsCompat.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PortalBridgeEvents {

    /**
     * A current tag is this prefix followed by the two endpoint UUIDs in ascending order, joined
     * by a colon. Every parser below splits on the first colon after the prefix, and a UUID string
     * holds hyphens but no colon.
     */
    public static final String TAG_PREFIX = "ricks_stuff_ipcompat:v1.3.9:";
    /**
     * The current prefix also starts with this namespace, so a tag counts as legacy only when it
     * matches this but not TAG_PREFIX.
     */
    private static final String LEGACY_TAG_PREFIX = "ricks_stuff_ipcompat:";

    /**
     * With a value of 1, the modulo test in onServerTick passes on every tick.
     */
    private static final long SCAN_INTERVAL = 1L;
    /**
     * A tag not marked active for this many counted ticks (one second at the normal 20 ticks per
     * second) has its bridge removed by cleanupStaleBridges.
     */
    private static final long STALE_GRACE_TICKS = 20L;
    private static final int ROUND_SEGMENTS = 32;

    /**
     * Rick portal entities keyed by their m_20148_ UUID. Join events fill this map, leave events
     * empty it, and each scan prunes it.
     */
    private static final Map<UUID, PortalEntity> RICK_PORTALS = new HashMap<>();
    /**
     * IP portals carrying a current tag, grouped by that tag. One pair's set holds the portals
     * spawned for it, four after a successful createBridge.
     */
    private static final Map<String, Set<Portal>> IP_PORTALS = new HashMap<>();
    /**
     * Tick at which a tag was first tracked. cleanupStaleBridges uses it as the age source when
     * the tag has no LAST_ACTIVE_TICK entry.
     */
    private static final Map<String, Long> FIRST_SEEN_TICK = new HashMap<>();
    private static final Map<String, Long> LAST_ACTIVE_TICK = new HashMap<>();
    /**
     * Set after a failed createBridge to the failure tick plus 100. The tick loop skips building
     * that tag until serverTicks reaches it.
     */
    private static final Map<String, Long> RETRY_AFTER_TICK = new HashMap<>();
    /**
     * Last ejection tick per entity UUID. It limits ejection to one per 10 ticks, and each tick
     * drops entries older than 100 ticks.
     */
    private static final Map<UUID, Long> LAST_EJECTION_TICK = new HashMap<>();

    /**
     * Counts END-phase server ticks since the last server start. Every tick value stored in the
     * maps uses this counter.
     */
    private static long serverTicks;

    private PortalBridgeEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The maps are static and outlive a server run in the same JVM, so start clears them
        // before the counter restarts at zero.
        clearTracking();
        serverTicks = 0L;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        clearTracking();
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only joins into server levels are tracked, so client-side portal entities never enter
        // the registries.
        if (!(event.getLevel() instanceof ServerLevel)) return;

        Entity entity = event.getEntity();
        if (entity instanceof PortalEntity rickPortal) {
            // put replaces any earlier entity registered under the same UUID.
            RICK_PORTALS.put(rickPortal.m_20148_(), rickPortal);
            if (rickPortal.isClosing()) {
                // A portal that is already closing when it joins has its bridges torn down at once
                // instead of waiting out the stale grace period.
                removeBridgeForPortal(rickPortal);
            }
        } else if (entity instanceof Portal portal) {
            if (isLegacyManagedPortalTag(portal.portalTag)) {
                // Portals tagged in an older format are removed; the tick
                // rebuilds them with the current pair tag.
                portal.m_146870_();
            } else {
                trackImmersivePortal(portal);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof PortalEntity rickPortal) {
            // The two-argument remove deletes the entry only while it still maps to this instance,
            // so a newer entity under the same UUID stays registered.
            RICK_PORTALS.remove(rickPortal.m_20148_(), rickPortal);
        } else if (entity instanceof Portal portal) {
            String tag = managedTag(portal);
            if (tag != null) {
                Set<Portal> portals = IP_PORTALS.get(tag);
                // Only the set membership is dropped. The tag keeps its timing entries, so stale
                // cleanup can still find and remove it.
                if (portals != null) portals.remove(portal);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase makes the counter advance once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        serverTicks++;
        LAST_EJECTION_TICK.entrySet().removeIf(
                entry -> serverTicks - entry.getValue() > 100L);
        // Every 20 ticks, a full entity sweep discards legacy-tagged portals that did not pass
        // through the join handler.
        if (serverTicks % 20L == 0L) {
            removeLegacyBridges(event.getServer());
        }
        if (serverTicks % SCAN_INTERVAL != 0L) return;

        // Entries whose m_213877_ check is true are pruned before the scan.
        RICK_PORTALS.entrySet().removeIf(entry -> entry.getValue().m_213877_());

        Set<String> activeTags = new HashSet<>();
        // Iterating a copy keeps the loop valid if events fired during bridge creation change the
        // registry.
        List<PortalEntity> portalSnapshot = new ArrayList<>(RICK_PORTALS.values());

        for (PortalEntity source : portalSnapshot) {
            if (source.m_213877_() || source.isClosing() || !source.isLinked()) continue;

            Optional<UUID> peerId = source.getDualityPortalId();
            if (peerId.isEmpty()) continue;

            // The peer must be registered and must name the source back. A one-sided link is
            // skipped and does not keep its tag active.
            PortalEntity destination = RICK_PORTALS.get(peerId.get());
            if (destination == null
                    || destination.m_213877_()
                    || destination.isClosing()
                    || !destination.isLinked()
                    || destination.getDualityPortalId().filter(source.m_20148_()::equals).isEmpty()) {
                continue;
            }

            // Both endpoints must be in server levels of the same server.
            if (!(source.m_9236_() instanceof ServerLevel sourceLevel)
                    || !(destination.m_9236_() instanceof ServerLevel destinationLevel)
                    || sourceLevel.m_7654_() != destinationLevel.m_7654_()) {
                continue;
            }

            // pairTag sorts the UUIDs, so both endpoints produce the same tag. Each pair is
            // visited twice per scan, and both visits mark it active.
            String tag = pairTag(source, destination);
            activeTags.add(tag);
            LAST_ACTIVE_TICK.put(tag, serverTicks);
            FIRST_SEEN_TICK.putIfAbsent(tag, serverTicks);

            // Create each traversal pair exactly once.
            if (source.m_20148_().compareTo(destination.m_20148_()) >= 0) continue;
            // A tag with at least one tracked portal not flagged by m_213877_ already has a
            // bridge, so it is not rebuilt.
            if (hasLiveBridge(tag)) continue;

            // A missing entry defaults to 0, meaning no wait.
            long retryAfter = RETRY_AFTER_TICK.getOrDefault(tag, 0L);
            if (serverTicks < retryAfter) continue;

            try {
                createBridge(source, destination, tag);
                RETRY_AFTER_TICK.remove(tag);
            } catch (RuntimeException exception) {
                // removeBridge discards any portals spawned before the failure and clears
                // RETRY_AFTER_TICK. The retry time must therefore be stored after it, or it would
                // be erased; for example, a failure at tick 50 blocks retries until tick 150.
                removeBridge(tag, sourceLevel.m_7654_());
                RETRY_AFTER_TICK.put(tag, serverTicks + 100L);
                System.err.println("[Rick's Stuff IP Compat] Could not create portal bridge " + tag);
                exception.printStackTrace();
            }
        }

        // Runs after the loop so that activeTags holds every pair seen this tick.
        cleanupStaleBridges(activeTags, event.getServer());
    }

    /**
     * Tears down every bridge tied to one Rick portal: the tag built from its current peer, plus
     * any tracked tag that names its UUID. The second part covers pairs whose link has since
     * changed or been cleared.
     */
    public static void removeBridgeForPortal(PortalEntity portal) {
        // Returns early for null or when the level's f_46443_ flag is set. Only server levels go
        // on to resolve the server.
        if (portal == null || portal.m_9236_().f_46443_) return;
        if (!(portal.m_9236_() instanceof ServerLevel serverLevel)) return;
        MinecraftServer server = serverLevel.m_7654_();

        Set<String> tagsToRemove = new HashSet<>();
        portal.getDualityPortalId().ifPresent(peerId ->
                tagsToRemove.add(pairTag(portal.m_20148_(), peerId)));
        // Also remove any other tracked bridge that names this portal.
        collectTagsContaining(tagsToRemove, portal.m_20148_());
        // removeBridge also sweeps all levels for entities carrying each tag, so untracked copies
        // are discarded too.
        for (String tag : tagsToRemove) removeBridge(tag, server);
    }

    /**
     * Checks the keys of all four tag-keyed maps, because a tag can survive in some maps after
     * others have dropped it. For example, a leave event empties the portal set but keeps the
     * timing entries.
     */
    private static void collectTagsContaining(Set<String> output, UUID portalId) {
        for (String tag : FIRST_SEEN_TICK.keySet()) {
            if (tagContainsUuid(tag, portalId)) output.add(tag);
        }
        for (String tag : LAST_ACTIVE_TICK.keySet()) {
            if (tagContainsUuid(tag, portalId)) output.add(tag);
        }
        for (String tag : RETRY_AFTER_TICK.keySet()) {
            if (tagContainsUuid(tag, portalId)) output.add(tag);
        }
        for (String tag : IP_PORTALS.keySet()) {
            if (tagContainsUuid(tag, portalId)) output.add(tag);
        }
    }

    /**
     * Compares the whole UUID string on each side of the first colon after the prefix, so a
     * partial match fails. Legacy and foreign tags return false.
     */
    private static boolean tagContainsUuid(String tag, UUID portalId) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) return false;
        String pair = tag.substring(TAG_PREFIX.length());
        int separator = pair.indexOf(':');
        if (separator < 0) return false;
        String wanted = portalId.toString();
        return pair.substring(0, separator).equals(wanted)
                || pair.substring(separator + 1).equals(wanted);
    }

    /** Returns true for two live, mutually linked portals in server levels of the same server. */
    public static boolean isManagedPair(PortalEntity first, PortalEntity second) {
        // A portal can never pair with itself, so passing the same instance twice is rejected
        // before any other check.
        if (first == null || second == null || first == second) return false;
        if (first.m_213877_() || second.m_213877_()
                || first.isClosing() || second.isClosing()
                || !first.isLinked() || !second.isLinked()) {
            return false;
        }
        // The link must point both ways, the same condition the tick loop requires before building
        // a bridge.
        if (first.getDualityPortalId().filter(second.m_20148_()::equals).isEmpty()
                || second.getDualityPortalId().filter(first.m_20148_()::equals).isEmpty()) {
            return false;
        }
        // Both endpoints must be in server levels of the same server.
        return first.m_9236_() instanceof ServerLevel firstLevel
                && second.m_9236_() instanceof ServerLevel secondLevel
                && firstLevel.m_7654_() == secondLevel.m_7654_();
    }

    public static boolean isManagedPortalTag(String tag) {
        // Matches on the shared namespace, so legacy and current tags both return true.
        return tag != null && tag.startsWith(LEGACY_TAG_PREFIX);
    }

    /**
     * Returns true if {@code candidate} is one of the two Rick endpoints encoded
     * in a current managed portal tag.
     */
    public static boolean isPairEndpointTag(String tag, UUID candidate) {
        // Uses the same parsing as tagContainsUuid. Null arguments and tags without the current
        // prefix give false.
        if (tag == null || candidate == null || !tag.startsWith(TAG_PREFIX)) return false;
        String pair = tag.substring(TAG_PREFIX.length());
        int separator = pair.indexOf(':');
        if (separator < 0) return false;
        String wanted = candidate.toString();
        return pair.substring(0, separator).equals(wanted)
                || pair.substring(separator + 1).equals(wanted);
    }

    private static boolean isLegacyManagedPortalTag(String tag) {
        // Any namespaced tag that is not the current versioned pair format is
        // treated as legacy.
        return tag != null
                && tag.startsWith(LEGACY_TAG_PREFIX)
                && !tag.startsWith(TAG_PREFIX);
    }

    /**
     * Copies each level's entities into a list first, so discarding portals does not alter the
     * sequence being iterated.
     */
    private static void removeLegacyBridges(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            List<Entity> snapshot = new ArrayList<>();
            level.m_8583_().forEach(snapshot::add);
            for (Entity entity : snapshot) {
                if (entity instanceof Portal portal && isLegacyManagedPortalTag(portal.portalTag)) {
                    portal.m_146870_();
                }
            }
        }
    }

    /**
     * Builds one portal at each endpoint leading to the other, plus a flipped copy of each so the
     * opening works from both faces. Nothing is spawned until the end, so an exception thrown
     * before spawning leaves no entities behind.
     */
    private static void createBridge(PortalEntity first, PortalEntity second, String tag) {
        EntityType<Portal> portalType = IPRegistry.PORTAL.get();
        // Each exit plan depends only on clearance around its own endpoint. That plan sets the
        // facing of the portal placed there and whether travel toward that endpoint is allowed.
        ExitPlan exitAtFirst = chooseWallExit(first);
        ExitPlan exitAtSecond = chooseWallExit(second);
        Portal firstToSecond = createPortal(first, second, tag, portalType,
                exitAtFirst.reverseNormal());
        Portal secondToFirst = createPortal(second, first, tag, portalType,
                exitAtSecond.reverseNormal());

        // Adjusts the two directed portals' rotations so that each leads into the other's
        // orientation.
        PortalManipulation.adjustRotationToConnect(firstToSecond, secondToFirst);
        PortalManipulation.makePortalRound(firstToSecond, ROUND_SEGMENTS);
        PortalManipulation.makePortalRound(secondToFirst, ROUND_SEGMENTS);
        // A destination with both sides blocked disables only the directions entering it. For
        // example, if second is blocked, firstToSecond and firstFlipped stop teleporting while
        // secondToFirst still works.
        firstToSecond.setTeleportable(!exitAtSecond.blockedBothSides());
        secondToFirst.setTeleportable(!exitAtFirst.blockedBothSides());

        Portal firstFlipped = PortalManipulation.createFlippedPortal(firstToSecond, portalType);
        Portal secondFlipped = PortalManipulation.createFlippedPortal(secondToFirst, portalType);
        // Each flipped copy is rotated from its own orientation to that of the portal at the
        // opposite endpoint, matching the unflipped pair's connection.
        firstFlipped.setRotation(PortalManipulation.computeDeltaTransformation(
                PortalAPI.getPortalOrientationQuaternion(firstFlipped),
                PortalAPI.getPortalOrientationQuaternion(secondToFirst)
        ));
        secondFlipped.setRotation(PortalManipulation.computeDeltaTransformation(
                PortalAPI.getPortalOrientationQuaternion(secondFlipped),
                PortalAPI.getPortalOrientationQuaternion(firstToSecond)
        ));

        // These IP portals are invisible, non-interactive traversal endpoints.
        for (Portal portal : List.of(firstToSecond, secondToFirst, firstFlipped, secondFlipped)) {
            // The flipped copies receive the pair tag as well, so all four portals are grouped
            // under it and found by removeBridge.
            portal.portalTag = tag;
            portal.setIsVisible(false);
            portal.setInteractable(false);
            portal.m_20242_(true);
            portal.doRenderPlayer = true;
            portal.updateCache();
        }
        // The flipped copies get the same teleportable rule as the originals they were made from.
        firstFlipped.setTeleportable(!exitAtSecond.blockedBothSides());
        secondFlipped.setTeleportable(!exitAtFirst.blockedBothSides());

        // IP_PORTALS is filled only through the join handler, not here. Until a spawned portal
        // passes through that handler, hasLiveBridge does not count it.
        PortalAPI.spawnServerEntity(firstToSecond);
        PortalAPI.spawnServerEntity(secondToFirst);
        PortalAPI.spawnServerEntity(firstFlipped);
        PortalAPI.spawnServerEntity(secondFlipped);
        for (Portal portal : List.of(firstToSecond, secondToFirst, firstFlipped, secondFlipped)) {
            portal.reloadAndSyncToClient();
        }

        System.out.println("[Rick's Stuff IP Compat] Created four traversal portals for linked pair " + tag);
    }

    private static Portal createPortal(PortalEntity from,
                                       PortalEntity to,
                                       String tag,
                                       EntityType<Portal> portalType,
                                       boolean reverseNormal) {
        ServerLevel originLevel = (ServerLevel) from.m_9236_();
        ServerLevel destinationLevel = (ServerLevel) to.m_9236_();
        // A null entity becomes an exception, so the tick loop's catch discards partial work and
        // schedules a retry.
        Portal portal = portalType.m_20615_(originLevel);
        if (portal == null) {
            throw new IllegalStateException("Immersive Portals did not create a Portal entity");
        }

        // Scale is clamped to 0.25–16. At scale 1 with orientation 0, width is 1.9 × 0.94 = 1.786
        // and height is 2.1 × 0.94 = 1.974; other orientations use 1.9 for both.
        double scale = Math.max(0.25D, Math.min(16.0D, from.getScale()));
        double visualWidth = 1.9D * scale;
        double visualHeight = (from.getOrientation() == 0 ? 2.1D : 1.9D) * scale;
        // Leave a small rim between the collision rectangle and the visible surface.
        double apertureInset = 0.94D;
        double width = visualWidth * apertureInset;
        double height = visualHeight * apertureInset;

        Vec3 axisW = PortalTeleportEngine.getPortalTangentX(from.getOrientation(), from.m_146908_())
                .m_82541_();
        Vec3 normal = PortalTeleportEngine.getPortalNormal(from.getOrientation(), from.m_146908_())
                .m_82541_();
        // Height axis perpendicular to the normal and the width axis, normalized.
        Vec3 axisH = normal.m_82537_(axisW).m_82541_();
        // Flipping the width axis reverses the portal's facing.
        if (reverseNormal) axisW = axisW.m_82490_(-1.0D);

        portal.setOriginPos(from.m_20182_());
        portal.setDestinationDimension(destinationLevel.m_46472_());
        portal.setDestination(to.m_20182_());
        portal.setOrientationAndSize(axisW, axisH, width, height);
        // Starts out teleportable; createBridge may disable it afterwards based on the exit plan.
        portal.setTeleportable(true);
        portal.setIsVisible(false);
        portal.setInteractable(false);
        portal.m_20242_(true);
        portal.portalTag = tag;
        portal.updateCache();
        return portal;
    }

    private record ExitPlan(boolean reverseNormal, boolean blockedBothSides) {
    }

    /**
     * Only orientation 0 in a server level is probed. Every other case keeps the default facing
     * and stays enterable. The probes sit 0.9 blocks along each side of the normal from the
     * portal's position.
     */
    private static ExitPlan chooseWallExit(PortalEntity target) {
        if (target.getOrientation() != 0
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return new ExitPlan(false, false);
        }

        Vec3 normal = PortalTeleportEngine.getPortalNormal(
                target.getOrientation(), target.m_146908_()
        ).m_82541_();
        Vec3 center = target.m_20182_();
        boolean positiveClear = hasPlayerClearance(level, center.m_82549_(normal.m_82490_(0.9D)));
        boolean negativeClear = hasPlayerClearance(level, center.m_82546_(normal.m_82490_(0.9D)));
        // Exactly one clear side picks that side. Both sides clear keeps the default facing.
        // Neither side clear keeps the default facing but marks the plan as blocked.
        if (positiveClear && !negativeClear) return new ExitPlan(false, false);
        if (!positiveClear && negativeClear) return new ExitPlan(true, false);
        if (positiveClear) return new ExitPlan(false, false);

        System.err.println("[Rick's Stuff IP Compat] Both sides of destination wall portal "
                + target.m_20148_() + " appear blocked; its incoming direction is disabled.");
        return new ExitPlan(false, true);
    }

    private static boolean hasPlayerClearance(ServerLevel level, Vec3 center) {
        // The box is 0.6 wide, 1.8 tall and 0.6 deep, centered on the probe point.
        AABB box = new AABB(
                center.f_82479_ - 0.3D, center.f_82480_ - 0.9D, center.f_82481_ - 0.3D,
                center.f_82479_ + 0.3D, center.f_82480_ + 0.9D, center.f_82481_ + 0.3D
        );
        return level.m_45756_(null, box);
    }

    public static void afterManagedPortalTeleport(Portal crossedPortal, Entity entity) {
        // Returns early for null arguments or when the crossed portal's level has its f_46443_
        // flag set. Untagged and legacy-tagged portals are ignored after this.
        if (crossedPortal == null || entity == null || crossedPortal.m_9236_().f_46443_) return;

        String tag = managedTag(crossedPortal);
        if (tag == null) return;

        PortalEntity[] endpoints = resolveEndpoints(tag);
        if (endpoints == null) return;
        // The endpoint nearest the crossed portal's origin is the departure side, and the other
        // endpoint is the arrival side.
        PortalEntity from = resolveSourceEndpoint(crossedPortal, endpoints[0], endpoints[1]);
        if (from == null) return;
        PortalEntity to = from == endpoints[0] ? endpoints[1] : endpoints[0];

        PortalTeleportEngineInvoker.ricksStuffIpCompat$applyHazardShieldEffects(from, to, entity);
        from.m_5496_(ModSounds.PORTAL_TELEPORT.get(), 0.4F, 1.0F);
        to.m_5496_(ModSounds.PORTAL_TELEPORT.get(), 0.4F, 1.0F);

        // When a wall portal leads to a horizontal one, push the entity clear
        // of the exit surface.
        if (from.getOrientation() == 0
                && (to.getOrientation() == 2 || to.getOrientation() == 1)) {
            ejectFromHorizontalPortal(to, entity);
        }
    }

    private static PortalEntity[] resolveEndpoints(String tag) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) return null;
        // A limit of -1 keeps empty trailing parts. A tag with extra colons fails the length
        // check, and an empty or malformed UUID part raises IllegalArgumentException, which
        // returns null.
        String[] parts = tag.substring(TAG_PREFIX.length()).split(":", -1);
        if (parts.length != 2) return null;
        try {
            PortalEntity first = RICK_PORTALS.get(UUID.fromString(parts[0]));
            PortalEntity second = RICK_PORTALS.get(UUID.fromString(parts[1]));
            // Both endpoints must still be registered and pass the m_213877_ check.
            if (first == null || second == null
                    || first.m_213877_() || second.m_213877_()) {
                return null;
            }
            return new PortalEntity[]{first, second};
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Finds the endpoint the crossed portal starts at, by dimension and distance
     * of its origin; returns null if neither endpoint is within one block.
     */
    private static PortalEntity resolveSourceEndpoint(Portal crossedPortal,
                                                      PortalEntity first,
                                                      PortalEntity second) {
        // first wins when it shares the crossed portal's dimension and lies within one block.
        // Second must also be in another dimension or no closer; for example, an origin 0.2 from
        // first and 0.8 from second in the same dimension picks first.
        boolean crossedFirst =
                crossedPortal.m_9236_().m_46472_().equals(first.m_9236_().m_46472_())
                        && crossedPortal.getOriginPos().m_82554_(first.m_20182_()) <= 1.0D
                        && (!crossedPortal.m_9236_().m_46472_()
                        .equals(second.m_9236_().m_46472_())
                        || crossedPortal.getOriginPos().m_82554_(first.m_20182_())
                        <= crossedPortal.getOriginPos().m_82554_(second.m_20182_()));
        if (crossedFirst) return first;

        boolean crossedSecond =
                crossedPortal.m_9236_().m_46472_().equals(second.m_9236_().m_46472_())
                        && crossedPortal.getOriginPos().m_82554_(second.m_20182_()) <= 1.0D;
        if (crossedSecond) return second;

        boolean firstInWorld =
                crossedPortal.m_9236_().m_46472_().equals(first.m_9236_().m_46472_());
        boolean secondInWorld =
                crossedPortal.m_9236_().m_46472_().equals(second.m_9236_().m_46472_());
        double firstDistance = firstInWorld
                ? crossedPortal.getOriginPos().m_82554_(first.m_20182_())
                : Double.MAX_VALUE;
        double secondDistance = secondInWorld
                ? crossedPortal.getOriginPos().m_82554_(second.m_20182_())
                : Double.MAX_VALUE;
        // An endpoint in another dimension counts as Double.MAX_VALUE away, so it can never be
        // chosen here.
        if (Math.min(firstDistance, secondDistance) > 1.0D) return null;
        return firstDistance <= secondDistance ? first : second;
    }

    private static void ejectFromHorizontalPortal(PortalEntity destination, Entity entity) {
        // Default far in the past without overflowing the subtraction below.
        long last = LAST_EJECTION_TICK.getOrDefault(entity.m_20148_(), -4611686018427387904L);
        // For example, an ejection at tick 100 blocks further ejections of that entity until tick
        // 110.
        if (serverTicks - last < 10L) return;
        LAST_EJECTION_TICK.put(entity.m_20148_(), serverTicks);

        Vec3 outward = PortalTeleportEngine.getPortalNormal(
                destination.getOrientation(), destination.m_146908_()
        ).m_82541_();
        // If the normalized normal's m_82556_ value is below 0.9, a vertical direction is used
        // instead: up for orientation 2 and down otherwise.
        if (outward.m_82556_() < 0.9D) {
            outward = destination.getOrientation() == 2
                    ? new Vec3(0.0D, 1.0D, 0.0D)
                    : new Vec3(0.0D, -1.0D, 0.0D);
        }

        // Move the entity so its eye is far enough beyond the exit surface,
        // trying further offsets until the bounding box is collision-free.
        double currentEyeDistance = entity.m_146892_().m_82546_(destination.m_20182_())
                .m_82526_(outward);
        // For an entity 1.8 tall, 2.35 blocks are required. If its eye is currently 0.5 blocks
        // out, the first offset tried is 1.85.
        double requiredEyeDistance = Math.max(1.8D, entity.m_20206_() + 0.55D);
        double firstOffset = Math.max(0.0D, requiredEyeDistance - currentEyeDistance);
        Vec3 originalPosition = entity.m_20182_();
        boolean repositioned = false;
        // Tries 13 offsets in steps of 0.25, so the last one reaches firstOffset + 3.0.
        for (int step = 0; step <= 12; step++) {
            double offset = firstOffset + step * 0.25D;
            // A near-zero offset can occur only on step 0 when the eye is already far enough out,
            // and then no move is needed.
            if (offset < 0.0001D) {
                repositioned = true;
                break;
            }
            Vec3 delta = outward.m_82490_(offset);
            // Tests the entity's bounding box shifted by delta, then moves the entity by that same
            // delta from its original position.
            if (entity.m_9236_().m_45756_(
                    entity, entity.m_20191_().m_82383_(delta)
            )) {
                Vec3 newPosition = originalPosition.m_82549_(delta);
                entity.m_6034_(
                        newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_
                );
                repositioned = true;
                break;
            }
        }

        Vec3 velocity = entity.m_20184_();
        double outwardSpeed = velocity.m_82526_(outward);
        double minimumOutwardSpeed = 0.82D;
        // Raises only the outward component to 0.82 and keeps the tangential parts. For example,
        // an outward speed of 0.3 gains 0.52 along the outward direction.
        if (outwardSpeed < minimumOutwardSpeed) {
            velocity = velocity.m_82549_(
                    outward.m_82490_(minimumOutwardSpeed - outwardSpeed)
            );
        }
        entity.m_20256_(velocity);
        entity.f_19812_ = true;

        // The outward impulse is applied even when no collision-free offset was found.
        if (!repositioned) {
            System.err.println("[Rick's Stuff IP Compat] Could not find a collision-free ejection position "
                    + "for entity " + entity.m_20148_()
                    + "; applied outward impulse only.");
        }
    }

    /**
     * Only portals with a current tag are registered. Their tag's FIRST_SEEN_TICK also starts the
     * stale timer, so a tag that no active pair claims is removed after the grace period.
     */
    private static void trackImmersivePortal(Portal portal) {
        String tag = managedTag(portal);
        if (tag == null) return;
        // Keep managed portals hidden and non-interactive whenever they join a level.
        boolean visibilityChanged = portal.isVisible();
        if (visibilityChanged) portal.setIsVisible(false);
        // Interactability is always cleared but does not trigger a resync by itself.
        portal.setInteractable(false);
        boolean playerRenderFlagChanged = !portal.doRenderPlayer;
        portal.doRenderPlayer = true;
        // Resync to clients only when a flag actually changed.
        if (visibilityChanged || playerRenderFlagChanged) {
            portal.reloadAndSyncToClient();
        }
        IP_PORTALS.computeIfAbsent(tag, ignored -> new HashSet<>()).add(portal);
        FIRST_SEEN_TICK.putIfAbsent(tag, serverTicks);
    }

    /**
     * Returns null for untagged, legacy and foreign tags, which callers use as the sign that a
     * portal is not managed.
     */
    private static String managedTag(Portal portal) {
        String tag = portal.portalTag;
        return tag != null && tag.startsWith(TAG_PREFIX) ? tag : null;
    }

    private static String pairTag(PortalEntity first, PortalEntity second) {
        return pairTag(first.m_20148_(), second.m_20148_());
    }

    /**
     * Ordering the UUIDs makes pairTag(b, a) equal pairTag(a, b), so one pair maps to one tag from
     * either endpoint.
     */
    private static String pairTag(UUID first, UUID second) {
        UUID a = first;
        UUID b = second;
        if (a.compareTo(b) > 0) {
            UUID swap = a;
            a = b;
            b = swap;
        }
        return TAG_PREFIX + a + ":" + b;
    }

    private static boolean hasLiveBridge(String tag) {
        Set<Portal> portals = IP_PORTALS.get(tag);
        // A set holding only portals flagged by m_213877_ counts as having no bridge, so the next
        // scan rebuilds it.
        return portals != null && portals.stream().anyMatch(portal -> !portal.m_213877_());
    }

    /**
     * Age comes from LAST_ACTIVE_TICK, then FIRST_SEEN_TICK, then the current tick, which gives an
     * age of zero and keeps the tag. For a tag last active at tick 100, it is kept at 119 and
     * removed at 120.
     */
    private static void cleanupStaleBridges(Set<String> activeTags, MinecraftServer server) {
        Set<String> knownTags = new HashSet<>(FIRST_SEEN_TICK.keySet());
        knownTags.addAll(IP_PORTALS.keySet());
        knownTags.addAll(LAST_ACTIVE_TICK.keySet());

        for (String tag : knownTags) {
            if (activeTags.contains(tag)) continue;
            long lastSeen = LAST_ACTIVE_TICK.getOrDefault(
                    tag, FIRST_SEEN_TICK.getOrDefault(tag, serverTicks));
            if (serverTicks - lastSeen >= STALE_GRACE_TICKS) {
                removeBridge(tag, server);
            }
        }
    }

    private static void removeBridge(String tag, MinecraftServer server) {
        // Copying the tracked set keeps iteration stable if leave events remove portals from it
        // while they are being discarded.
        Set<Portal> existing = new HashSet<>(IP_PORTALS.getOrDefault(tag, Set.of()));
        // With a null server, only the tracked portals are discarded and no level sweep runs.
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                List<Entity> snapshot = new ArrayList<>();
                level.m_8583_().forEach(snapshot::add);
                for (Entity entity : snapshot) {
                    if (entity instanceof Portal portal && tag.equals(portal.portalTag)) {
                        existing.add(portal);
                    }
                }
            }
        }
        for (Portal portal : existing) {
            if (!portal.m_213877_()) portal.m_146870_();
        }
        // All four tag-keyed maps are cleared, so the tag looks new on the next scan and can be
        // rebuilt at once.
        IP_PORTALS.remove(tag);
        FIRST_SEEN_TICK.remove(tag);
        LAST_ACTIVE_TICK.remove(tag);
        RETRY_AFTER_TICK.remove(tag);
    }

    private static void clearTracking() {
        RICK_PORTALS.clear();
        IP_PORTALS.clear();
        FIRST_SEEN_TICK.clear();
        LAST_ACTIVE_TICK.clear();
        RETRY_AFTER_TICK.clear();
        LAST_EJECTION_TICK.clear();
    }
}
