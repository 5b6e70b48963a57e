// Plain stand-in for the host (game): the dedicated server, also usable in-process by tests.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.commands.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.network.*;
import net.minecraft.server.permissions.PermissionSet;
import org.slf4j.LoggerFactory;

public class DedicatedServer extends MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final int requestedPort;
    private ServerSocket serverSocket;

    /** Port 0 picks a free port (see getPort). Boot the loader before start. */
    public DedicatedServer(Path serverDirectory, int port) {
        super(serverDirectory);
        this.requestedPort = port;
    }

    @Override
    public boolean isSingleplayer() {
        return false;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Registers the commands, fires SERVER_STARTING, then listens on 127.0.0.1. */
    public void start() throws IOException {
        startThread();
        call(() -> {
            // The build context handed to registrants is null here, unlike the game, which passes
            // them its registry access.
            CommandRegistrationCallback.EVENT.fire(listener -> listener.register(dispatcher, null, Commands.CommandSelection.DEDICATED));
            // Only SERVER_STARTING fires on start and only SERVER_STOPPED on stop; Fabric also
            // fires SERVER_STARTED and SERVER_STOPPING.
            ServerLifecycleEvents.SERVER_STARTING.fire(listener -> listener.onServerStarting(this));
            return null;
        });
        // Listens only on the loopback address, whereas the game's server binds the address set in
        // its server properties.
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> serve(socket), "Server connection " + socket.getPort());
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) LoggerFactory.getLogger("DedicatedServer").warn("Cannot accept a connection", e);
                }
            }
        }, "Server acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Disconnects the players, fires SERVER_STOPPED and ends the server thread. */
    public void stop() throws IOException, InterruptedException {
        if (isStopped()) return;
        if (serverSocket != null) serverSocket.close();
        call(() -> {
            connections.forEach(connection -> connection.disconnect("Server closed"));
            return null;
        });
        call(() -> {
            ServerLifecycleEvents.SERVER_STOPPED.fire(listener -> listener.onServerStopped(this));
            return null;
        });
        stopThread();
    }

    public CommandSourceStack createCommandSourceStack(PermissionSet permissions, Consumer<String> output) {
        return new CommandSourceStack(this, permissions, output);
    }

    /** Runs a console line with admin rights: the host's respawn/travel, else a command. */
    public int runCommand(String line, Consumer<String> output) {
        String[] words = line.strip().split(" +");
        if (words.length == 2 && (words[0].equals("respawn") || words[0].equals("travel"))) {
            boolean done = words[0].equals("respawn") ? respawn(words[1]) : travel(words[1]);
            output.accept(done ? "Done: " + line.strip() : "No connected player named " + words[1]);
            return done ? 1 : 0;
        }
        return runCommand(line, createCommandSourceStack(PermissionSet.ALL_PERMISSIONS, output));
    }

    /** Runs a command (a leading / is optional) through the dispatcher on the server thread; errors go to sendFailure. */
    public int runCommand(String line, CommandSourceStack source) {
        String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
        return call(() -> {
            try {
                return dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("DedicatedServer").error("Command failed: {}", command, e);
                source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            }
            return 0;
        });
    }

    /** Fires AFTER_RESPAWN (old, new, true) for a connected player; false when there is none. */
    public boolean respawn(String name) {
        return call(() -> {
            ServerPlayer old = getPlayerList().getPlayerByName(name);
            if (old == null) return false;
            ServerPlayer fresh = getPlayerList().respawn(old);
            // alive is always true here; in Fabric it is false for a respawn after death and true
            // only when coming back from the end.
            ServerPlayerEvents.AFTER_RESPAWN.fire(listener -> listener.afterRespawn(old, fresh, true));
            return true;
        });
    }

    /** Moves a connected player between the overworld and the nether, firing AFTER_PLAYER_CHANGE_LEVEL. */
    public boolean travel(String name) {
        return call(() -> {
            ServerPlayer player = getPlayerList().getPlayerByName(name);
            if (player == null) return false;
            ServerLevel origin = player.level();
            ServerLevel destination = origin == overworld() ? nether() : overworld();
            player.setServerLevel(destination);
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.fire(listener -> listener.afterChangeLevel(player, origin, destination));
            return true;
        });
    }

    /** One client connection, on its reader thread. */
    private void serve(Socket socket) {
        Connection connection;
        try {
            connection = new Connection(socket);
        } catch (IOException e) {
            return;
        }
        connections.add(connection);
        connection.onClose = () -> execute(() -> closed(connection));
        connection.readLoop((kind, frame) -> {
            // Name and channel lists arrive together in one HELLO frame here; the game gets the
            // name at login and the channels from register payloads.
            if (kind == Connection.HELLO && connection.listener == null) {
                String name = frame.readUTF();
                connection.configChannels = Connection.readIds(frame);
                connection.playChannels = Connection.readIds(frame);
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                var configuration = new ServerConfigurationPacketListenerImpl(this, connection, new GameProfile(uuid, name));
                connection.listener = configuration;
                execute(() -> {
                    ServerConfigurationConnectionEvents.CONFIGURE.fire(listener -> listener.onSendConfiguration(configuration, this));
                    configuration.startNextTask();
                });
            } else if (kind == Connection.PAYLOAD && connection.listener instanceof ServerConfigurationPacketListenerImpl listener) {
                CustomPacketPayload payload = Connection.readPayload(PayloadTypeRegistry.serverboundConfiguration(), frame);
                if (payload != null) ServerConfigurationNetworking.receive(this, listener, payload);
            } else if (kind == Connection.PAYLOAD && connection.listener instanceof ServerGamePacketListenerImpl listener) {
                CustomPacketPayload payload = Connection.readPayload(PayloadTypeRegistry.serverboundPlay(), frame);
                if (payload != null) execute(() -> ServerPlayNetworking.receive(this, listener, payload));
            }
        });
    }

    /** On the server thread, once per connection: fires the DISCONNECT event of its phase and removes the player. */
    private void closed(Connection connection) {
        connections.remove(connection);
        if (connection.listener instanceof ServerConfigurationPacketListenerImpl listener) {
            ServerConfigurationConnectionEvents.DISCONNECT.fire(l -> l.onConfigureDisconnect(listener, this));
            System.out.println(listener.getOwner().name() + " lost connection: " + connection.reason);
        } else if (connection.listener instanceof ServerGamePacketListenerImpl listener) {
            ServerPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(listener, this));
            getPlayerList().remove(listener.player);
            System.out.println(listener.getOwner().name() + " left the game: " + connection.reason);
        }
    }
}
