// Stand-in for Minecraft's server (SRG names): its levels, and the start, tick and stop events it posts.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    public final List<ServerLevel> levels = new ArrayList<>();

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public ServerLevel level(ResourceKey<Level> dimension) {
        return levels.stream().filter(l -> l.m_46472_().equals(dimension)).findFirst().orElseThrow();
    }

    public void start() {
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /**
     * Only posts the START and END tick events; unlike Minecraft's server, it ticks no levels or
     * entities.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        }
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }
}
