// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

/** The server thread ticks 20 times a second (END_SERVER_TICK) and runs the work handed to execute. */
public abstract class MinecraftServer extends BlockableEventLoop {
    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList(this);
    /**
     * Just the overworld and the nether exist here; the game also has the end.
     */
    private final ServerLevel overworld = new ServerLevel(this, "minecraft:overworld");
    private final ServerLevel nether = new ServerLevel(this, "minecraft:the_nether");
    private volatile boolean stopped;

    protected MinecraftServer(Path serverDirectory) {
        super("Server thread", 50_000_000L);
        this.serverDirectory = serverDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public abstract boolean isSingleplayer();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel nether() {
        return nether;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void tick() {
        // Only END_SERVER_TICK fires here; Fabric also fires START_SERVER_TICK.
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
    }

    @Override
    protected void stopThread() throws InterruptedException {
        super.stopThread();
        stopped = true;
    }
}
