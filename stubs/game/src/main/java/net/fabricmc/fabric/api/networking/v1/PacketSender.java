// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    void disconnect(Component reason);
}
