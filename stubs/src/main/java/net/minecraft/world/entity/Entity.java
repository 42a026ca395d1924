// Stand-in for Minecraft's Entity (SRG names): identity, level, position, size, motion and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private Vec3 motion = new Vec3(0, 0, 0);
    private boolean removed;
    public float yRot;
    public float width = 0.6F;
    public float height = 1.8F;
    public boolean noGravity;
    public boolean f_19812_;
    /** Effects and draws that reached this entity, in order. */
    public final List<String> marks = new ArrayList<>();

    public Entity(Level level) {
        this.level = level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_146870_() {
        if (!removed) {
            removed = true;
            level.remove(this);
        }
    }

    public boolean m_213877_() {
        return removed;
    }

    public Level m_9236_() {
        return level;
    }

    public float m_146908_() {
        return yRot;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Ignores volume and pitch and only records the name and position in the level's sounds,
     * unlike Minecraft's Entity, which plays the sound.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        level.sounds.add(sound.name() + " at " + position);
    }

    public Vec3 m_146892_() {
        return position.m_82549_(new Vec3(0, height * 0.85D, 0));
    }

    public float m_20206_() {
        return height;
    }

    public AABB m_20191_() {
        return new AABB(position.f_82479_ - width / 2, position.f_82480_, position.f_82481_ - width / 2,
                position.f_82479_ + width / 2, position.f_82480_ + height, position.f_82481_ + width / 2);
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    /** Moves this entity to a point of another (or the same) level, as a dimension change does. */
    public void moveTo(Level destination, Vec3 point) {
        level.entities.remove(this);
        level = destination;
        destination.entities.add(this);
        m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
    }
}
