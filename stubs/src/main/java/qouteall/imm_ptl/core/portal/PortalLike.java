// Small replacement for Immersive Portals' PortalLike: something a frame can be drawn through.
package qouteall.imm_ptl.core.portal;

public interface PortalLike {
}
