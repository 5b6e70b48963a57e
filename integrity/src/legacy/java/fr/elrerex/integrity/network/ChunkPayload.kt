/*
 * Carries an UploadChunk from client to server, mirroring ChallengePayload. The chunk is encoded
 * by IntegrityProtocol and sent as a length-prefixed byte array.
 */
package fr.elrerex.integrity.network

import fr.elrerex.integrity.model.UploadChunk
import fr.elrerex.integrity.protocol.IntegrityProtocol
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

data class ChunkPayload(val chunk: UploadChunk) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ChunkPayload> = TYPE

    companion object {
        /**
         * The id path is response, not chunk, and both peers must use this exact id.
         */
        val TYPE: CustomPacketPayload.Type<ChunkPayload> = CustomPacketPayload.Type(
            Identifier.fromNamespaceAndPath("integrity", "response")
        )
        /**
         * Reads cap the array at 24608 bytes, so a larger encoded chunk fails before decodeChunk
         * runs.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ChunkPayload> = StreamCodec.of(
            { buf, payload -> buf.writeByteArray(IntegrityProtocol.encode(payload.chunk)) },
            { buf -> ChunkPayload(IntegrityProtocol.decodeChunk(buf.readByteArray(24608))) }
        )
    }
}
