// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;
    private final PackSource source;

    public Pack(String id, PackSource source) {
        this.id = id;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public PackSource getPackSource() {
        return source;
    }
}
