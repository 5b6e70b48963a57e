// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
