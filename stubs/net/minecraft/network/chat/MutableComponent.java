package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's MutableComponent: a chat message that text is appended to. */
public final class MutableComponent implements Component {
    private final StringBuilder text;

    public MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    /** The stand-in server's console shows plain text, so styles are not kept. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    public MutableComponent append(Component sibling) {
        text.append(sibling.getString());
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
