/*
 * Exposes the client's toast manager to shared code by reading it from the game GUI.
 */
package fr.elrerex.integrity.bridge

import fr.elrerex.integrity.client.ClientBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.ToastManager

class GameClientBridge : ClientBridge {
    override fun toastManager(minecraft: Minecraft): ToastManager = minecraft.gui.toastManager()
}
