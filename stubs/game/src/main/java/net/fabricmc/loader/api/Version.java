// Plain stand-in for the host (Fabric loader), written from what the mod calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
