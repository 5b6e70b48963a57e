package fr.elrerex.integrity.server

import net.minecraft.server.MinecraftServer
import java.util.IdentityHashMap

/**
 * Les instances integres vivent ici, indexees par serveur.
 */
object ServerStateRegistry {
    // Indexe par identite de l'instance de serveur.
    private val states = IdentityHashMap<MinecraftServer, IntegrityServer>()

    fun register(server: MinecraftServer) {
        // Registering the same server instance twice throws IllegalStateException.
        check(server !in states)
        states[server] = IntegrityServer(server)
    }

    /**
     * get throws when no state exists; find returns null instead.
     */
    fun get(server: MinecraftServer): IntegrityServer =
        states[server] ?: error("Integrity server state is unavailable")

    fun find(server: MinecraftServer): IntegrityServer? = states[server]

    fun unregister(server: MinecraftServer) {
        // Unknown servers are ignored; a removed state is closed.
        states.remove(server)?.close()
    }
}
