// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

public final class ClientConfigurationConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
