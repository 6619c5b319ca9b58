package net.minecraft.network.chat;

/** Stand-in for Minecraft's Component: a chat message. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
