// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
