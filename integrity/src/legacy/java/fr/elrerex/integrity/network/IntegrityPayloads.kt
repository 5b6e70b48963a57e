/*
 * Registers both payload types with Fabric, so challenges travel server to client and chunks
 * travel client to server.
 */
package fr.elrerex.integrity.network

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry

object IntegrityPayloads {
    /**
     * Each type is registered for both the configuration and play phases, and this must run before
     * either payload is sent.
     */
    fun register() {
        PayloadTypeRegistry.clientboundConfiguration().register(ChallengePayload.TYPE, ChallengePayload.CODEC)
        PayloadTypeRegistry.serverboundConfiguration().register(ChunkPayload.TYPE, ChunkPayload.CODEC)
        PayloadTypeRegistry.clientboundPlay().register(ChallengePayload.TYPE, ChallengePayload.CODEC)
        PayloadTypeRegistry.serverboundPlay().register(ChunkPayload.TYPE, ChunkPayload.CODEC)
    }
}
