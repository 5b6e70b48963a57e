// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    void start(Consumer<Packet<?>> task);

    Type type();

    record Type(String id) {
    }
}
