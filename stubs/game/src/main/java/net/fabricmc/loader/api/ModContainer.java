// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.*;
import net.fabricmc.loader.api.metadata.*;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    Optional<Path> findPath(String file);

    List<Path> getRootPaths();
}
