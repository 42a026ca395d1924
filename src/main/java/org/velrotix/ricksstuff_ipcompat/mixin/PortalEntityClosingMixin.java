/*
 * Hooks the start of a Ricks Stuff portal's closing so that PortalBridgeEvents removes its hidden
 * Immersive Portals bridge.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PortalEntity.class, remap = false)
public abstract class PortalEntityClosingMixin {
    @Inject(method = "startClosing", at = @At("HEAD"), remap = false)
    private void ricksStuffIpCompat$removeHiddenBridge(CallbackInfo callback) {
        PortalEntity portal = (PortalEntity) (Object) this;
        // This runs at HEAD, before the original method changes any closing state. A portal
        // already reporting isClosing() is skipped, so repeat calls do not remove the bridge
        // again.
        if (!portal.isClosing()) {
            PortalBridgeEvents.removeBridgeForPortal(portal);
        }
    }
}
