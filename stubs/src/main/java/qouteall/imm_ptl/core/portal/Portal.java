// Small replacement for Immersive Portals' Portal entity: keeps its geometry, destination and flags, and carries
// entities to its destination as Immersive Portals' teleport does.
package qouteall.imm_ptl.core.portal;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity implements PortalLike {
    public String portalTag;
    public boolean doRenderPlayer = true;
    public boolean teleportable = true;
    public boolean visible = true;
    public boolean interactable = true;
    public ResourceKey<Level> dimensionTo;
    public Vec3 destination;
    public Vec3 axisW = new Vec3(1, 0, 0);
    public Vec3 axisH = new Vec3(0, 1, 0);
    public double width = 1;
    public double height = 1;
    public DQuaternion rotation;
    /** The outline in the portal's (width, height) plane; null for the full rectangle. */
    public List<double[]> shape;

    public Portal(Level level) {
        super(level);
    }

    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }

    public void setIsVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    /**
     * Does nothing here; Immersive Portals rebuilds its cached geometry.
     */
    public void updateCache() {
    }

    /**
     * Sends nothing here; Immersive Portals syncs the portal to clients.
     */
    public void reloadAndSyncToClient() {
    }

    public void setRotation(DQuaternion rotation) {
        this.rotation = rotation;
    }

    public void setOriginPos(Vec3 origin) {
        m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
    }

    public Vec3 getOriginPos() {
        return m_20182_();
    }

    public void setDestinationDimension(ResourceKey<Level> dimension) {
        dimensionTo = dimension;
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW.m_82541_();
        this.axisH = axisH.m_82541_();
        this.width = width;
        this.height = height;
    }

    public Vec3 getNormal() {
        return axisW.m_82537_(axisH);
    }

    public void onEntityTeleportedOnServer(Entity entity) {
    }

    /** Carries an entity through this portal on the server: to the destination, its motion turned by the rotation. */
    public void teleport(Entity entity) {
        if (rotation != null) entity.m_20256_(rotation.rotate(entity.m_20184_()));
        entity.moveTo(((ServerLevel) m_9236_()).m_7654_().level(dimensionTo), destination);
        onEntityTeleportedOnServer(entity);
    }
}
