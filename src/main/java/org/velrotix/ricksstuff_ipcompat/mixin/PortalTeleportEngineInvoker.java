/*
 * Exposes PortalTeleportEngine's applyHazardShieldEffects through a static Mixin invoker, so it
 * can be called with the source portal, the destination portal and the entity.
 */
package org.velrotix.ricksstuff_ipcompat.mixin;

import net.minecraft.world.entity.Entity;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.portal.PortalTeleportEngine;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = PortalTeleportEngine.class, remap = false)
public interface PortalTeleportEngineInvoker {
    @Invoker(value = "applyHazardShieldEffects", remap = false)
    static void ricksStuffIpCompat$applyHazardShieldEffects(PortalEntity from, PortalEntity to, Entity entity) {
        // Mixin replaces this body, so the error is reached only if the invoker was not applied.
        throw new AssertionError("Mixin invoker was not applied");
    }
}
