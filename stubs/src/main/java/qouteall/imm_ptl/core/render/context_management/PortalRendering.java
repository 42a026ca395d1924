// Plain stand-in for Immersive Portals' PortalRendering: the portals the current frame is drawn through.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;

import qouteall.imm_ptl.core.portal.PortalLike;

public final class PortalRendering {
    private static final Deque<PortalLike> LAYERS = new ArrayDeque<>();

    private PortalRendering() {
    }

    public static boolean isRendering() {
        return !LAYERS.isEmpty();
    }

    public static PortalLike getRenderingPortal() {
        return LAYERS.peek();
    }

    public static void pushPortalLayer(PortalLike portal) {
        LAYERS.push(portal);
    }

    public static void popPortalLayer() {
        LAYERS.pop();
    }
}
