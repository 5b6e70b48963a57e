/*
 * Carries one upload chunk, the unit that UploadSession reassembles, as a custom packet payload on
 * the integrity v2/response channel. Encoding puts the output of ProtocolCodec.encodeChunk inside
 * one length-prefixed byte array. Decoding caps that array at 24,608 bytes before
 * ProtocolCodec.decodeChunk parses it.
 */
package fr.elrerex.integrity.network

import fr.elrerex.integrity.codec.ProtocolCodec
import fr.elrerex.integrity.model.UploadChunk
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

data class ChunkPayload(val chunk: UploadChunk) : CustomPacketPayload {
    companion object {
        val TYPE = CustomPacketPayload.Type<ChunkPayload>(
            Identifier.fromNamespaceAndPath("integrity", "v2/response")
        )
        private val codec = StreamCodec.of<FriendlyByteBuf, ChunkPayload>(
            { buffer, payload -> buffer.writeByteArray(ProtocolCodec.encodeChunk(payload.chunk)) },
            { buffer -> ChunkPayload(ProtocolCodec.decodeChunk(buffer.readByteArray(24_608))) },
        )

        fun getCodec(): StreamCodec<FriendlyByteBuf, ChunkPayload> = codec
    }

    override fun type(): CustomPacketPayload.Type<ChunkPayload> = TYPE
}
