// Small replacement for Rick's Stuff's teleport engine: portal axes, and its own teleport with hazard shield and sound.
package org.VelroTix.ricks_stuff.portal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.VelroTix.ricks_stuff.entity.PortalEntity;
import org.VelroTix.ricks_stuff.init.ModSounds;

public class PortalTeleportEngine {
    /** The unit vector a portal faces: a wall faces its yaw, a ceiling down, a floor up. */
    public static Vec3 getPortalNormal(int orientation, float yaw) {
        double radians = Math.toRadians(yaw);
        return switch (orientation) {
            case 1 -> new Vec3(0, -1, 0);
            case 2 -> new Vec3(0, 1, 0);
            default -> new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        };
    }

    /** The unit vector along a portal's width: horizontal, square to its yaw. */
    public static Vec3 getPortalTangentX(int orientation, float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(Math.cos(radians), 0, Math.sin(radians));
    }

    public static boolean teleportEntity(PortalEntity from, PortalEntity to, Entity entity) {
        entity.moveTo(to.m_9236_(), to.m_20182_());
        applyHazardShieldEffects(from, to, entity);
        to.m_5496_(ModSounds.PORTAL_TELEPORT.get(), 0.4F, 1.0F);
        return true;
    }

    private static void applyHazardShieldEffects(PortalEntity from, PortalEntity to, Entity entity) {
        entity.marks.add("hazard shield");
    }
}
