// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Who runs a client command: feedback and errors go to the host's output sink. */
public class FabricClientCommandSource {
    private final Minecraft client;
    private final Consumer<String> output;

    public FabricClientCommandSource(Minecraft client, Consumer<String> output) {
        this.client = client;
        this.output = output;
    }

    public Minecraft getClient() {
        return client;
    }

    public void sendFeedback(Component message) {
        output.accept(message.getString());
    }

    public void sendError(Component message) {
        // Errors are sent unstyled, like feedback; Fabric colours them red.
        output.accept(message.getString());
    }
}
