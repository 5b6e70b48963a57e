// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        // Registers even when no codec for the id is in PayloadTypeRegistry, whereas Fabric throws
        // IllegalArgumentException then.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return canSend(handler, type.id());
    }

    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, Identifier channel) {
        return handler.getSendableChannels().contains(channel);
    }

    public static Set<Identifier> getSendable(ServerConfigurationPacketListenerImpl handler) {
        return handler.getSendableChannels();
    }

    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    /** Host: hands a received payload to its receiver, if any. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        ConfigurationPacketHandler handler = RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(server, listener, listener));
    }

    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener, PacketSender responseSender) {
    }
}
