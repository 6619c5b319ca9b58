/*
 * Unlike Minecraft's Entity, has no setters; moves only by writing its protected fields.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Entity: an id, a level, a position and a rotation. */
public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected float xRot;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
