// Plain stand-in for Immersive Portals' cross-portal entity renderer: marks each entity it draws.
package qouteall.imm_ptl.core.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Entity;

import qouteall.imm_ptl.core.portal.Portal;

public class CrossPortalEntityRenderer {
    public static void renderEntity(Entity entity, Portal portal, PoseStack poseStack) {
        // Draws nothing; only records the call.
        entity.marks.add("drawn across portal");
    }
}
