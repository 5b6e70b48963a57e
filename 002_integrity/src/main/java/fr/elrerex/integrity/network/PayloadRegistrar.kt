package fr.elrerex.integrity.network

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.resources.Identifier

object PayloadRegistrar {
    val challengeId: Identifier = Identifier.fromNamespaceAndPath("integrity", "challenge")

    fun registerPayloads() {
        PayloadTypeRegistry.clientboundConfiguration().register(ChallengePayload.getType(), ChallengePayload.getCodec())
        PayloadTypeRegistry.serverboundConfiguration().register(ChunkPayload.getType(), ChunkPayload.getCodec())
        PayloadTypeRegistry.clientboundPlay().register(ChallengePayload.getType(), ChallengePayload.getCodec())
        PayloadTypeRegistry.serverboundPlay().register(ChunkPayload.getType(), ChunkPayload.getCodec())
    }
}
