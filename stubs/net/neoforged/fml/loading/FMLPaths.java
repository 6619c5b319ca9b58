package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's FMLPaths. The game directory is the working directory, as for a dedicated server. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return Path.of(folder).toAbsolutePath();
    }
}
