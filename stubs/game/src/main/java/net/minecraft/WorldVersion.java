// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft;

public record WorldVersion(String id) {
}
