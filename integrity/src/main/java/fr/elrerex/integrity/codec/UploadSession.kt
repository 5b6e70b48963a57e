/*
 * Reassembles one upload for a session id from chunks that must arrive strictly in index order,
 * returning the joined bytes once the declared count is reached. State moves from receiving to
 * all-received, then to closed through complete, while close can end it at any point and drops
 * buffered bytes. Every check compares the caller's time with the start time and timeout.
 */
package fr.elrerex.integrity.codec

import fr.elrerex.integrity.model.UploadChunk
import java.io.ByteArrayOutputStream
import java.util.UUID

class UploadSession(
    val sessionId: UUID,
    private val startTime: Long,
    private val timeoutNanos: Long,
) {
    private var expectedCount: Int? = null
    private var nextIndex = 0
    private var closed = false
    private var allReceived = false
    private val buffer = ByteArrayOutputStream()

    fun isExpired(now: Long): Boolean = now - startTime >= timeoutNanos

    // Appends the next chunk in order; returns the full message once the last chunk arrives
    fun accept(chunk: UploadChunk, now: Long): ByteArray? {
        require(!closed && !allReceived && !isExpired(now)) { "Control is closed, verifying or expired" }
        require(chunk.id == sessionId && chunk.index == nextIndex && chunk.count in 1..ProtocolCodec.MAX_CHUNK_COUNT && chunk.index < chunk.count) {
            "Stale, duplicate or reordered response"
        }
        require(chunk.data.isNotEmpty() && chunk.data.size <= ProtocolCodec.CHUNK_SIZE) { "Invalid upload chunk size" }
        // The first accepted chunk fixes expectedCount, so every later chunk must declare the same
        // count.
        require(expectedCount == null || expectedCount == chunk.count) { "Upload chunk count changed" }
        require(buffer.size().toLong() + chunk.data.size <= ProtocolCodec.MAX_RESPONSE_BYTES) { "Encrypted response is too large" }
        expectedCount = chunk.count
        buffer.write(chunk.data)
        nextIndex += 1
        // With count 3, indices 0 and 1 return null and index 2 returns the joined bytes.
        if (nextIndex != expectedCount) return null
        allReceived = true
        return buffer.toByteArray().also { buffer.reset() }
    }

    fun complete(now: Long) {
        require(!closed && allReceived && !isExpired(now)) { "Control cannot complete" }
        closed = true
    }

    fun close() {
        closed = true
        buffer.reset()
    }
}
