/*
 * Implements /back and /backadmin. When a server player dies, their dimension, position and facing
 * are stored per UUID in memory and in a properties file. /back then teleports there either at
 * once or after a warmup, which sits in PENDING and is advanced on each player tick. Each tick
 * counts the warmup down, cancels it on movement or dimension change when that option is on, and
 * finally teleports and starts a cooldown. Cooldowns are kept only in memory as game-time end
 * ticks. Admin subcommands change and save settings through BetterBackConfig, reload both files,
 * or clear one player's cooldown.
 */
package net.mcreator.betterback;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "betterback", bus = EventBusSubscriber.Bus.GAME)
public final class BetterBackManager {
    /**
     * Compared against squared distance, so 0.01 allows 0.1 blocks of drift.
     */
    private static final double MOVE_TOLERANCE_SQR = 0.01D;
    /**
     * Filled lazily from the file by ensureLocationsLoaded; each player has one entry, and a newer
     * death overwrites it.
     */
    private static final Map<UUID, BackLocation> LOCATIONS = new HashMap<>();
    /**
     * At most one warmup per player; runBack refuses a second while one exists.
     */
    private static final Map<UUID, PendingBackTeleport> PENDING = new HashMap<>();
    /**
     * Absolute game-time tick at which the cooldown ends; a missing entry means no cooldown.
     */
    private static final Map<UUID, Long> COOLDOWN_END_TICKS = new HashMap<>();
    private static boolean locationsLoaded = false;

    private BetterBackManager() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("back").executes(BetterBackManager::runBack));

        // Requires permission level 2; the seconds bounds equal the ranges BetterBackConfig clamps
        // to on load.
        event.getDispatcher().register(
                Commands.literal("backadmin")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("status").executes(BetterBackManager::runStatus))
                        .then(Commands.literal("reload").executes(BetterBackManager::runReload))
                        .then(Commands.literal("settimer")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                        .executes(BetterBackManager::runSetTimer)))
                        .then(Commands.literal("setcooldown")
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 86400))
                                        .executes(BetterBackManager::runSetCooldown)))
                        .then(Commands.literal("resetcooldown")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(BetterBackManager::runResetCooldown))));
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.level().isClientSide)
            return;

        // Loading must come first: saving without it would write a file holding only this entry,
        // and a later lazy load would clear the map.
        ensureLocationsLoaded();

        BackLocation location = new BackLocation(
                player.getGameProfile().getName(),
                player.level().dimension().location().toString(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot());

        // The whole file is rewritten on every death.
        LOCATIONS.put(player.getUUID(), location);
        saveLocations();
        // Dying cancels any warmup in progress.
        PENDING.remove(player.getUUID());

        player.sendSystemMessage(infoMessage("Death location saved. Use /back after respawning."));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (player.level().isClientSide)
            return;

        PendingBackTeleport pending = PENDING.get(player.getUUID());
        if (pending == null)
            return;

        // With cancelOnMove off, neither check runs, so the player may walk away or even change
        // dimension and still be teleported.
        if (BetterBackConfig.cancelOnMove) {
            if (!player.level().dimension().equals(pending.startDimension())) {
                PENDING.remove(player.getUUID());
                player.sendSystemMessage(errorMessage("/back canceled because you changed dimension."));
                return;
            }

            double dx = player.getX() - pending.startX();
            double dy = player.getY() - pending.startY();
            double dz = player.getZ() - pending.startZ();

            // E.g. drifting 0.05 on x and 0.05 on z gives 0.005, which stays under the tolerance.
            if ((dx * dx) + (dy * dy) + (dz * dz) > MOVE_TOLERANCE_SQR) {
                PENDING.remove(player.getUUID());
                player.sendSystemMessage(errorMessage("/back canceled because you moved."));
                return;
            }
        }

        // Uses the game time of the player's current level, the same source runBack used to
        // compute finishTick.
        long now = player.serverLevel().getGameTime();
        long ticksLeft = pending.finishTick() - now;

        if (ticksLeft > 0) {
            // Rounded up, so with a 5s warmup ticksLeft 99 still gives 5 and prints nothing; the
            // first message is "4" at 80 ticks left, then 3, 2 and 1.
            int secondsLeft = (int) Math.ceil(ticksLeft / 20.0D);
            if (secondsLeft < pending.lastCountdownSecond()) {
                // The record is immutable, so a copy with the new second replaces the map entry.
                PENDING.put(player.getUUID(), pending.withLastCountdownSecond(secondsLeft));
                player.sendSystemMessage(infoMessage("Teleporting back in " + secondsLeft + "..."));
            }
            return;
        }

        // Removed before teleporting so a failed teleport is not retried every tick; a failure
        // also starts no cooldown.
        PENDING.remove(player.getUUID());
        if (!teleportToBackLocation(player, pending.location())) {
            player.sendSystemMessage(errorMessage("Could not find the saved death dimension."));
            return;
        }

        // Settings are loaded before cooldownSeconds is read, in case nothing has loaded them yet.
        BetterBackConfig.ensureLoaded();
        // E.g. a 120s cooldown ends 2400 ticks after now.
        COOLDOWN_END_TICKS.put(player.getUUID(), now + (Math.max(0, BetterBackConfig.cooldownSeconds) * 20L));
        player.sendSystemMessage(successMessage("Teleported back to your last death location."));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the warmup is dropped; the saved location and any cooldown remain.
            PENDING.remove(player.getUUID());
        }
    }

    private static int runBack(CommandContext<CommandSourceStack> context) {
        // Checks run in order: caller is a player, a location exists, no warmup is pending, and
        // the cooldown has passed.
        BetterBackConfig.ensureLoaded();
        ensureLocationsLoaded();

        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            context.getSource().sendFailure(errorMessage("Only players can use /back."));
            return 0;
        }

        BackLocation location = LOCATIONS.get(player.getUUID());
        if (location == null) {
            context.getSource().sendFailure(errorMessage("You do not have a saved death location."));
            return 0;
        }

        if (PENDING.containsKey(player.getUUID())) {
            context.getSource().sendFailure(errorMessage("You already have a /back teleport pending."));
            return 0;
        }

        long now = player.serverLevel().getGameTime();
        long cooldownEnd = COOLDOWN_END_TICKS.getOrDefault(player.getUUID(), 0L);
        if (cooldownEnd > now) {
            // Remaining ticks rounded up to whole seconds
            long secondsLeft = (cooldownEnd - now + 19L) / 20L;
            context.getSource()
                    .sendFailure(errorMessage("You must wait " + secondsLeft + "s before using /back again."));
            return 0;
        }

        int warmup = Math.max(0, BetterBackConfig.warmupSeconds);
        // A zero warmup skips PENDING entirely: teleport now and start the cooldown at once.
        if (warmup <= 0) {
            if (!teleportToBackLocation(player, location)) {
                context.getSource().sendFailure(errorMessage("Could not find the saved death dimension."));
                return 0;
            }
            COOLDOWN_END_TICKS.put(player.getUUID(), now + (Math.max(0, BetterBackConfig.cooldownSeconds) * 20L));
            context.getSource().sendSuccess(
                    () -> successMessage("Teleported back to your last death location."),
                    false);
            return 1;
        }

        // lastCountdownSecond starts at the full warmup, so the tick handler announces only lower
        // seconds; the message below covers the first one.
        PENDING.put(player.getUUID(), new PendingBackTeleport(
                location,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.level().dimension(),
                now + (warmup * 20L),
                warmup));

        context.getSource().sendSuccess(() -> infoMessage("Stand still for " + warmup + "s to teleport back."), false);
        return 1;
    }

    /**
     * Returns false when there is no server, the stored dimension string does not parse, or no
     * loaded level has that id; the levels are searched one by one.
     */
    private static boolean teleportToBackLocation(ServerPlayer player, BackLocation location) {
        if (player.getServer() == null)
            return false;

        ResourceLocation dimensionId = ResourceLocation.tryParse(location.dimension());
        if (dimensionId == null)
            return false;

        ServerLevel targetLevel = null;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            if (level.dimension().location().equals(dimensionId)) {
                targetLevel = level;
                break;
            }
        }

        if (targetLevel == null)
            return false;

        // An empty set of relative flags makes the coordinates and rotation absolute.
        player.teleportTo(
                targetLevel,
                location.x(),
                location.y(),
                location.z(),
                Collections.emptySet(),
                location.yRot(),
                location.xRot());
        return true;
    }

    private static int runStatus(CommandContext<CommandSourceStack> context) {
        BetterBackConfig.ensureLoaded();
        context.getSource().sendSuccess(() -> infoMessage(
                "Warmup: " + BetterBackConfig.warmupSeconds + "s. Cooldown: " + BetterBackConfig.cooldownSeconds
                        + "s. Cancel on move: " + BetterBackConfig.cancelOnMove + "."),
                false);
        return 1;
    }

    private static int runReload(CommandContext<CommandSourceStack> context) {
        BetterBackConfig.reload();
        // Clearing the flag makes the next call discard the in-memory map and re-read the file;
        // pending warmups keep their own BackLocation and cooldowns are untouched.
        locationsLoaded = false;
        ensureLocationsLoaded();
        context.getSource().sendSuccess(() -> successMessage("Reloaded BetterBack config and locations."), true);
        return 1;
    }

    private static int runSetTimer(CommandContext<CommandSourceStack> context) {
        BetterBackConfig.ensureLoaded();
        // The value is saved as given; the argument bounds keep it within the range load would
        // clamp to.
        BetterBackConfig.warmupSeconds = IntegerArgumentType.getInteger(context, "seconds");
        BetterBackConfig.save();
        context.getSource().sendSuccess(
                () -> successMessage("Set /back timer to " + BetterBackConfig.warmupSeconds + "s."),
                true);
        return 1;
    }

    private static int runSetCooldown(CommandContext<CommandSourceStack> context) {
        BetterBackConfig.ensureLoaded();
        BetterBackConfig.cooldownSeconds = IntegerArgumentType.getInteger(context, "seconds");
        BetterBackConfig.save();
        context.getSource().sendSuccess(
                () -> successMessage("Set /back cooldown to " + BetterBackConfig.cooldownSeconds + "s."),
                true);
        return 1;
    }

    private static int runResetCooldown(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        // Only the cooldown is cleared; a pending warmup for the target continues.
        COOLDOWN_END_TICKS.remove(target.getUUID());
        context.getSource().sendSuccess(
                () -> successMessage("Reset /back cooldown for " + target.getGameProfile().getName() + "."),
                true);
        return 1;
    }

    /**
     * Skips each entry whose key is not a UUID, which has fewer than seven fields, or whose
     * numbers do not parse. An I/O error still marks locations as loaded, leaving the map with
     * whatever was read before it, possibly nothing.
     */
    private static void ensureLocationsLoaded() {
        if (locationsLoaded)
            return;

        LOCATIONS.clear();

        try {
            Files.createDirectories(BetterBackConfig.CONFIG_FOLDER);

            if (!Files.exists(BetterBackConfig.LOCATIONS_FILE)) {
                saveLocations();
                locationsLoaded = true;
                return;
            }

            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(BetterBackConfig.LOCATIONS_FILE, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }

            for (String key : properties.stringPropertyNames()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // Field order matches saveLocations: name, dimension, x, y, z, yRot, xRot; the
                    // -1 limit keeps trailing empty fields, and any fields past the seventh are
                    // ignored.
                    String[] parts = properties.getProperty(key, "").split(";", -1);
                    if (parts.length < 7)
                        continue;

                    LOCATIONS.put(uuid, new BackLocation(
                            parts[0],
                            parts[1],
                            Double.parseDouble(parts[2]),
                            Double.parseDouble(parts[3]),
                            Double.parseDouble(parts[4]),
                            Float.parseFloat(parts[5]),
                            Float.parseFloat(parts[6])));
                } catch (Exception ignored) {
                }
            }

            locationsLoaded = true;
        } catch (IOException ignored) {
            locationsLoaded = true;
        }
    }

    /**
     * Rewrites the whole file from the map, joining each location's fields with ';'; a write
     * failure is ignored and the map stays unchanged.
     */
    private static void saveLocations() {
        try {
            Files.createDirectories(BetterBackConfig.CONFIG_FOLDER);
            Properties properties = new Properties();

            for (Map.Entry<UUID, BackLocation> entry : LOCATIONS.entrySet()) {
                BackLocation location = entry.getValue();
                properties.setProperty(
                        entry.getKey().toString(),
                        location.playerName() + ";"
                                + location.dimension() + ";"
                                + location.x() + ";"
                                + location.y() + ";"
                                + location.z() + ";"
                                + location.yRot() + ";"
                                + location.xRot());
            }

            try (BufferedWriter writer = Files.newBufferedWriter(BetterBackConfig.LOCATIONS_FILE, StandardCharsets.UTF_8)) {
                properties.store(
                        writer,
                        "BetterBack last death locations");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds the "[Back] " tag shared by the success, info and error messages.
     */
    private static MutableComponent prefix() {
        return Component.literal("[")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("Back")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent successMessage(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.GREEN));
    }

    private static MutableComponent infoMessage(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.YELLOW));
    }

    private static MutableComponent errorMessage(String text) {
        return prefix().append(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    /**
     * The dimension is stored as its string id so it can be written to and parsed back from the
     * file.
     */
    private record BackLocation(
            String playerName,
            String dimension,
            double x,
            double y,
            double z,
            float yRot,
            float xRot) {
    }

    /**
     * startX/Y/Z and startDimension are used for the movement check, finishTick is an absolute
     * game tick, and lastCountdownSecond is the last second announced.
     */
    private record PendingBackTeleport(
            BackLocation location,
            double startX,
            double startY,
            double startZ,
            ResourceKey<Level> startDimension,
            long finishTick,
            int lastCountdownSecond) {
        public PendingBackTeleport withLastCountdownSecond(int second) {
            return new PendingBackTeleport(location, startX, startY, startZ, startDimension, finishTick, second);
        }
    }
}
