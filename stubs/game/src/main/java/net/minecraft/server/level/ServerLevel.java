// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public class ServerLevel {
    private final MinecraftServer server;
    private final String name;

    public ServerLevel(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public String toString() {
        return name;
    }
}
