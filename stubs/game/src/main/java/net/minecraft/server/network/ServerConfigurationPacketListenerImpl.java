// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.*;
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;

/** Runs the configuration tasks in order, each until completeTask names its type; then the player enters play. */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements FabricServerConfigurationPacketListenerImpl {
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile owner) {
        super(server, connection, owner, false);
    }

    @Override
    public synchronized void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    @Override
    public synchronized void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: " + (current == null ? null : current.type()) + ", requested: " + type);
        }
        current = null;
        // The game starts the next task at once here, while this stub queues it on the server
        // thread.
        server.execute(this::startNextTask);
    }

    /** Host, on the server thread: starts the next task, or puts the player in play when none is left. */
    public void startNextTask() {
        ConfigurationTask task;
        synchronized (this) {
            if (!connection.isOpen() || current != null) return;
            task = current = tasks.poll();
        }
        if (task == null) {
            server.getPlayerList().placeNewPlayer(this);
        } else {
            task.start(packet -> {
                if (packet instanceof ClientboundCustomPayloadPacket(var payload)) sendPacket(payload);
            });
        }
    }
}
