package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its feedback goes. */
public final class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    /** The entity is null for the console. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Feedback goes to the source alone; the stand-in has no other operators to tell. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player)
            player.sendSystemMessage(message);
        else
            server.sendSystemMessage(message);
    }
}
