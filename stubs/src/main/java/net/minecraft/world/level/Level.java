// Stand-in for Minecraft's Level (SRG names): its entities, solid blocks, disabled entity types and sounds played.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level {
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    public final List<Entity> entities = new ArrayList<>();
    public final Set<List<Integer>> solidBlocks = new HashSet<>();
    public final Set<EntityType<?>> disabledTypes = new HashSet<>();
    public final List<String> sounds = new ArrayList<>();

    public Level(boolean clientSide, String name) {
        f_46443_ = clientSide;
        dimension = new ResourceKey<>(name);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** True when no solid block of this level intersects the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Unlike Minecraft's noCollision, only the listed solid blocks count, each as a full cube;
        // entities and the world border are not checked.
        return solidBlocks.stream().noneMatch(b -> box.maxX > b.get(0) && box.minX < b.get(0) + 1
                && box.maxY > b.get(1) && box.minY < b.get(1) + 1
                && box.maxZ > b.get(2) && box.minZ < b.get(2) + 1);
    }

    public void setSolid(int x, int y, int z) {
        solidBlocks.add(List.of(x, y, z));
    }

    public void add(Entity entity) {
        entities.add(entity);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
    }

    public void remove(Entity entity) {
        entities.remove(entity);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }
}
