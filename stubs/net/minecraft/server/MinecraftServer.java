package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Stand-in for Minecraft's dedicated server with the NeoForge loader. It does the host's part and no more: it
 * registers mods on a real game bus, holds the three vanilla dimensions, and reads console lines that stand for
 * what players do.
 */
public class MinecraftServer {
    private static final String USAGE = "Lines: join|op|leave|die|where NAME, move NAME X Y Z [DIMENSION], tick N, "
            + "[NAME] /COMMAND, stop";
    private final PrintStream console;
    private final IEventBus bus = BusBuilder.builder().build();
    private final Commands commands = new Commands();
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private long tickCount;

    /** As the loader does, each named class with @EventBusSubscriber for the game bus is registered on it. */
    public MinecraftServer(PrintStream console, String... modClasses) throws ClassNotFoundException {
        this.console = console;
        for (String path : List.of("overworld", "the_nether", "the_end")) {
            ResourceLocation id = new ResourceLocation("minecraft", path);
            levels.put(id.toString(), new ServerLevel(this, new ResourceKey<>(id)));
        }
        for (String name : modClasses) {
            Class<?> type = Class.forName(name);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.bus() == EventBusSubscriber.Bus.GAME)
                bus.register(type);
        }
        // Posted once, at construction, here; Minecraft also fires RegisterCommandsEvent again
        // when a reload rebuilds the commands.
        bus.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        MinecraftServer server = new MinecraftServer(System.out, args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do
            line = input.readLine();
        while (line != null && server.runLine(line));
    }

    /** Runs one console line; false once the line is stop. */
    public boolean runLine(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(this, new GameProfile(words[1]));
                    respawn(player);
                    // Joining posts no PlayerLoggedInEvent here, unlike NeoForge.
                    players.put(words[1], player);
                    console.println(words[1] + " joined the game");
                }
                case "op" -> {
                    operators.add(words[1]);
                    console.println("Made " + words[1] + " a server operator");
                }
                case "leave" -> {
                    bus.post(new PlayerEvent.PlayerLoggedOutEvent(find(players, words[1])));
                    players.remove(words[1]);
                    console.println(words[1] + " left the game");
                }
                case "move" -> {
                    ServerPlayer player = find(players, words[1]);
                    ServerLevel level = words.length > 5 ? find(levels, words[5]) : player.serverLevel();
                    player.teleportTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            Double.parseDouble(words[4]), Set.of(), player.getYRot(), player.getXRot());
                }
                case "die" -> {
                    ServerPlayer player = find(players, words[1]);
                    bus.post(new LivingDeathEvent(player));
                    // The death cannot be canceled and the respawn follows at once here, while in
                    // Minecraft a canceled LivingDeathEvent keeps the player alive and respawning
                    // waits for the client.
                    respawn(player);
                    console.println(words[1] + " died and respawned");
                }
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        tickCount++;
                        for (ServerPlayer player : List.copyOf(players.values()))
                            bus.post(new PlayerTickEvent.Post(player));
                    }
                }
                case "where" -> {
                    ServerPlayer player = find(players, words[1]);
                    console.println(words[1] + " is in " + player.level().dimension().location() + " at " + player.getX() + " "
                            + player.getY() + " " + player.getZ());
                }
                default -> {
                    if (words[0].startsWith("/"))
                        commands.performPrefixedCommand(new CommandSourceStack(this, null, 4), line.trim());
                    else if (words.length > 1 && words[1].startsWith("/"))
                        commands.performPrefixedCommand(new CommandSourceStack(this, find(players, words[0]),
                                operators.contains(words[0]) ? 4 : 0), line.substring(line.indexOf('/')));
                    else
                        console.println(USAGE);
                }
            }
        } catch (NoSuchElementException e) {
            console.println(e.getMessage());
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            console.println(USAGE);
        }
        return true;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.get(name);
    }

    public long getTickCount() {
        return tickCount;
    }

    public void sendSystemMessage(Component message) {
        console.println(message.getString());
    }

    private static <T> T find(Map<String, T> map, String name) {
        T found = map.get(name);
        if (found == null)
            throw new NoSuchElementException("No player or dimension is named " + name);
        return found;
    }

    /** Players appear at the world spawn, in the overworld. */
    private void respawn(ServerPlayer player) {
        // The spawn is fixed at 0.5 64 0.5 in the overworld here, while Minecraft uses the world
        // spawn point or the player's bed.
        player.teleportTo(levels.get("minecraft:overworld"), 0.5D, 64.0D, 0.5D, Set.of(), 0.0F, 0.0F);
    }
}
