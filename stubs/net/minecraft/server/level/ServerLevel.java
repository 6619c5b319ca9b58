package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: a dimension the server runs. */
public final class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    /** Every dimension shares the server's clock. */
    public long getGameTime() {
        return server.getTickCount();
    }
}
