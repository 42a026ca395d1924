// Stand-in for Minecraft's ServerLevel (SRG names): a level of a server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, String name) {
        super(false, name);
        this.server = server;
        // Unlike Minecraft, the constructor adds the level to the server's list.
        server.levels.add(this);
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public Iterable<Entity> m_8583_() {
        return entities;
    }
}
