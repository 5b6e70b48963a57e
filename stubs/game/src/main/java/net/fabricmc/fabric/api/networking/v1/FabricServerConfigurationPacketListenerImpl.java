// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.network.ConfigurationTask;

public interface FabricServerConfigurationPacketListenerImpl {
    void addTask(ConfigurationTask task);

    void completeTask(ConfigurationTask.Type type);
}
