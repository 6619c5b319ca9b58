package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Stand-in for NeoForge's PlayerTickEvent: posted for each online player every game tick. */
public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    /** Posted after the tick's game time has advanced. */
    public static final class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
