// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
