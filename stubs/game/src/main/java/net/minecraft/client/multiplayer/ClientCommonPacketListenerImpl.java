// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's side of the connection in one phase (configuration or play). */
public abstract class ClientCommonPacketListenerImpl implements PacketSender {
    protected final Connection connection;
    private final boolean play;

    protected ClientCommonPacketListenerImpl(Connection connection, boolean play) {
        this.connection = connection;
        this.play = play;
    }

    /** True while the connection is open and in this listener's phase. */
    public boolean isAcceptingMessages() {
        return connection.isOpen() && connection.listener == this;
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        if (isAcceptingMessages()) connection.sendPayload(play ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.serverboundConfiguration(), payload);
    }

    @Override
    public void disconnect(Component reason) {
        connection.disconnect(reason.getString());
    }
}
