package net.minecraft.world.entity;

/** Stand-in for Minecraft's RelativeMovement. The mod teleports to absolute places only, so no part is named. */
public enum RelativeMovement {
}
