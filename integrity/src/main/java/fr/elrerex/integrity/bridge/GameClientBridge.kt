/*
 * Implements ClientBridge by handing back the toast manager read directly from the Minecraft
 * instance it is given.
 */
package fr.elrerex.integrity.bridge

import fr.elrerex.integrity.client.ClientBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.ToastManager

/**
 * Pont vers [Minecraft.toastManager].
 */
internal class GameClientBridge : ClientBridge {
    override fun toastManager(minecraft: Minecraft): ToastManager = minecraft.toastManager
}
