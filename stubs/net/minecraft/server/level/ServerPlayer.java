package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's ServerPlayer: a player connected to the server. */
public final class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        server.sendSystemMessage(Component.literal("[" + getGameProfile().getName() + "] ").append(message));
    }

    /**
     * The relative set is ignored, so coordinates are always absolute, unlike Minecraft, which
     * treats listed axes as offsets.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot,
            float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
