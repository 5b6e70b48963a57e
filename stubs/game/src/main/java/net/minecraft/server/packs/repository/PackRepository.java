// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.*;

public class PackRepository {
    private final List<Pack> selected;

    public PackRepository(List<Pack> selected) {
        this.selected = List.copyOf(selected);
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }
}
