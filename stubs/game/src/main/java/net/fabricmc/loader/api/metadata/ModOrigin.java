// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    String getParentModId();

    enum Kind {
        PATH, NESTED, UNKNOWN
    }
}
