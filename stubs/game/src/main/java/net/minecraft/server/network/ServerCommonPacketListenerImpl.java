// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** A player's connection in one phase (configuration or play). */
public abstract class ServerCommonPacketListenerImpl implements PacketSender {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile owner;
    private final boolean play;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile owner, boolean play) {
        this.server = server;
        this.connection = connection;
        this.owner = owner;
        this.play = play;
    }

    public GameProfile getOwner() {
        return owner;
    }

    /** Sends the reason to the client, then closes. */
    @Override
    public void disconnect(Component reason) {
        connection.disconnect(reason.getString());
    }

    /** True while the connection is open and in this listener's phase. */
    public boolean isAcceptingMessages() {
        return connection.isOpen() && connection.listener == this;
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        if (isAcceptingMessages()) connection.sendPayload(play ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.clientboundConfiguration(), payload);
    }

    /** Host: the channels the client registered receivers for in this phase. */
    public Set<Identifier> getSendableChannels() {
        return play ? connection.playChannels : connection.configChannels;
    }

    public Connection getConnection() {
        return connection;
    }
}
