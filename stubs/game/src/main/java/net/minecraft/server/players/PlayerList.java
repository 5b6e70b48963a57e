// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.*;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Host, on the server thread: the player whose configuration finished enters play. */
    public void placeNewPlayer(ServerConfigurationPacketListenerImpl configuration) {
        Connection connection = configuration.getConnection();
        ServerGamePacketListenerImpl game = new ServerGamePacketListenerImpl(server, connection, configuration.getOwner());
        // New players always start in the overworld here; the game puts them in the level their
        // saved data names.
        ServerPlayer player = new ServerPlayer(server.overworld(), configuration.getOwner());
        player.connection = game;
        game.player = player;
        players.add(player);
        connection.listener = game;
        connection.send(Connection.PLAY, out -> { });
        System.out.println(player.getGameProfile().name() + " joined the game");
        ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(game, game, server));
    }

    /** Host: a new player object takes the old one's place and connection (the game's respawn). */
    public ServerPlayer respawn(ServerPlayer old) {
        // Respawned players also always land in the overworld here, not in their respawn point's
        // level.
        ServerPlayer fresh = new ServerPlayer(server.overworld(), old.getGameProfile());
        fresh.connection = old.connection;
        fresh.connection.player = fresh;
        players.replaceAll(player -> player == old ? fresh : player);
        return fresh;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
