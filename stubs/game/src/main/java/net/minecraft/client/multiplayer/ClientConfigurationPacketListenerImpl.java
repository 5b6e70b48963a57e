// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Connection connection) {
        super(connection, false);
    }
}
