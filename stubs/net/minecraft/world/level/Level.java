package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Level: one dimension of the world. */
public abstract class Level {
    /** The stand-in runs only the server side. */
    public final boolean isClientSide = false;
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
