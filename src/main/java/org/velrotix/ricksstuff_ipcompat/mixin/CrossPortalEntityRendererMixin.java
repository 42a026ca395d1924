/*
 * Cancels Immersive Portals' cross-portal entity rendering for a Ricks Stuff portal entity when
 * the portal it would be projected through is that entity's own bridge portal. This keeps the
 * model from being drawn again across its linked helper portal. Both tag checks go through
 * PortalBridgeEvents.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.Entity;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.CrossPortalEntityRenderer;

@Mixin(value = CrossPortalEntityRenderer.class, remap = false)
public abstract class CrossPortalEntityRendererMixin {

    @Inject(method = "renderEntity(Lnet/minecraft/world/entity/Entity;Lqouteall/imm_ptl/core/portal/Portal;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void ricksStuffIpCompat$skipProjectedLinkedPortalModel(Entity entity, Portal bridgePortal, PoseStack poseStack, CallbackInfo ci) {
        // All four conditions must hold. A non-PortalEntity entity, a null bridgePortal, or a tag
        // that is not managed or does not name this entity's m_20148_() endpoint leaves rendering
        // unchanged.
        if (entity instanceof PortalEntity rickPortal
                && bridgePortal != null
                && PortalBridgeEvents.isManagedPortalTag(bridgePortal.portalTag)
                && PortalBridgeEvents.isPairEndpointTag(bridgePortal.portalTag, rickPortal.m_20148_())) {
            ci.cancel();
        }
    }
}
