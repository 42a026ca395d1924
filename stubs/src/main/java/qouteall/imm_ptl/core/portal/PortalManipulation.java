// Small replacement for Immersive Portals' PortalManipulation: rotations, round shapes and flipped copies.
package qouteall.imm_ptl.core.portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.q_misc_util.my_util.DQuaternion;

public final class PortalManipulation {
    private PortalManipulation() {
    }

    /** Turns each portal so that going in through its front comes out of the other's front. */
    public static void adjustRotationToConnect(Portal a, Portal b) {
        a.setRotation(computeDeltaTransformation(PortalAPI.getPortalOrientationQuaternion(a), flippedOrientation(b)));
        b.setRotation(computeDeltaTransformation(PortalAPI.getPortalOrientationQuaternion(b), flippedOrientation(a)));
    }

    private static DQuaternion flippedOrientation(Portal portal) {
        return DQuaternion.fromAxes(portal.axisW.m_82490_(-1), portal.axisH, portal.getNormal().m_82490_(-1));
    }

    public static void makePortalRound(Portal portal, int segments) {
        List<double[]> outline = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            outline.add(new double[]{Math.cos(angle) * portal.width / 2, Math.sin(angle) * portal.height / 2});
        }
        portal.shape = outline;
    }

    /** A portal at the same place and with the same destination, facing the other way. */
    public static Portal createFlippedPortal(Portal portal, EntityType<Portal> type) {
        Portal flipped = type.m_20615_(portal.m_9236_());
        flipped.setOriginPos(portal.getOriginPos());
        flipped.setDestinationDimension(portal.dimensionTo);
        flipped.setDestination(portal.destination);
        flipped.setOrientationAndSize(portal.axisW.m_82490_(-1), portal.axisH, portal.width, portal.height);
        flipped.shape = portal.shape == null ? null
                : portal.shape.stream().map(p -> new double[]{-p[0], p[1]}).toList();
        flipped.setRotation(portal.rotation);
        flipped.portalTag = portal.portalTag;
        flipped.teleportable = portal.teleportable;
        flipped.visible = portal.visible;
        flipped.interactable = portal.interactable;
        return flipped;
    }

    /** The rotation that carries orientation {@code from} onto orientation {@code to}. */
    public static DQuaternion computeDeltaTransformation(DQuaternion from, DQuaternion to) {
        return to.hamiltonProduct(from.getConjugated());
    }
}
