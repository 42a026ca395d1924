/*
 * Intercepts the start of Ricks Stuff's built-in teleport and reports false when either portal is
 * closing or the pair is bridged by a managed portal. In every other case, the original teleport
 * runs.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import net.minecraft.world.entity.Entity;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.portal.PortalTeleportEngine;
import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PortalTeleportEngine.class, remap = false)
public abstract class PortalTeleportEngineMixin {
    @Inject(method = "teleportEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ricksStuffIpCompat$delegateLinkedPair(
            PortalEntity from,
            PortalEntity to,
            Entity entity,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // A null endpoint skips these checks and leaves the call to the original method.
        if (from == null || to == null) {
            return;
        }
        // Closing portals and pairs bridged by a managed portal do not use the built-in teleport
        if (from.isClosing() || to.isClosing() || PortalBridgeEvents.isManagedPair(from, to)) {
            // Setting the return value cancels the original teleport, so the caller sees false and
            // this engine moves no entity.
            callback.setReturnValue(false);
        }
    }
}
