// Plain stand-in for the host (game): the client program.
package net.minecraft.client.main;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConnection;

public final class Main {
    /** Args: game dir, player name [server host:port, default localhost:25565]. Console: connect, disconnect, /command, quit. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: net.minecraft.client.main.Main <game dir> <player name> [host:port]");
            System.exit(2);
        }
        // The game's launcher reads named options such as --gameDir and --username; this stub
        // takes the game dir and player name as positional arguments and runs a console loop
        // instead.
        Path dir = Path.of(args[0]).toAbsolutePath().normalize();
        String address = args.length > 2 ? args[2] : "localhost:25565";
        int colon = address.lastIndexOf(':');
        FabricLoaderImpl.boot(dir, true);
        Minecraft minecraft = new Minecraft(dir, args[1]);
        System.out.println("Client ready as " + args[1] + ": connect, disconnect, /<command>, quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("quit"); ) {
            ClientConnection connection = minecraft.getConnection();
            boolean open = connection != null && connection.isOpen();
            if (line.strip().startsWith("/")) {
                minecraft.runCommand(line, System.out::println);
            } else if (line.strip().equals("connect") && !open) {
                try {
                    minecraft.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                } catch (IOException e) {
                    System.out.println("Cannot connect to " + address + ": " + e);
                }
            } else if (line.strip().equals("disconnect") && open) {
                connection.disconnect();
            } else if (!line.isBlank()) {
                System.out.println(open ? "Connected: disconnect, /<command>, quit" : "Not connected: connect, /<command>, quit");
            }
        }
        minecraft.stop();
        System.out.println("Client stopped");
        System.exit(0);
    }
}
