// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.*;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.getInstance();
    }

    Path getGameDir();

    boolean isDevelopmentEnvironment();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();
}
