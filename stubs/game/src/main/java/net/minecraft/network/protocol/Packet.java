// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
