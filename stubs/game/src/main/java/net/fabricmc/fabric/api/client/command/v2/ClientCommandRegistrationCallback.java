// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** registryAccess is not modelled here: the host passes null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
