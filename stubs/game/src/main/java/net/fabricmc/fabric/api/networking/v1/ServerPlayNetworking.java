// Plain stand-in for the host (Fabric API), written from what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Fabric API throws when the type has no codec in PayloadTypeRegistry; this stub skips
        // that check and only refuses a second handler for the same id.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.getSendableChannels().contains(type.id());
    }

    public static Set<Identifier> getSendable(ServerGamePacketListenerImpl handler) {
        return handler.getSendableChannels();
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPacket(payload);
    }

    /** Host: hands a received payload to its receiver, if any. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, ServerGamePacketListenerImpl listener, CustomPacketPayload payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(server, listener.player, listener));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {
    }
}
