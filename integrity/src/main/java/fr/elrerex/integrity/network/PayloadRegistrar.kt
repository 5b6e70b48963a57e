/*
 * Registers both payload types with Fabric's payload registry, so challenges can go from server to
 * client and chunks can come back, in both the configuration and play phases. registerPayloads
 * must run before either payload is sent or received.
 */
package fr.elrerex.integrity.network

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.resources.Identifier

object PayloadRegistrar {
    val CHALLENGE_ID: Identifier = Identifier.fromNamespaceAndPath("integrity", "challenge")

    fun registerPayloads() {
        PayloadTypeRegistry.clientboundConfiguration().register(ChallengePayload.TYPE, ChallengePayload.getCodec())
        PayloadTypeRegistry.serverboundConfiguration().register(ChunkPayload.TYPE, ChunkPayload.getCodec())
        PayloadTypeRegistry.clientboundPlay().register(ChallengePayload.TYPE, ChallengePayload.getCodec())
        PayloadTypeRegistry.serverboundPlay().register(ChunkPayload.TYPE, ChunkPayload.getCodec())
    }
}
