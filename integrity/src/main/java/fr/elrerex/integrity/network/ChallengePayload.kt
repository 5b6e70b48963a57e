/*
 * Wraps a control challenge as a custom packet payload on the integrity v2/challenge channel. Its
 * stream codec writes the bytes from ProtocolCodec.encodeChallenge as one length-prefixed byte
 * array. It reads them back through decodeChallenge and rejects arrays longer than 4096 bytes
 * before decoding.
 */
package fr.elrerex.integrity.network

import fr.elrerex.integrity.codec.ProtocolCodec
import fr.elrerex.integrity.model.ControlChallenge
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

data class ChallengePayload(val challenge: ControlChallenge) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<ChallengePayload>(
            Identifier.fromNamespaceAndPath("integrity", "v2/challenge")
        )
        private val codec = StreamCodec.of<FriendlyByteBuf, ChallengePayload>(
            { buffer, payload -> buffer.writeByteArray(ProtocolCodec.encodeChallenge(payload.challenge)) },
            { buffer -> ChallengePayload(ProtocolCodec.decodeChallenge(buffer.readByteArray(4096))) },
        )

        fun getCodec(): StreamCodec<FriendlyByteBuf, ChallengePayload> = codec
    }

    override fun type(): CustomPacketPayload.Type<ChallengePayload> = TYPE
}
