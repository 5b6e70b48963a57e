/*
 * Carries a ControlChallenge from server to client. The codec encodes the challenge with
 * IntegrityProtocol and writes it as a length-prefixed byte array. On read, any array longer than
 * 4096 bytes is rejected before decodeChallenge sees it.
 */
package fr.elrerex.integrity.network

import fr.elrerex.integrity.model.ControlChallenge
import fr.elrerex.integrity.protocol.IntegrityProtocol
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

data class ChallengePayload(val challenge: ControlChallenge) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ChallengePayload> = TYPE

    companion object {
        /**
         * Both peers must register this same integrity:challenge id so the codec can be matched.
         */
        val TYPE: CustomPacketPayload.Type<ChallengePayload> = CustomPacketPayload.Type(
            Identifier.fromNamespaceAndPath("integrity", "challenge")
        )
        val CODEC: StreamCodec<FriendlyByteBuf, ChallengePayload> = StreamCodec.of(
            { buf, payload -> buf.writeByteArray(IntegrityProtocol.encode(payload.challenge)) },
            { buf -> ChallengePayload(IntegrityProtocol.decodeChallenge(buf.readByteArray(4096))) }
        )
    }
}
