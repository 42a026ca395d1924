// Small replacement for Rick's Stuff's portal entity: link to its pair, closing, scale and orientation
// (0 wall, 1 ceiling, 2 floor; a wall faces its yaw).
package org.VelroTix.ricks_stuff.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PortalEntity extends Entity {
    /** The linked portal, or null when unlinked. */
    public UUID dualityPortalId;
    public float scale = 1.0F;
    public int orientation;
    private boolean closing;

    public PortalEntity(Level level) {
        super(level);
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isLinked() {
        return dualityPortalId != null;
    }

    public Optional<UUID> getDualityPortalId() {
        return Optional.ofNullable(dualityPortalId);
    }

    public float getScale() {
        return scale;
    }

    public int getOrientation() {
        return orientation;
    }

    public void startClosing() {
        closing = true;
    }
}
