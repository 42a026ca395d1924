/*
 * Makes Immersive Portals skip rendering any portal that carries a managed tag, so the helper
 * bridge portals built for Ricks Stuff pairs are not drawn.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import java.util.function.Supplier;

import net.minecraft.client.renderer.culling.Frustum;

import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.PortalRenderer;

@Mixin(value = PortalRenderer.class, remap = false)
public abstract class PortalRendererMixin {
    @Inject(method = "shouldSkipRenderingPortal(Lqouteall/imm_ptl/core/portal/Portal;Ljava/util/function/Supplier;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void ricksStuffIpCompat$skipManagedPortalRendering(
            Portal portal,
            Supplier<Frustum> frustumSupplier,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Setting a return value on this cancellable injection ends the original method with true.
        // A null portal or an unmanaged tag falls through to the normal skip checks.
        if (portal != null && PortalBridgeEvents.isManagedPortalTag(portal.portalTag)) {
            cir.setReturnValue(true);
        }
    }
}
