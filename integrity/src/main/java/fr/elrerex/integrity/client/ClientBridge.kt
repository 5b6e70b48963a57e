package fr.elrerex.integrity.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.ToastManager
import java.util.ServiceLoader

interface ClientBridge {
    fun toastManager(minecraft: Minecraft): ToastManager

    companion object {
        private val bridge = lazy(::loadBridge)

        /**
         * The bridge is loaded on first use only; a load failure is not cached by lazy, so every
         * call retries and throws again.
         */
        fun getBridge(): ClientBridge = bridge.value

        // Exactly one implementation per game version is expected on the class path
        private fun loadBridge(): ClientBridge =
            ServiceLoader.load(ClientBridge::class.java, ClientBridge::class.java.classLoader).single()
    }
}
