// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /** The renderer's stand-in: prints the toast. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component text) {
        System.out.println("[Toast] " + title.getString() + " : " + text.getString());
    }

    public static class SystemToastId {
        public SystemToastId() {
        }
    }
}
