// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft;

import java.io.*;
import java.nio.charset.StandardCharsets;

public final class SharedConstants {
    private static WorldVersion current;

    /** The game version, from the build's version.txt. */
    public static synchronized WorldVersion getCurrentVersion() {
        if (current == null) {
            try (InputStream in = SharedConstants.class.getResourceAsStream("version.txt")) {
                current = new WorldVersion(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return current;
    }
}
