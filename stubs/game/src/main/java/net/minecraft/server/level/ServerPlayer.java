// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * No entity here, unlike the game's: just profile, level and connection.
 */
public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    private final GameProfile profile;
    private ServerLevel level;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public ServerLevel level() {
        return level;
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
