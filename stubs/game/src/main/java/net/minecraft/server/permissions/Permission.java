// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.permissions;

public record Permission(String id) {
}
