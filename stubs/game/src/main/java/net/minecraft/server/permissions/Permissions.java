// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_ADMIN = new Permission("commands.admin");
}
