// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>();

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
