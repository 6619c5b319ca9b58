package net.minecraft.world.entity;

import java.util.UUID;

/** Stand-in for Minecraft's LivingEntity: an entity that can die. */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid) {
        super(uuid);
    }
}
