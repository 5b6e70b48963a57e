// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER
}
