package net.mcreator.betterback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the mod through the stand-in server. The mod keeps its state in static fields, so each case has players of
 * its own and leaves the default settings behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BetterBackManagerTest {
    /**
     * Resolved against the working directory, the same config tree that startServer deletes, so
     * the first case starts with no settings file.
     */
    private static final Path SETTINGS = Path.of("config", "betterback", "settings.properties");
    private static final Path LOCATIONS = Path.of("config", "betterback", "last_deaths.properties");
    /**
     * One buffer shared by the server's console and run; run resets it before each batch, so
     * output from earlier lines never reaches a later assertion.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static MinecraftServer server;
    /**
     * Only grows, so names Player1, Player2 and onward never repeat, and a player left online by
     * an earlier case is never reused.
     */
    private static int playerCount;

    @BeforeAll
    static void startServer() throws Exception {
        // Walks the config tree in reverse order so each file comes before its directory, because
        // Files.delete fails on a directory that still has entries.
        if (Files.exists(Path.of("config")))
            try (Stream<Path> files = Files.walk(Path.of("config"))) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList())
                    Files.delete(file);
            }
        // Only the class named here is scanned for the game-bus subscriber annotation, and its
        // commands are registered as the server finishes construction.
        server = new MinecraftServer(new PrintStream(CONSOLE, true, StandardCharsets.UTF_8),
                BetterBackManager.class.getName());
    }

    @AfterEach
    void restoreDefaults() throws IOException {
        // The mod holds its settings in memory, so writing the file alone is not enough; without
        // the reload the next case would still see, for example, a 0s timer set here.
        Files.writeString(SETTINGS, "warmupSeconds=5\ncooldownSeconds=120\ncancelOnMove=true\n");
        run("/backadmin reload");
    }

    /** Runs console lines and returns what they printed. */
    private static String run(String... lines) {
        CONSOLE.reset();
        for (String line : lines)
            server.runLine(line);
        // Decoded as UTF-8 to match the charset the PrintStream encodes with.
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    private static String newPlayer() {
        // Pre-increment makes the first name Player1.
        String name = "Player" + ++playerCount;
        run("join " + name);
        return name;
    }

    /** A new player who died at 7 65 -3 in the dimension and respawned at the world spawn. */
    private static String diedIn(String dimension) {
        String name = newPlayer();
        // The move sets the spot 7 65 -3 that the death saves, and the respawn then puts the
        // player at 0.5 64 0.5 in the overworld, so a later /back has somewhere else to go.
        run("move " + name + " 7 65 -3 " + dimension, "die " + name);
        return name;
    }

    private static String to(String name, String text) {
        // The prefix ServerPlayer puts on each message to a player, followed by the [Back] tag
        // that the mod's messages carry.
        return "[" + name + "] [Back] " + text;
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    private static String uuid(String name) {
        return server.getPlayerByName(name).getUUID().toString();
    }

    private static void addLocation(String line) throws IOException {
        // Appends beside whatever the mod has already saved; such entries take effect only after
        // /backadmin reload.
        Files.writeString(LOCATIONS, line + "\n", StandardOpenOption.APPEND);
    }

    private static void assertSays(String output, String... expected) {
        // Matches substrings anywhere in the output, so the order of the expected texts and any
        // other output do not matter.
        for (String text : expected)
            assertTrue(output.contains(text), () -> "expected \"" + text + "\" in:\n" + output);
    }

    @Test
    @Order(1)
    void firstLoadWritesDefaultSettings() throws IOException {
        // Holds only because this case runs first, right after startServer emptied config.
        assertFalse(Files.exists(SETTINGS));
        run("/backadmin status");
        // The file must hold exactly the three defaults and nothing more, compared as strings.
        assertEquals(Map.of("warmupSeconds", "5", "cooldownSeconds", "120", "cancelOnMove", "true"), read(SETTINGS));
    }

    @Test
    void deathSavesTheLocation() throws IOException {
        String name = newPlayer();
        assertSays(run("move " + name + " 1.5 70 -2.25", "die " + name),
                to(name, "Death location saved. Use /back after respawning."));
        // Fields are name, dimension, x, y, z and two angles; the typed 70 comes back as 70.0
        // because doubles are written, and both angles stay 0.0 because the move kept the rotation
        // set at join.
        assertEquals(name + ";minecraft:overworld;1.5;70.0;-2.25;0.0;0.0", read(LOCATIONS).getProperty(uuid(name)));
    }

    @Test
    void backTeleportsAfterTheWarmupThenCoolsDown() {
        String name = diedIn("minecraft:the_nether");
        assertSays(run(name + " /back"), to(name, "Stand still for 5s to teleport back."));
        // 100 ticks cover the 5s warmup at 20 ticks a second; the countdown must show 4, 3, 2, 1
        // once each, in that order.
        String output = run("tick 100");
        assertEquals(List.of("4", "3", "2", "1"),
                Pattern.compile("Teleporting back in (\\d)").matcher(output).results().map(m -> m.group(1)).toList());
        assertSays(output, to(name, "Teleported back to your last death location."));
        assertSays(run("where " + name), name + " is in minecraft:the_nether at 7.0 65.0 -3.0");
        // The cooldown starts at the teleport, so an immediate second /back meets the full 120s.
        assertSays(run(name + " /back"), "You must wait 120s before using /back again.");
    }

    @Test
    void statusReportsTheSettings() {
        assertSays(run("/backadmin status"), "[Back] Warmup: 5s. Cooldown: 120s. Cancel on move: true.");
    }

    @Test
    void reloadAppliesHandWrittenFiles() throws IOException {
        String name = newPlayer();
        Files.writeString(SETTINGS, "warmupSeconds=7\ncooldownSeconds=30\ncancelOnMove=false\n");
        // Coordinates and angles are written as integers here, so loading must accept 1;2;3 as
        // well as the 1.0 form it writes.
        addLocation(uuid(name) + "=" + name + ";minecraft:the_end;1;2;3;0;0");
        assertSays(run("/backadmin reload", "/backadmin status", name + " /back"),
                "Reloaded BetterBack config and locations.", "Warmup: 7s. Cooldown: 30s. Cancel on move: false.",
                "Stand still for 7s");
    }

    @Test
    void setTimerSavesItAndZeroTeleportsAtOnce() throws IOException {
        String name = diedIn("minecraft:overworld");
        assertSays(run("/backadmin settimer 0"), "Set /back timer to 0s.");
        // The new timer is written to the settings file, not only kept in memory.
        assertEquals("0", read(SETTINGS).getProperty("warmupSeconds"));
        assertSays(run(name + " /back", "where " + name), to(name, "Teleported back"),
                name + " is in minecraft:overworld at 7.0 65.0 -3.0");
    }

    @Test
    void setCooldownSavesItAndTheNextCooldownUsesIt() throws IOException {
        String name = diedIn("minecraft:overworld");
        assertSays(run("/backadmin setcooldown 3"), "Set /back cooldown to 3s.");
        assertEquals("3", read(SETTINGS).getProperty("cooldownSeconds"));
        // After 100 ticks the teleport has happened and the 3s cooldown has begun, so the next
        // /back is refused with the new value.
        assertSays(run(name + " /back", "tick 100", name + " /back"), "You must wait 3s before using /back again.");
        // 60 more ticks pass the 3s, so /back is accepted again and a fresh warmup starts.
        assertSays(run("tick 60", name + " /back"), "Stand still for 5s");
    }

    @Test
    void resetCooldownLetsThePlayerBackAtOnce() {
        String name = diedIn("minecraft:overworld");
        run(name + " /back", "tick 100");
        assertSays(run("/backadmin resetcooldown " + name, name + " /back"), "Reset /back cooldown for " + name + ".",
                "Stand still for 5s");
        // The failure text comes from the player argument when no online player has the name.
        assertSays(run("/backadmin resetcooldown Nobody"), "No player was found");
    }

    @Test
    void movingOrChangingDimensionCancelsTheWarmup() {
        String drifter = diedIn("minecraft:overworld");
        String walker = diedIn("minecraft:overworld");
        String traveller = diedIn("minecraft:overworld");
        run(drifter + " /back", walker + " /back", traveller + " /back");
        // All three started their warmups at spawn 0.5 64 0.5; the drifter shifts 0.05 in x and
        // still teleports, the walker shifts 0.15 in z and is canceled, so the movement limit lies
        // between those distances. The traveller keeps the same coordinates but changes dimension.
        assertSays(run("move " + drifter + " 0.55 64 0.5", "move " + walker + " 0.5 64 0.65",
                "move " + traveller + " 0.5 64 0.5 minecraft:the_nether", "tick 100"),
                to(walker, "/back canceled because you moved."),
                to(traveller, "/back canceled because you changed dimension."), to(drifter, "Teleported back"));
    }

    @Test
    void withCancelOnMoveOffNeitherCancels() throws IOException {
        String walker = diedIn("minecraft:overworld");
        String traveller = diedIn("minecraft:overworld");
        // Only cancelOnMove is written, so warmup and cooldown fall back to their defaults and the
        // 5s warmup still fits in the 100 ticks below.
        Files.writeString(SETTINGS, "cancelOnMove=false\n");
        run("/backadmin reload", walker + " /back", traveller + " /back");
        assertSays(run("move " + walker + " 30 64 30", "move " + traveller + " 0 64 0 minecraft:the_end", "tick 100"),
                to(walker, "Teleported back"), to(traveller, "Teleported back"));
    }

    @Test
    void logoutOrDeathDropsTheWarmup() {
        String leaver = diedIn("minecraft:overworld");
        String dier = diedIn("minecraft:overworld");
        // Logging out should drop the leaver's warmup and dying the dier's, so each may start a
        // fresh /back rather than be told one is pending.
        run(leaver + " /back", dier + " /back", "leave " + leaver, "join " + leaver, "die " + dier);
        assertSays(run(leaver + " /back", dier + " /back"), to(leaver, "Stand still"), to(dier, "Stand still"));
    }

    @Test
    void backIsRefused() throws IOException {
        String stranger = newPlayer();
        String waiting = diedIn("minecraft:overworld");
        String lost = newPlayer();
        String garbled = newPlayer();
        addLocation(uuid(lost) + "=" + lost + ";minecraft:the_moon;1;2;3;0;0");
        addLocation(uuid(garbled) + "=" + garbled + ";Not A Dimension;1;2;3;0;0");
        // The waiting player's first /back leaves a warmup pending for the refusal checked below.
        run("/backadmin reload", waiting + " /back");
        // A bare /back comes from the console source, which has no entity.
        assertSays(run("/back"), "Only players can use /back.");
        assertSays(run(stranger + " /back"), "You do not have a saved death location.");
        assertSays(run(waiting + " /back"), "You already have a /back teleport pending.");
        // A missing dimension is found at the end of the warmup, an unparsable one at once with none.
        assertSays(run(lost + " /back", "tick 100"), to(lost, "Could not find the saved death dimension."));
        // The 0s timer set here lasts only until restoreDefaults runs after this case.
        assertSays(run("/backadmin settimer 0", garbled + " /back"), to(garbled, "Could not find the saved"));
    }

    @Test
    void settingsAreClampedOrFallBack() throws IOException {
        Files.writeString(SETTINGS, "warmupSeconds=5000\ncooldownSeconds=-3\ncancelOnMove=yes\n");
        // 5000 is cut to 3600 and -3 raised to 0, and any text other than true reads as false.
        assertSays(run("/backadmin reload", "/backadmin status"), "Warmup: 3600s. Cooldown: 0s. Cancel on move: false.");
        Files.writeString(SETTINGS, "warmupSeconds=-3\ncooldownSeconds=soon\ncancelOnMove=TRUE\n");
        // A negative warmup is raised to 0, but an unparsable cooldown falls back to the default
        // 120 rather than to 0; TRUE shows that true is matched regardless of case.
        assertSays(run("/backadmin reload", "/backadmin status"), "Warmup: 0s. Cooldown: 120s. Cancel on move: true.");
    }

    @Test
    void badLocationEntriesAreSkipped() throws IOException {
        String good = newPlayer();
        String tooShort = newPlayer();
        String badNumber = newPlayer();
        // An entry whose key is not a UUID is skipped without stopping the rest of the file from
        // loading.
        addLocation("not-a-uuid=" + good + ";minecraft:overworld;1;2;3;0;0");
        addLocation(uuid(good) + "=" + good + ";minecraft:overworld;1;2;3;0;0");
        // Six fields instead of seven, so the entry is dropped.
        addLocation(uuid(tooShort) + "=" + tooShort + ";minecraft:overworld;1;2;3;0");
        addLocation(uuid(badNumber) + "=" + badNumber + ";minecraft:overworld;1;two;3;0;0");
        assertSays(run("/backadmin reload", good + " /back", tooShort + " /back", badNumber + " /back"),
                to(good, "Stand still"), to(tooShort, "You do not have a saved death location."),
                to(badNumber, "You do not have a saved death location."));
    }

    @Test
    void backadminNeedsLevelTwoAndChecksRanges() {
        String name = newPlayer();
        // A player without operator level does not see the backadmin node at all, so the
        // dispatcher reports an unknown command, shown under the player's name.
        assertSays(run(name + " /backadmin status"), "[" + name + "] Unknown or incomplete command");
        assertSays(run("op " + name, name + " /backadmin status"), to(name, "Warmup: 5s."));
        // The integer bounds reject these before any command runs, so the status below still shows
        // the defaults.
        assertSays(run("/backadmin settimer 3601", "/backadmin settimer -1", "/backadmin setcooldown 86401"),
                "must not be more than 3600", "must not be less than 0", "must not be more than 86400");
        assertSays(run("/backadmin status"), "Warmup: 5s. Cooldown: 120s.");
    }
}
