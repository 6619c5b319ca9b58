package net.minecraft.resources;

import java.util.regex.Pattern;

/** Stand-in for Minecraft's ResourceLocation: an id written namespace:path. */
public record ResourceLocation(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    /** Text with no colon is a minecraft path. A character an id does not allow gives null. */
    public static ResourceLocation tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches())
            return null;
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
