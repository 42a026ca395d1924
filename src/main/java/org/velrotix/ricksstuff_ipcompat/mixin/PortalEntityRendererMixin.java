/*
 * Stops a Ricks Stuff portal entity from being drawn inside the scene seen through its own linked
 * helper portal. In normal world rendering, or when the view is through an unrelated portal, the
 * original render runs unchanged.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.VelroTix.ricks_stuff.client.renderer.PortalEntityRenderer;
import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalLike;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(value = PortalEntityRenderer.class, remap = false)
public abstract class PortalEntityRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private void ricksStuffIpCompat$hideLinkedRickPortalInRemoteScene(
            PortalEntity entity,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo ci
    ) {
        // Ordinary world rendering returns here, so only passes drawn through a portal reach the
        // tag checks.
        if (!PortalRendering.isRendering()) {
            return;
        }

        PortalLike renderContext = PortalRendering.getRenderingPortal();
        // The pattern match also rejects a null context and PortalLike values that are not Portal
        // instances.
        if (!(renderContext instanceof Portal helperPortal)) {
            return;
        }

        // Cancelling here skips the whole original render method for this entity in this pass.
        if (PortalBridgeEvents.isManagedPortalTag(helperPortal.portalTag)
                && PortalBridgeEvents.isPairEndpointTag(helperPortal.portalTag, entity.m_20148_())) {
            ci.cancel();
        }
    }
}
