// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
