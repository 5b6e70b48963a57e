// Plain stand-in for the host (game): the client's connection to a server, also usable in-process by tests.
package net.minecraft.client.multiplayer;

import java.io.*;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.*;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientConnection {
    private final Minecraft minecraft;
    private final Connection connection;
    private final CompletableFuture<Void> play = new CompletableFuture<>();
    private final CompletableFuture<String> disconnected = new CompletableFuture<>();

    /** Connects and says hello: the player name and the channels this client has receivers for. */
    public ClientConnection(Minecraft minecraft, String host, int port, String name, Set<Identifier> configChannels, Set<Identifier> playChannels) throws IOException {
        this.minecraft = minecraft;
        connection = new Connection(new Socket(host, port));
        connection.listener = new ClientConfigurationPacketListenerImpl(connection);
        connection.onClose = () -> minecraft.execute(this::closed);
        // Fabric API announces receivable channels with a minecraft:register payload; this stub
        // puts both channel sets in the HELLO frame once, so channels registered after connecting
        // are never announced.
        connection.send(Connection.HELLO, out -> {
            out.writeUTF(name);
            Connection.writeIds(out, configChannels);
            Connection.writeIds(out, playChannels);
        });
        Thread reader = new Thread(() -> connection.readLoop(this::handle), "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    private void handle(byte kind, DataInputStream frame) throws IOException {
        if (kind == Connection.PLAY) {
            // Entering play here fires no ClientPlayConnectionEvents INIT or JOIN and no
            // configuration completion event, which Fabric API fires on this switch; only
            // DISCONNECT is fired, from closed.
            connection.listener = new ClientPacketListener(connection);
            System.out.println("Joined the server");
            play.complete(null);
        } else if (kind == Connection.PAYLOAD && connection.listener instanceof ClientConfigurationPacketListenerImpl listener) {
            CustomPacketPayload payload = Connection.readPayload(PayloadTypeRegistry.clientboundConfiguration(), frame);
            if (payload != null) minecraft.execute(() -> ClientConfigurationNetworking.receive(minecraft, listener, payload));
        } else if (kind == Connection.PAYLOAD && connection.listener instanceof ClientPacketListener listener) {
            CustomPacketPayload payload = Connection.readPayload(PayloadTypeRegistry.clientboundPlay(), frame);
            if (payload != null) minecraft.execute(() -> ClientPlayNetworking.receive(minecraft, listener, payload));
        }
    }

    /** On the client thread, once: fires the DISCONNECT event of the current phase. */
    private void closed() {
        if (connection.listener instanceof ClientConfigurationPacketListenerImpl listener) {
            ClientConfigurationConnectionEvents.DISCONNECT.fire(l -> l.onConfigurationDisconnect(listener, minecraft));
        } else if (connection.listener instanceof ClientPacketListener listener) {
            ClientPlayConnectionEvents.DISCONNECT.fire(l -> l.onPlayDisconnect(listener, minecraft));
        }
        System.out.println("Disconnected: " + connection.reason);
        disconnected.complete(connection.reason);
    }

    public boolean isOpen() {
        return connection.isOpen();
    }

    /** True once the player entered play; false after the time, or when disconnected before. */
    public boolean awaitPlay(long millis) throws InterruptedException {
        try {
            CompletableFuture.anyOf(play, disconnected).get(millis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException ignored) {
        }
        return play.isDone();
    }

    /** The disconnect reason once the connection closed and its event ran, or null after the time. */
    public String awaitDisconnect(long millis) throws InterruptedException {
        try {
            return disconnected.get(millis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            return null;
        }
    }

    public void disconnect() {
        connection.disconnect("Disconnected");
    }
}
