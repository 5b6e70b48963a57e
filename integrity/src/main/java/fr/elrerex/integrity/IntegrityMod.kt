package fr.elrerex.integrity

import fr.elrerex.integrity.cache.ModIntegrityScanner
import fr.elrerex.integrity.command.IntegrityCommands
import fr.elrerex.integrity.network.ChallengePayload
import fr.elrerex.integrity.network.ChunkPayload
import fr.elrerex.integrity.network.PayloadRegistrar
import fr.elrerex.integrity.server.ServerStateRegistry
import fr.elrerex.integrity.server.VerifyConfigurationTask
import java.nio.file.Path
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.FabricServerConfigurationPacketListenerImpl
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.network.chat.Component
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class IntegrityMod : ModInitializer {

    override fun onInitialize() {
        PayloadRegistrar.registerPayloads()
        IntegrityCommands.register()

        // Cycle de vie
        ServerLifecycleEvents.SERVER_STARTING.register { server -> ServerStateRegistry.register(server) }
        ServerLifecycleEvents.SERVER_STOPPED.register { server -> ServerStateRegistry.unregister(server) }
        ServerTickEvents.END_SERVER_TICK.register { server -> ServerStateRegistry.find(server)?.tick() }

        // --- Handshake en CONFIGURATION ---

        ServerConfigurationConnectionEvents.CONFIGURE.register { networkHandler, server ->
            if (!ServerStateRegistry.get(server).isEnforced) return@register

            // Clients lacking the current challenge channel are turned away here, before any task
            // is queued; checking the legacy challenge id only picks which message they get.
            if (!ServerConfigurationNetworking.canSend(networkHandler, ChallengePayload.TYPE)) {
                networkHandler.disconnect(
                    // Un client 1.0.x ne connaît que l'ancien canal : on lui dit
                    // quelle version installer.
                    Component.literal(
                        if (ServerConfigurationNetworking.canSend(networkHandler, PayloadRegistrar.CHALLENGE_ID))
                            "Integrity 1.0.x est trop ancien pour ce serveur ; installe Integrity ${VERSION.substringBefore('+')}."
                        else
                            "Integrity est requis côté client pour rejoindre ce serveur."
                    )
                )
                return@register
            }

            // The cast is needed for addTask and completeTask; CONFIGURE handlers on a Fabric
            // server receive this implementation type.
            networkHandler as FabricServerConfigurationPacketListenerImpl

            // The configuration phase stays blocked on this task until skip calls
            // completeTask with the same VerifyConfigurationTask.TYPE, so a session that never validates
            // keeps the client in configuration.
            networkHandler.addTask(VerifyConfigurationTask { sender ->
                ServerStateRegistry.get(server).beginVerification(
                    impl = networkHandler,
                    send = { payload -> sender.accept(ServerConfigurationNetworking.createClientboundPacket(payload)) },
                    skip = { networkHandler.completeTask(VerifyConfigurationTask.TYPE) }
                )
            })
        }

        // --- Réception des chunks ---

        ServerConfigurationNetworking.registerGlobalReceiver(ChunkPayload.TYPE) { payload, context ->
            // Traité sur le thread du serveur.
            context.server().execute {
                // find may return null once the server has stopped, so late chunks are
                // dropped instead of recreating state.
                ServerStateRegistry.find(context.server())
                    ?.handleResponse(context.packetListener(), payload.chunk)
            }
        }

        // The play-phase receiver has no execute hop, unlike the configuration receiver, so
        // handleChunk runs on whatever thread Fabric delivers play payloads on.
        ServerPlayNetworking.registerGlobalReceiver(ChunkPayload.TYPE) { payload, context ->
            ServerStateRegistry.find(context.server())
                ?.handleResponse(context.player().connection, payload.chunk)
        }

        // --- Déconnexion ---

        ServerConfigurationConnectionEvents.DISCONNECT.register { networkHandler, server ->
            server.execute { ServerStateRegistry.find(server)?.onDisconnect(networkHandler) }
        }

        // get, not find, so a join always reaches the session; disconnects and moves use find and
        // do nothing without one.
        ServerPlayConnectionEvents.JOIN.register { handler, _, server ->
            ServerStateRegistry.get(server).onPlayerJoin(handler)
        }

        ServerPlayConnectionEvents.DISCONNECT.register { handler, server ->
            ServerStateRegistry.find(server)?.onDisconnect(handler)
        }

        // --- Déplacements du joueur ---
        //
        // Respawn et changement de dimension sont signalés à la session.

        ServerPlayerEvents.AFTER_RESPAWN.register { _, newPlayer, _ ->
            ServerStateRegistry.find(newPlayer.level().server)?.recheckPlayer(newPlayer.connection)
        }

        // Respawn and level changes both give the session the player's connection, so it can react
        // to either the same way.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register { player, _, _ ->
            ServerStateRegistry.find(player.level().server)?.recheckPlayer(player.connection)
        }
    }

    companion object {
        const val MOD_ID = "integrity"
        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)
        /**
         * Resolved on first use; "?" when no mod container has this MOD_ID.
         */
        val VERSION: String by lazy {
            FabricLoader.getInstance().getModContainer(MOD_ID)
                .map { it.metadata.version.friendlyString }.orElse("?")
        }
        /**
         * Null when the scanner cannot locate the mod's jar; computed once and cached.
         */
        val JAR: Path? by lazy {
            ModIntegrityScanner.findIntegrityJar(FabricLoader.getInstance())
        }
    }
}
