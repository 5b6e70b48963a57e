package fr.elrerex.integrity.codec

import fr.elrerex.integrity.entry
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.UploadChunk
import fr.elrerex.integrity.report
import java.util.UUID
import javax.crypto.AEADBadTagException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/**
 * Carries a report through the whole wire path: encoding and decoding the challenge, encrypting
 * the report for that challenge, splitting it into encoded chunks and reassembling them in an
 * UploadSession, then decrypting with session. The other tests check that tampered, foreign and
 * malformed bytes are refused and that an upload accepts chunks once, in order and before its
 * deadline.
 */
class CodecTest {
    /**
     * The decoded challenge shows these arguments as the element limit, the scan byte limit and
     * the scanned categories.
     */
    private val session = ChallengeCipher.createChallenge(100, 1000, setOf(Category.MODS))

    private fun refusal(block: () -> Unit) = assertFailsWith<IllegalArgumentException>(block = block).message

    @Test
    fun `a report crosses as an encrypted upload in chunks`() {
        val challenge = ProtocolCodec.decodeChallenge(ProtocolCodec.encodeChallenge(session.challenge))
        assertEquals(listOf(session.challenge.id, 100, 1000L, setOf(Category.MODS)), listOf(challenge.id, challenge.maxElements, challenge.maxScanBytes, challenge.scannedCategories))
        // 400 entries make the encrypted report large enough to need several chunks.
        val sent = report(*(1..400).map { entry("mods/mod-$it.jar") }.toTypedArray())
        val chunks = ProtocolCodec.splitIntoChunks(challenge.id, ChallengeCipher.encryptReport(challenge, sent))
            .map { ProtocolCodec.decodeChunk(ProtocolCodec.encodeChunk(it)) }
        val upload = UploadSession(challenge.id, 0, 1000)
        // accept returns null for every chunk but the last, which returns the reassembled bytes.
        val received = chunks.map { upload.accept(it, 1) }
        assertEquals(chunks.size - 1, received.count { it == null })
        assertEquals(sent, session.decryptResponse(received.last()!!))
        upload.complete(2)
    }

    @Test
    fun `tampered, foreign and malformed messages are refused`() {
        val bytes = ChallengeCipher.encryptReport(session.challenge, report())
        // Changing the last byte fails authentication in the cipher itself, so this refusal is
        // AEADBadTagException and not IllegalArgumentException.
        assertFailsWith<AEADBadTagException> { session.decryptResponse(bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }) }
        // A fresh challenge cannot take a response made for another control.
        assertEquals("Response belongs to another control", refusal { ChallengeCipher.createChallenge().decryptResponse(bytes) })
        assertEquals("Unexpected trailing bytes", refusal { session.decryptResponse(bytes + 0.toByte()) })
        assertEquals("Invalid byte array length", refusal { session.decryptResponse(bytes.copyOf().also { it[20] = 0x7f }) })
        val challenge = ProtocolCodec.encodeChallenge(session.challenge)
        // The test expects a changed last byte of the challenge to give a category refusal, and a
        // changed byte 3 a protocol refusal.
        assertEquals("Invalid category selection", refusal { ProtocolCodec.decodeChallenge(challenge.copyOf().also { it[it.size - 1] = 8 }) })
        assertEquals("Unsupported Integrity protocol", refusal { ProtocolCodec.decodeChallenge(challenge.copyOf().also { it[3] = 1 }) })
        assertEquals("Invalid upload chunk", refusal { ProtocolCodec.decodeChunk(ProtocolCodec.encodeChunk(UploadChunk(UUID.randomUUID(), 0, 1, byteArrayOf(1))).also { it[19] = 2 }) })
    }

    @Test
    fun `an upload takes each chunk once, in order, before expiry`() {
        val id = UUID.randomUUID()
        fun chunk(index: Int, count: Int = 2) = UploadChunk(id, index, count, byteArrayOf(1))
        // A new upload takes only index 0 first.
        assertEquals("Stale, duplicate or reordered response", refusal { UploadSession(id, 0, 10).accept(chunk(1), 0) })
        val upload = UploadSession(id, 0, 10)
        assertNull(upload.accept(chunk(0), 1))
        assertEquals("Stale, duplicate or reordered response", refusal { upload.accept(chunk(0), 1) })
        // The chunk count is set by the first chunk, so a later chunk announcing 3 is refused.
        assertEquals("Upload chunk count changed", refusal { upload.accept(chunk(1, 3), 1) })
        // Time 10 equals the deadline and is refused, while 9 is accepted, so the deadline is
        // exclusive. Earlier refusals left the upload able to take chunk 1.
        assertEquals("Control is closed, verifying or expired", refusal { upload.accept(chunk(1), 10) })
        assertContentEquals(byteArrayOf(1, 1), upload.accept(chunk(1), 9))
        // Completing at the deadline is refused as well.
        assertEquals("Control cannot complete", refusal { upload.complete(10) })
    }
}
