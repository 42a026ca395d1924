// Stand-in for Minecraft's EntityType (SRG names): makes entities of one kind, unless a level has it disabled.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public record EntityType<T extends Entity>(Function<Level, T> factory) {
    public T m_20615_(Level level) {
        return level.disabledTypes.contains(this) ? null : factory.apply(level);
    }
}
