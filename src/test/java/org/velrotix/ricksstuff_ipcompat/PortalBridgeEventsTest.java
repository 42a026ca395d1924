/*
 * Checks PortalBridgeEvents through a two-level server. Before every test, a wall PortalEntity in
 * the overworld (orientation 0) and a floor PortalEntity in the nether (orientation 2) are linked
 * to each other. Most tests then add the pair, tick the server and inspect the Portal entities
 * that appear in each level. Those portals are found by type and matched by tag against pairTag,
 * which joins the two UUIDs in ascending order. The mod is loaded once for the whole class, so its
 * listeners and mixins apply to every test. The server, levels and pair are rebuilt for each test
 * instance, and setUp starts the server again each time.
 */
package org.velrotix.ricksstuff_ipcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

import org.VelroTix.ricks_stuff.client.renderer.PortalEntityRenderer;
import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.portal.PortalTeleportEngine;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.velrotix.ricksstuff_ipcompat.mixin.PortalTeleportEngineInvoker;

import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;
import qouteall.imm_ptl.core.render.PortalRenderer;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/** Runs the mod as Forge would (loader, bus, Mixin) in the stand-in server, one test a job. */
class PortalBridgeEventsTest {
    /**
     * Both levels add themselves to this one server, so its ticks and its stop reach the portals
     * of both.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel overworld = new ServerLevel(server, "minecraft:overworld");
    private final ServerLevel nether = new ServerLevel(server, "minecraft:the_nether");
    /**
     * Set in linkWallToFloor before every test, each naming the other as its dualityPortalId, but
     * neither is in a level until addPair runs.
     */
    private PortalEntity wall;
    private PortalEntity floor;

    @BeforeAll
    static void loadMod() throws Exception {
        // Reads the compiled classes folder, which must hold META-INF/mods.toml. Loading it once
        // matters because registering a class again would add each of its listeners to the shared
        // bus a second time.
        ModLoader.load(Path.of("target/classes"));
    }

    @BeforeEach
    void linkWallToFloor() {
        server.start();
        wall = rickPortal(overworld, 0, new Vec3(0.5, 65, 0.5));
        floor = rickPortal(nether, 2, new Vec3(8.5, 64, 8.5));
        // Links both ways; tests that need a one-sided or broken link clear one id afterwards.
        wall.dualityPortalId = floor.m_20148_();
        floor.dualityPortalId = wall.m_20148_();
    }

    /**
     * Returns a portal that is not yet in any level. The position goes through the entity's
     * setter, and joining is left to the caller so it controls when the join event fires.
     */
    private static PortalEntity rickPortal(ServerLevel level, int orientation, Vec3 position) {
        PortalEntity portal = new PortalEntity(level);
        portal.orientation = orientation;
        portal.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        return portal;
    }

    /**
     * Level.add posts EntityJoinLevelEvent, so the wall joins while its partner is not yet in any
     * level. Tests tick afterwards to see the bridge.
     */
    private void addPair() {
        overworld.add(wall);
        nether.add(floor);
    }

    /**
     * Sorting the UUIDs gives the same tag whichever end asks. For example, if floor's UUID sorts
     * below wall's, the tag is the prefix plus floor:wall.
     */
    private String pairTag() {
        UUID a = wall.m_20148_();
        UUID b = floor.m_20148_();
        return PortalBridgeEvents.TAG_PREFIX + (a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a);
    }

    /**
     * Only Portal instances are kept. The totals of 4 asserted below show the two PortalEntity
     * endpoints are not among them.
     */
    private List<Portal> portals(Level level) {
        return level.entities.stream().filter(e -> e instanceof Portal).map(e -> (Portal) e).toList();
    }

    private int bridgeSize() {
        return portals(overworld).size() + portals(nether).size();
    }

    /**
     * Builds a tagged Portal without adding it, so each test chooses between add, which posts the
     * join event, and inserting it straight into the entity list, which does not.
     */
    private Portal taggedPortal(Level level, String tag) {
        Portal portal = new Portal(level);
        portal.portalTag = tag;
        return portal;
    }

    @Test
    void loadingRegistersSubscriberAndAppliesMixinsOfBothSides() {
        // Matches on the declaring class because the bus keeps bare Method objects.
        assertTrue(MinecraftForge.EVENT_BUS.listeners.stream()
                .anyMatch(m -> m.getDeclaringClass() == PortalBridgeEvents.class));
        // Each listed class must carry at least one method whose name holds the mod's mixin
        // prefix, covering server-side and client-side targets alike.
        for (Class<?> target : List.of(PortalEntity.class, Portal.class, PortalTeleportEngine.class,
                CrossPortalEntityRenderer.class, PortalEntityRenderer.class, PortalRenderer.class)) {
            assertTrue(Arrays.stream(target.getDeclaredMethods()).map(Method::getName)
                    .anyMatch(name -> name.contains("ricksStuffIpCompat$")), target.getName());
        }
        // The invoker interface must be merged into the engine class itself.
        assertTrue(PortalTeleportEngineInvoker.class.isAssignableFrom(PortalTeleportEngine.class));
    }

    @Test
    void linkedPairGetsFourHiddenRoundPortalsOnce() {
        // Only the wall is scaled. The expected sizes give its bridge portals a width of 1.9 × 2 ×
        // 0.94 = 3.572 and a height of 2.1 × 2 × 0.94 = 3.948, while the unscaled floor's are 1.9
        // × 0.94 = 1.786 tall.
        wall.scale = 2;
        addPair();
        server.tick(1);
        assertEquals(2, portals(overworld).size());
        assertEquals(2, portals(nether).size());
        for (Portal portal : portals(overworld)) {
            assertEquals(pairTag(), portal.portalTag);
            assertEquals(nether.m_46472_(), portal.dimensionTo);
            assertFalse(portal.isVisible() || portal.interactable);
            assertEquals(32, portal.shape.size());
            assertEquals(1.9 * 2 * 0.94, portal.width, 1e-9);
            assertEquals(2.1 * 2 * 0.94, portal.height, 1e-9);
        }
        for (Portal portal : portals(nether)) {
            assertEquals(1.9 * 0.94, portal.height, 1e-9);
        }
        // Five more ticks must not add a second set, so a pair is built only once.
        server.tick(5);
        assertEquals(4, bridgeSize());
    }

    @Test
    void pairThatIsNotMutualOrSpansTwoServersGetsNoBridge() {
        // Only floor drops its link, so wall still points at floor but not back.
        floor.dualityPortalId = null;
        addPair();
        server.tick(1);
        assertEquals(0, bridgeSize());

        // The partner lives in a level of a different server and is linked both ways with wall.
        // Neither server may build a bridge, which the sum over both checks.
        PortalEntity elsewhere = rickPortal(new ServerLevel(new MinecraftServer(), "minecraft:overworld"), 2, wall.m_20182_());
        elsewhere.dualityPortalId = wall.m_20148_();
        wall.dualityPortalId = elsewhere.m_20148_();
        elsewhere.m_9236_().add(elsewhere);
        server.tick(1);
        assertEquals(0, bridgeSize() + portals(elsewhere.m_9236_()).size());
    }

    @Test
    void wallExitFacesTheClearSideAndIsOffWhenBothSidesAreBlocked() {
        // Blocks at z 1 in both cells of the wall's height leave only the negative-z side open.
        overworld.setSolid(0, 64, 1);
        overworld.setSolid(0, 65, 1);
        addPair();
        server.tick(1);
        // Picks the floor's upward-facing portal, the one whose normal has a positive y.
        Portal floorTop = portals(nether).stream().filter(p -> p.getNormal().f_82480_ > 0).findFirst().get();
        Entity entity = new Entity(nether);
        // A fall of 0.3 downward must come out as at least 0.29 toward negative z, away from the
        // blocked side.
        entity.m_20256_(new Vec3(0, -0.3, 0));
        floorTop.teleport(entity);
        assertTrue(entity.m_20184_().f_82481_ < -0.29, "arrives moving out of the wall's open side");

        // Both sides of the wall's cells are now blocked, and a new wall at the same spot takes
        // over the floor's link from the closing one.
        overworld.setSolid(0, 64, -1);
        overworld.setSolid(0, 65, -1);
        wall.startClosing();
        PortalEntity blocked = rickPortal(overworld, 0, wall.m_20182_());
        blocked.dualityPortalId = floor.m_20148_();
        floor.dualityPortalId = blocked.m_20148_();
        overworld.add(blocked);
        server.tick(1);
        // The overworld ends still carry entities, while every nether end, which leads to the
        // fully blocked wall, is off.
        assertTrue(portals(overworld).stream().allMatch(p -> p.teleportable));
        assertTrue(portals(nether).stream().noneMatch(p -> p.teleportable));
    }

    @Test
    void joiningManagedPortalIsHiddenAndLegacyOnesAreDropped() {
        // A tag built from the current prefix must stay in the level but be hidden and
        // non-interactable.
        Portal current = taggedPortal(overworld, PortalBridgeEvents.TAG_PREFIX + "a:b");
        overworld.add(current);
        assertFalse(current.isVisible() || current.interactable || current.m_213877_());

        // A tag with an extra segment before the UUIDs is removed the moment it joins.
        Portal joining = taggedPortal(overworld, "ricks_stuff_ipcompat:v1.3.8:a:b");
        overworld.add(joining);
        assertTrue(joining.m_213877_());

        // Inserted without a join event, so only the periodic sweep can find it. The assertions
        // place that sweep at the twentieth tick, with nothing removed after 19.
        Portal loaded = taggedPortal(nether, "ricks_stuff_ipcompat:a:b");
        nether.entities.add(loaded);
        server.tick(19);
        assertFalse(loaded.m_213877_());
        server.tick(1);
        assertTrue(loaded.m_213877_());
    }

    @Test
    void closingEitherEndRemovesTheBridgeAtOnce() {
        addPair();
        server.tick(1);
        // No tick separates closing from the count, so startClosing alone must remove all four.
        floor.startClosing();
        assertEquals(0, bridgeSize());
    }

    @Test
    void unlinkedOrRemovedEndpointLosesItsBridgeAfterTheGrace() {
        addPair();
        server.tick(1);
        // Dropping the link starts a grace of 20 ticks: the four portals survive 19 ticks and go
        // on the 20th.
        wall.dualityPortalId = null;
        server.tick(19);
        assertEquals(4, bridgeSize());
        server.tick(1);
        assertEquals(0, bridgeSize());

        // Relinking and one tick rebuild the bridge before the removal case is checked.
        wall.dualityPortalId = floor.m_20148_();
        server.tick(1);
        // Discarding floor takes it out of its level and posts a leave event, yet the same 20-tick
        // grace applies.
        floor.m_146870_();
        server.tick(19);
        assertEquals(4, bridgeSize());
        server.tick(1);
        assertEquals(0, bridgeSize());
    }

    @Test
    void portalJoiningAlreadyClosingRemovesItsBridge() {
        // The wall is already closing, and a portal with its pair's tag is already in the level,
        // when the pair joins. That join alone must remove the portal.
        wall.startClosing();
        Portal saved = taggedPortal(overworld, pairTag());
        overworld.add(saved);
        addPair();
        assertTrue(saved.m_213877_());
    }

    @Test
    void failedBuildLeavesNothingAndIsRetriedAfterOneHundredTicks() {
        // With the Portal type disabled, nether portals cannot be created on the first tick.
        // Re-enabling it at once shows the retry waits a full 100 ticks: nothing exists after 100
        // ticks in total, and four after 101. The zero total also shows that no overworld half was
        // left behind.
        nether.disabledTypes.add(IPRegistry.PORTAL.get());
        addPair();
        server.tick(1);
        nether.disabledTypes.clear();
        server.tick(99);
        assertEquals(0, bridgeSize());
        server.tick(1);
        assertEquals(4, bridgeSize());
    }

    @Test
    void ricksOwnTeleportIsOffForManagedOrClosingPairs() {
        // No tick has run, so no bridge exists yet, but the mutual link alone makes the engine
        // refuse and keep the entity in the overworld.
        addPair();
        Entity entity = new Entity(overworld);
        assertFalse(PortalTeleportEngine.teleportEntity(wall, floor, entity));
        assertEquals(overworld, entity.m_9236_());

        // With the link one-sided the pair is not managed, so the engine's own teleport moves the
        // entity to the nether.
        floor.dualityPortalId = null;
        assertTrue(PortalTeleportEngine.teleportEntity(wall, floor, entity));
        assertEquals(nether, entity.m_9236_());

        // A closing wall is refused even though the link is one-sided.
        wall.startClosing();
        assertFalse(PortalTeleportEngine.teleportEntity(wall, floor, entity));
    }

    @Test
    void carryFromWallToFloorShieldsSoundsAndPushesClearOncePerTenTicks() {
        // Puts a solid block at (8, 66, 8), just above the floor at y 64, so the arrival has to be
        // pushed clear.
        nether.setSolid(8, 66, 8);
        addPair();
        server.tick(1);
        Entity entity = new Entity(overworld);
        portals(overworld).get(0).teleport(entity);
        assertEquals(List.of("hazard shield"), entity.marks);
        assertEquals(1, overworld.sounds.size());
        assertEquals(1, nether.sounds.size());
        // The entity must end at y 67 or higher, clear of blocks, moving up at least 0.82 with
        // f_19812_ set.
        assertTrue(entity.m_20182_().f_82480_ >= 67 && nether.m_45756_(entity, entity.m_20191_()));
        assertTrue(entity.m_20184_().f_82480_ >= 0.82 && entity.f_19812_);

        // A second carry right away, within ten ticks of the first, gets no push and stays at the
        // floor's height of 64.
        entity.moveTo(overworld, wall.m_20182_());
        portals(overworld).get(0).teleport(entity);
        assertEquals(64, entity.m_20182_().f_82480_);
    }

    @Test
    void unmanagedPortalOrClientSideCarryChangesNothing() {
        addPair();
        server.tick(1);
        Entity entity = new Entity(overworld);
        // With no tag this portal is not one of the mod's, so carrying through it must add no mark
        // and play no sound in the nether.
        Portal plain = taggedPortal(overworld, null);
        plain.setDestinationDimension(nether.m_46472_());
        plain.setDestination(floor.m_20182_());
        plain.teleport(entity);
        // A client-side level (first flag true) with a managed tag: calling the server hook
        // directly must still change nothing.
        taggedPortal(new Level(true, "minecraft:overworld"), pairTag()).onEntityTeleportedOnServer(entity);
        assertTrue(entity.marks.isEmpty() && nether.sounds.isEmpty());
        assertEquals(64, entity.m_20182_().f_82480_);
    }

    @Test
    void clientSkipsDrawingBridgePortalsAndTheirOwnEndpoints() {
        Portal bridge = taggedPortal(overworld, pairTag());
        Portal otherPair = taggedPortal(overworld, PortalBridgeEvents.TAG_PREFIX + "x:y");
        assertTrue(PortalRenderer.shouldSkipRenderingPortal(bridge, null));
        assertTrue(PortalRenderer.shouldSkipRenderingPortal(taggedPortal(overworld, "ricks_stuff_ipcompat:a:b"), null));
        assertFalse(PortalRenderer.shouldSkipRenderingPortal(taggedPortal(overworld, null), null));

        // Draws wall while looking through its own pair's bridge and then through another pair's
        // bridge.
        for (Portal through : List.of(bridge, otherPair)) {
            PortalRendering.pushPortalLayer(through);
            new PortalEntityRenderer().render(wall, 0, 0, null, null, 0);
            PortalRendering.popPortalLayer();
        }
        new PortalEntityRenderer().render(wall, 0, 0, null, null, 0);
        // Three draws leave two marks: the one through the other pair's bridge and the one outside
        // any portal.
        assertEquals(2, wall.marks.size());

        Entity other = new Entity(overworld);
        // Seen through a bridge, its own endpoint floor is not drawn, but an unrelated entity is.
        CrossPortalEntityRenderer.renderEntity(floor, bridge, null);
        CrossPortalEntityRenderer.renderEntity(other, bridge, null);
        assertTrue(floor.marks.isEmpty() && other.marks.size() == 1);
    }

    @Test
    void stoppingTheServerLeavesNoTracking() throws Exception {
        addPair();
        server.tick(1);
        server.stop();
        // Every static Map field of PortalBridgeEvents must be empty after the stopping event, so
        // no tracking carries over into a later server.
        for (Field field : PortalBridgeEvents.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                assertTrue(((Map<?, ?>) field.get(null)).isEmpty(), field.getName());
            }
        }
    }
}
