// Plain stand-in for Immersive Portals' portal renderer: draws every portal.
package qouteall.imm_ptl.core.render;

import java.util.function.Supplier;

import net.minecraft.client.renderer.culling.Frustum;

import qouteall.imm_ptl.core.portal.Portal;

public class PortalRenderer {
    /**
     * Always false; ignores the frustum.
     */
    public static boolean shouldSkipRenderingPortal(Portal portal, Supplier<Frustum> frustumSupplier) {
        return false;
    }
}
