// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.commands;

import java.util.function.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: the host makes one with a server, a permission set and an output sink for the replies. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final PermissionSet permissions;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, PermissionSet permissions, Consumer<String> output) {
        this.server = server;
        this.permissions = permissions;
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Ignores broadcastToAdmins; the game also tells other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
