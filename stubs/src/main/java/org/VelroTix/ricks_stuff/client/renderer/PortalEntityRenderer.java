// Plain stand-in for Rick's Stuff's portal renderer: marks each portal model it draws.
package org.VelroTix.ricks_stuff.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.VelroTix.ricks_stuff.entity.PortalEntity;

public class PortalEntityRenderer {
    public void render(PortalEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Draws nothing; only records the call.
        entity.marks.add("model drawn");
    }
}
