/*
 * Holds the mod's warmup, cooldown and cancel-on-move settings as static fields backed by a
 * properties file in the mod's config folder. ensureLoaded reads the file at most once until
 * reload clears its flag, writing the current defaults first when the file does not exist. save
 * writes the current field values back. Values read from disk are clamped to fixed ranges, and an
 * I/O failure leaves the fields as they were while still marking settings as loaded.
 */
package net.mcreator.betterback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

public final class BetterBackConfig {
    private static final String MODID = "betterback";

    public static final Path CONFIG_FOLDER = FMLPaths.CONFIGDIR.get().resolve(MODID);
    public static final Path SETTINGS_FILE = CONFIG_FOLDER.resolve("settings.properties");
    public static final Path LOCATIONS_FILE = CONFIG_FOLDER.resolve("last_deaths.properties");

    /**
     * Set even when an I/O error occurs, so a failing disk is not retried on every call; only
     * reload clears it.
     */
    private static boolean loaded = false;

    public static int warmupSeconds = 5;
    public static int cooldownSeconds = 120;
    public static boolean cancelOnMove = true;

    private BetterBackConfig() {
    }

    public static void ensureLoaded() {
        if (loaded)
            return;

        try {
            Files.createDirectories(CONFIG_FOLDER);
            // Saving the in-memory defaults before loading means a first run creates the file and
            // then reads back the same values.
            if (!Files.exists(SETTINGS_FILE)) {
                save();
            }
            load();
            loaded = true;
        } catch (IOException ignored) {
            loaded = true;
        }
    }

    public static void reload() {
        loaded = false;
        ensureLoaded();
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_FOLDER);
            Properties properties = new Properties();
            properties.setProperty("warmupSeconds", Integer.toString(warmupSeconds));
            properties.setProperty("cooldownSeconds", Integer.toString(cooldownSeconds));
            properties.setProperty("cancelOnMove", Boolean.toString(cancelOnMove));
            try (BufferedWriter writer = Files.newBufferedWriter(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                properties.store(writer, "BetterBack settings");
            }
        } catch (IOException ignored) {
        }
    }

    private static void load() {
        Properties properties = new Properties();
        try {
            if (Files.exists(SETTINGS_FILE)) {
                try (BufferedReader reader = Files.newBufferedReader(SETTINGS_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }

            // Clamped values replace out-of-range ones, e.g. a warmup of "5000" becomes 3600 and
            // "abc" falls back to 5.
            warmupSeconds = parseInt(properties.getProperty("warmupSeconds"), 5, 0, 3600);
            cooldownSeconds = parseInt(properties.getProperty("cooldownSeconds"), 120, 0, 86400);
            // Boolean.parseBoolean returns false for anything but a case-insensitive "true", so a
            // misspelled value turns the option off rather than using the default.
            cancelOnMove = Boolean.parseBoolean(properties.getProperty("cancelOnMove", "true"));
        } catch (IOException ignored) {
        }
    }

    /**
     * A null or non-numeric raw string makes Integer.parseInt throw, which returns the fallback;
     * parsed numbers are clamped, e.g. -3 with min 0 gives 0.
     */
    private static int parseInt(String raw, int fallback, int min, int max) {
        try {
            int value = Integer.parseInt(raw);
            return Math.max(min, Math.min(max, value));
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
