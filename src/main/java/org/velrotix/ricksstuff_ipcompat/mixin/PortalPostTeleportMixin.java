/*
 * Adds a server-side after-teleport hook to every Immersive Portals Portal, passing the portal and
 * the teleported entity to PortalBridgeEvents.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import net.minecraft.world.entity.Entity;

import org.velrotix.ricksstuff_ipcompat.PortalBridgeEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = Portal.class, remap = false)
public abstract class PortalPostTeleportMixin {
    @Inject(method = "onEntityTeleportedOnServer", at = @At("TAIL"), remap = false)
    private void ricksStuffIpCompat$afterTeleport(Entity entity, CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a Portal subtype at compile
        // time. At runtime, this is the Portal instance.
        PortalBridgeEvents.afterManagedPortalTeleport((Portal) (Object) this, entity);
    }
}
