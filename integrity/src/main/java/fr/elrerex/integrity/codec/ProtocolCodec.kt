/*
 * Serializes and parses three binary messages with DataOutputStream and DataInputStream: a control
 * challenge, an upload chunk and an encrypted response envelope. Each public encoder writes into
 * an in-memory buffer. Each decoder checks a total size cap, parses with the matching private
 * reader and rejects leftover bytes. Challenges and envelopes start with PROTOCOL_VERSION. Byte
 * arrays travel as a four-byte length followed by the bytes, with the same per-field maximum
 * checked on write and on read. splitIntoChunks cuts an encrypted response into pieces that
 * encodeChunk sends one at a time.
 */
package fr.elrerex.integrity.codec

import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.ControlChallenge
import fr.elrerex.integrity.model.UploadChunk
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import kotlin.math.min

object ProtocolCodec {
    const val PROTOCOL_VERSION = 2
    const val CHUNK_SIZE = 24 * 1024
    /**
     * This matches the largest possible split: ceil(4,194,816 / 24,576) is 171.
     */
    const val MAX_CHUNK_COUNT = 171
    /**
     * A maximal envelope needs 4 + 16 + 132 + 16 + 4 + 4,194,320 = 4,194,492 bytes, so it fits
     * under this cap.
     */
    const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024 + 512
    const val MAX_PAYLOAD_BYTES = 4 * 1024 * 1024

    data class Envelope(
        val id: UUID,
        val key: ByteArray,
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    fun encodeChallenge(challenge: ControlChallenge): ByteArray = ByteArrayOutputStream().use {
        /**
         * Closing the DataOutputStream first flushes it, so toByteArray sees every field.
         */
        DataOutputStream(it).use { stream -> writeChallenge(challenge, stream) }
        it.toByteArray()
    }

    fun decodeChallenge(bytes: ByteArray): ControlChallenge {
        // A valid challenge is at most 204 bytes, so this cap leaves room to spare.
        require(bytes.size <= 4096) { "Message size limit exceeded" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val challenge = readChallenge(stream)
            // For a ByteArrayInputStream, available() is the exact count of unread bytes.
            require(stream.available() == 0) { "Unexpected trailing bytes" }
            challenge
        }
    }

    fun encodeChunk(chunk: UploadChunk): ByteArray = ByteArrayOutputStream().use {
        DataOutputStream(it).use { stream -> writeChunk(chunk, stream) }
        it.toByteArray()
    }

    fun decodeChunk(bytes: ByteArray): UploadChunk {
        // A chunk frame is 28 bytes of id, index, count and length plus at most CHUNK_SIZE data
        // bytes.
        require(bytes.size <= CHUNK_SIZE + 32) {
            "Message size limit exceeded"
        }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val chunk = readChunk(stream)
            require(stream.available() == 0) { "Unexpected trailing bytes" }
            chunk
        }
    }

    fun splitIntoChunks(id: UUID, data: ByteArray): List<UploadChunk> {
        require(data.isNotEmpty() && data.size <= MAX_RESPONSE_BYTES) {
            "Encrypted response is too large"
        }
        // Ceiling division. For 50,000 bytes, (50,000 + 24,575) / 24,576 gives 3 chunks of 24,576,
        // 24,576 and 848 bytes. Empty data is rejected because it would yield zero chunks.
        val count = (data.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        return List(count) { index ->
            val start = index * CHUNK_SIZE
            UploadChunk(id, index, count, data.copyOfRange(start, min(data.size, start + CHUNK_SIZE)))
        }
    }

    fun encodeEnvelope(id: UUID, key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        ByteArrayOutputStream().use {
            DataOutputStream(it).use { stream -> writeEnvelope(id, key, iv, ciphertext, stream) }
            it.toByteArray()
        }

    fun decodeEnvelope(bytes: ByteArray): Envelope {
        require(bytes.size <= MAX_RESPONSE_BYTES) { "Message size limit exceeded" }
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val envelope = readEnvelope(stream)
            require(stream.available() == 0) { "Unexpected trailing bytes" }
            envelope
        }
    }

    private fun writeUuid(out: DataOutputStream, id: UUID) {
        out.writeLong(id.mostSignificantBits)
        out.writeLong(id.leastSignificantBits)
    }

    private fun readUuid(input: DataInputStream) = UUID(input.readLong(), input.readLong())

    // Length-prefixed byte array
    private fun writeBytes(out: DataOutputStream, bytes: ByteArray, maxSize: Int) {
        // Enforcing the reader's limit on write makes encoding fail instead of producing a message
        // that decoding rejects.
        require(bytes.size <= maxSize)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readBytes(input: DataInputStream, maxSize: Int): ByteArray {
        val size = input.readInt()
        // A negative length, or one beyond the remaining bytes, is refused before any array is
        // allocated.
        require(size in 0..maxSize && size <= input.available()) { "Invalid byte array length" }
        return ByteArray(size).also { input.readFully(it) }
    }

    private fun writeChallenge(challenge: ControlChallenge, stream: DataOutputStream) {
        stream.writeInt(PROTOCOL_VERSION)
        writeUuid(stream, challenge.id)
        writeBytes(stream, challenge.nonce, 32)
        writeBytes(stream, challenge.serverPublicKey, 128)
        stream.writeInt(challenge.maxElements)
        stream.writeLong(challenge.maxScanBytes)
        // One bit per category, indexed by ordinal
        stream.writeInt(challenge.scannedCategories.fold(0) { mask, category -> mask or (1 shl category.ordinal) })
    }

    private fun readChallenge(stream: DataInputStream): ControlChallenge {
        require(stream.readInt() == PROTOCOL_VERSION) { "Unsupported Integrity protocol" }
        val id = readUuid(stream)
        val nonce = readBytes(stream, 32)
        val serverPublicKey = readBytes(stream, 128)
        val maxElements = stream.readInt()
        val maxScanBytes = stream.readLong()
        val categoryMask = stream.readInt()
        // Any bit above the last category ordinal fails here, and so does a negative mask.
        require(categoryMask in 0 until (1 shl Category.entries.size)) { "Invalid category selection" }
        val challenge = ControlChallenge(
            id,
            nonce,
            serverPublicKey,
            maxElements,
            maxScanBytes,
            Category.entries.filter { categoryMask and (1 shl it.ordinal) != 0 }.toSet(),
        )
        // readBytes accepts up to 32 nonce bytes, while this check requires exactly 32. The scan
        // limit is capped at 2^40.
        require(
            challenge.nonce.size == 32 &&
                challenge.maxElements in 1..10000 &&
                challenge.maxScanBytes in 1L..1_099_511_627_776L
        ) {
            "Invalid control challenge"
        }
        return challenge
    }

    private fun writeChunk(chunk: UploadChunk, stream: DataOutputStream) {
        // This is the same check readChunk applies, so every encoded chunk can be decoded.
        require(chunk.count in 1..MAX_CHUNK_COUNT && chunk.index in 0 until chunk.count && chunk.data.isNotEmpty()) {
            "Invalid upload chunk"
        }
        writeUuid(stream, chunk.id)
        stream.writeInt(chunk.index)
        stream.writeInt(chunk.count)
        writeBytes(stream, chunk.data, CHUNK_SIZE)
    }

    private fun readChunk(stream: DataInputStream): UploadChunk {
        // Arguments evaluate left to right, which matches the wire order of id, index, count and
        // data.
        val chunk = UploadChunk(readUuid(stream), stream.readInt(), stream.readInt(), readBytes(stream, CHUNK_SIZE))
        require(chunk.count in 1..MAX_CHUNK_COUNT && chunk.index in 0 until chunk.count && chunk.data.isNotEmpty()) {
            "Invalid upload chunk"
        }
        return chunk
    }

    private fun writeEnvelope(
        id: UUID,
        key: ByteArray,
        iv: ByteArray,
        ciphertext: ByteArray,
        stream: DataOutputStream,
    ) {
        stream.writeInt(PROTOCOL_VERSION)
        writeUuid(stream, id)
        writeBytes(stream, key, 128)
        // The IV's exact length of 12 is enforced only when reading.
        writeBytes(stream, iv, 12)
        writeBytes(stream, ciphertext, MAX_PAYLOAD_BYTES + 16)
    }

    private fun readEnvelope(stream: DataInputStream): Envelope {
        require(stream.readInt() == PROTOCOL_VERSION) { "Unsupported Integrity protocol" }
        // The named arguments still evaluate in the order written, which is the wire order.
        val envelope = Envelope(
            id = readUuid(stream),
            key = readBytes(stream, 128),
            iv = readBytes(stream, 12),
            ciphertext = readBytes(stream, MAX_PAYLOAD_BYTES + 16),
        )
        // A ciphertext shorter than 16 bytes fails here even though readBytes accepted it.
        require(envelope.iv.size == 12 && envelope.ciphertext.size >= 16) {
            "Invalid encrypted response"
        }
        return envelope
    }
}
