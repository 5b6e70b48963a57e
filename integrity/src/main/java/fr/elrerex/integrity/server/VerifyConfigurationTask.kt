/*
 * Wraps a callback as a configuration task of type integrity:verify. Starting the task hands the
 * packet consumer to that callback, which decides what to send.
 */
package fr.elrerex.integrity.server

import net.minecraft.network.protocol.Packet
import net.minecraft.server.network.ConfigurationTask
import java.util.function.Consumer

class VerifyConfigurationTask(
    private val action: (Consumer<Packet<*>>) -> Unit,
) : ConfigurationTask {
    override fun type(): ConfigurationTask.Type = TYPE

    override fun start(consumer: Consumer<Packet<*>>) = action(consumer)

    companion object {
        val TYPE = ConfigurationTask.Type("integrity:verify")
    }
}
