// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client;

import com.google.gson.*;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;
import net.fabricmc.fabric.api.client.command.v2.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.multiplayer.ClientConnection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.server.packs.repository.*;
import org.slf4j.*;

public class Minecraft extends BlockableEventLoop {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile Minecraft instance;

    private final Path gameDir;
    private final String playerName;
    private final ToastManager toastManager = new ToastManager();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private volatile ClientConnection connection;

    /** Host: the client (once per JVM, after the loader boot); fires client command registration. */
    public Minecraft(Path gameDir, String playerName) {
        super("Render thread", 0);
        this.gameDir = gameDir;
        this.playerName = playerName;
        instance = this;
        startThread();
        // Fired once at start with a null registry access; Fabric fires it with the world's
        // registry access when joining a world.
        ClientCommandRegistrationCallback.EVENT.fire(listener -> listener.register(commands, null));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public Path getResourcePackDirectory() {
        return gameDir.resolve("resourcepacks");
    }

    /** The packs selected in options.txt ("resourcePacks" line; ["vanilla"] when absent), read now. */
    public PackRepository getResourcePackRepository() {
        // Reread on each call and holding only the selected packs, unlike the game's repository,
        // which persists and also lists unselected packs.
        String selected = "[\"vanilla\"]";
        Path options = gameDir.resolve("options.txt");
        try {
            if (Files.exists(options)) {
                for (String line : Files.readAllLines(options)) if (line.startsWith("resourcePacks:")) selected = line.substring("resourcePacks:".length());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Pack> packs = new ArrayList<>();
        for (JsonElement id : JsonParser.parseString(selected).getAsJsonArray()) {
            packs.add(new Pack(id.getAsString(), id.getAsString().startsWith("file/") ? PackSource.DEFAULT : PackSource.BUILT_IN));
        }
        return new PackRepository(packs);
    }

    /** Host: joins a server, announcing the channels of the registered receivers. */
    public ClientConnection connect(String host, int port) throws IOException {
        return connect(host, port, ClientConfigurationNetworking.getGlobalReceivers(), ClientPlayNetworking.getGlobalReceivers());
    }

    /** Host: joins a server, announcing the given channels. */
    public ClientConnection connect(String host, int port, Set<Identifier> configChannels, Set<Identifier> playChannels) throws IOException {
        connection = new ClientConnection(this, host, port, playerName, configChannels, playChannels);
        return connection;
    }

    /** Host: the last connection made, or null. */
    public ClientConnection getConnection() {
        return connection;
    }

    /** Host: runs a client command line (a leading / is optional) on the client thread; feedback and errors go to output. */
    public int runCommand(String line, Consumer<String> output) {
        String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
        Supplier<Integer> run = () -> {
            try {
                return commands.execute(command, new FabricClientCommandSource(this, output));
            } catch (CommandSyntaxException e) {
                output.accept(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Client command failed: {}", command, e);
                output.accept("An unexpected error occurred trying to execute that command: " + e);
            }
            return 0;
        };
        return call(run);
    }

    /** Host: leaves the server if connected, then fires CLIENT_STOPPING on the client thread. */
    public void stop() {
        ClientConnection current = connection;
        if (current != null) current.disconnect();
        call(() -> {
            ClientLifecycleEvents.CLIENT_STOPPING.fire(listener -> listener.onClientStopping(this));
            return null;
        });
    }
}
