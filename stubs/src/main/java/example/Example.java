// The example: plays the host's part (Forge, a server with two levels, Rick's Stuff portals, a renderer) around the
// built mod jar, which must be on the class path, with the MixinAgent stand-in applying its mixins.
package example;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;

import org.VelroTix.ricks_stuff.client.renderer.PortalEntityRenderer;
import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.portal.PortalTeleportEngine;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;
import qouteall.imm_ptl.core.render.PortalRenderer;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

public final class Example {
    public static void main(String[] args) throws Exception {
        ModLoader.load(Path.of(args.length > 0 ? args[0] : "target/ricks_stuff_ipcompat-1.3.9.jar"));
        MinecraftServer server = new MinecraftServer();
        ServerLevel overworld = new ServerLevel(server, "minecraft:overworld");
        ServerLevel nether = new ServerLevel(server, "minecraft:the_nether");
        server.start();

        // A wall portal set against blocks behind it, and a floor portal, linked to each other.
        PortalEntity wall = new PortalEntity(overworld);
        wall.m_6034_(0.5, 65, 0.5);
        overworld.setSolid(0, 64, -1);
        overworld.setSolid(0, 65, -1);
        PortalEntity floor = new PortalEntity(nether);
        floor.orientation = 2;
        floor.m_6034_(8.5, 64, 8.5);
        nether.setSolid(8, 63, 8);
        wall.dualityPortalId = floor.m_20148_();
        floor.dualityPortalId = wall.m_20148_();
        overworld.add(wall);
        nether.add(floor);
        server.tick(1);

        List<Portal> bridge = portals(server);
        System.out.println("Immersive Portals portals of the linked pair: " + bridge.size());
        for (Portal p : bridge) {
            System.out.printf("  %s in %s: origin %s -> %s %s, %.3f x %.3f, facing %s, %d-gon,"
                            + " visible=%s interactable=%s teleportable=%s%n",
                    p.portalTag, p.m_9236_().m_46472_().location(), p.getOriginPos(), p.dimensionTo.location(),
                    p.destination, p.width, p.height, p.getNormal(), p.shape.size(),
                    p.isVisible(), p.interactable, p.teleportable);
        }

        Portal wallFront = bridge.stream().filter(p -> p.m_9236_() == overworld
                && p.getNormal().m_82526_(PortalTeleportEngine.getPortalNormal(0, wall.yRot)) > 0).findFirst().get();
        System.out.println("Immersive Portals renderer skips a bridge portal: "
                + PortalRenderer.shouldSkipRenderingPortal(wallFront, Frustum::new));
        for (PortalEntity rick : List.of(wall, floor)) {
            PortalRendering.pushPortalLayer(wallFront);
            new PortalEntityRenderer().render(rick, 0, 0, new PoseStack(), null, 0);
            CrossPortalEntityRenderer.renderEntity(rick, wallFront, new PoseStack());
            PortalRendering.popPortalLayer();
            new PortalEntityRenderer().render(rick, 0, 0, new PoseStack(), null, 0);
            System.out.println("Drawn of a Rick portal through its bridge, then outside any portal: " + rick.marks);
        }

        Entity traveller = new Entity(overworld);
        traveller.m_6034_(0.5, 64.5, 0.7);
        traveller.m_20256_(new Vec3(0, 0, -0.3));
        overworld.add(traveller);
        wallFront.teleport(traveller);
        System.out.println("Carried through the wall portal's bridge: now in "
                + traveller.m_9236_().m_46472_().location() + " at " + traveller.m_20182_() + ", moving "
                + traveller.m_20184_() + ", marks " + traveller.marks);
        System.out.println("  sounds played: overworld " + overworld.sounds + ", nether " + nether.sounds);
        System.out.println("Rick's own teleport for the pair answers: "
                + PortalTeleportEngine.teleportEntity(wall, floor, new Entity(overworld)));

        wall.startClosing();
        server.tick(1);
        System.out.println("After the wall portal starts closing, portals of the pair left: " + portals(server).size());
        server.stop();
    }

    private static List<Portal> portals(MinecraftServer server) {
        return server.levels.stream().flatMap(l -> l.entities.stream())
                .filter(e -> e instanceof Portal).map(e -> (Portal) e).toList();
    }
}
