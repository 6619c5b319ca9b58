package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's Player: a living entity with a game profile. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    /** With no sign-in service the id comes from the name, as on an offline server, so a player keeps it. */
    protected Player(GameProfile gameProfile) {
        super(UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + gameProfile.getName()).getBytes(StandardCharsets.UTF_8)));
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
