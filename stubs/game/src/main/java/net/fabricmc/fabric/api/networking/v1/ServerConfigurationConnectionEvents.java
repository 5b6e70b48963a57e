// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    public static final Event<Configure> CONFIGURE = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
