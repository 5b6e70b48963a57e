// Plain stand-in for the host (game): the dedicated server program.
package net.minecraft.server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    /** Args: server dir [port, default 25565]. Each console line is a command; stop (or end of input) stops. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: net.minecraft.server.Main <server dir> [port]");
            System.exit(2);
        }
        Path dir = Path.of(args[0]).toAbsolutePath().normalize();
        FabricLoaderImpl.boot(dir, false);
        // The port is a positional argument here; the game reads it from server.properties.
        DedicatedServer server = new DedicatedServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 25565);
        server.start();
        System.out.println("Server started on 127.0.0.1:" + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.runCommand(line, System.out::println);
        }
        server.stop();
        System.out.println("Server stopped");
        System.exit(0);
    }
}
