// Small replacement for Immersive Portals' PortalAPI.
package qouteall.imm_ptl.core.api;

import net.minecraft.world.entity.Entity;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

public final class PortalAPI {
    private PortalAPI() {
    }

    /** The rotation that turns the x, y and z axes into the portal's width axis, height axis and normal. */
    public static DQuaternion getPortalOrientationQuaternion(Portal portal) {
        return DQuaternion.fromAxes(portal.axisW, portal.axisH, portal.getNormal());
    }

    public static void spawnServerEntity(Entity entity) {
        entity.m_9236_().add(entity);
    }
}
