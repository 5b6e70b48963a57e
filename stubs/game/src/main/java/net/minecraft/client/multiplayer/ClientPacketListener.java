// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final LocalPlayer player = new LocalPlayer(this);

    public ClientPacketListener(Connection connection) {
        super(connection, true);
    }

    public LocalPlayer getPlayer() {
        return player;
    }
}
