/*
 * Sets up an encrypted report exchange. createChallenge makes a fresh X25519 server key pair, a
 * random id and a nonce, and keeps the private half in the returned ChallengeSession.
 * encryptReport runs with only the public challenge: it makes its own one-time X25519 key pair,
 * derives an AES-GCM key from the shared secret, and packs the client public key, IV and
 * ciphertext into an envelope. ChallengeSession.decryptResponse repeats the same derivation from
 * the server private key and needs the very same challenge, because its encoding feeds both the
 * key and the authenticated data.
 */
package fr.elrerex.integrity.codec

import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.model.Category
import fr.elrerex.integrity.model.ControlChallenge
import fr.elrerex.integrity.model.InventoryReport
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KDF
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.HKDFParameterSpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Chiffrement X25519 + HKDF + AES-GCM du rapport vers la clé éphémère du serveur. */
object ChallengeCipher {
    /**
     * One shared generator supplies both the challenge nonces and the GCM IVs.
     */
    private val random = SecureRandom()

    fun createChallenge(
        maxElements: Int = 10_000,
        maxBytes: Long = 64L * 1024L * 1024L * 1024L,
        categories: Set<Category> = Category.entries.toSet(),
    ): ChallengeSession {
        val serverKeys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        return ChallengeSession(
            challenge = ControlChallenge(
                id = UUID.randomUUID(),
                nonce = ByteArray(32).also(random::nextBytes),
                serverPublicKey = serverKeys.public.encoded,
                maxElements = maxElements,
                maxScanBytes = maxBytes,
                scannedCategories = categories,
            ),
            keyPair = serverKeys,
        )
    }

    fun encryptReport(challenge: ControlChallenge, report: InventoryReport): ByteArray {
        // The round-trip result is discarded and only sends the challenge through the codec, so
        // anything the codec rejects fails here before any key or ciphertext is made.
        ProtocolCodec.decodeChallenge(ProtocolCodec.encodeChallenge(challenge))
        val clientKeys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val plaintext = IntegrityStores.json.encodeToString(report).toByteArray()
        require(plaintext.size <= ProtocolCodec.MAX_PAYLOAD_BYTES) { "Inventory report is too large" }
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // GCMParameterSpec(128, iv) sets a 16-byte authentication tag, which is appended to the
        // ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(clientKeys.private, challenge.serverPublicKey, challenge), GCMParameterSpec(128, iv))
        // The AAD binds the ciphertext to this exact challenge and client key, so swapping either
        // one makes decryption fail its tag check.
        cipher.updateAAD(buildAdditionalData(challenge, clientKeys.public.encoded))
        val ciphertext = cipher.doFinal(plaintext)
        plaintext.fill(0)
        return ProtocolCodec.encodeEnvelope(
            id = challenge.id,
            key = clientKeys.public.encoded,
            iv = iv,
            ciphertext = ciphertext,
        )
    }

    private fun deriveKey(privateKey: PrivateKey, publicKeyBytes: ByteArray, challenge: ControlChallenge): SecretKey {
        val publicKey = KeyFactory.getInstance("X25519")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val secret = KeyAgreement.getInstance("X25519").run {
            init(privateKey)
            doPhase(publicKey, true)
            generateSecret()
        }
        return try {
            // HKDF-SHA256 extracts with the challenge nonce as salt and expands with the encoded
            // challenge as info into 32 bytes, which gives an AES-256 key.
            val hkdf = HKDFParameterSpec.ofExtract()
                .addIKM(secret)
                .addSalt(challenge.nonce)
                .thenExpand(ProtocolCodec.encodeChallenge(challenge), 32)
            KDF.getInstance("HKDF-SHA256").deriveKey("AES", hkdf)
        } finally {
            // The raw shared secret is wiped whether or not derivation succeeds.
            secret.fill(0)
        }
    }

    private fun buildAdditionalData(challenge: ControlChallenge, clientPublicKey: ByteArray): ByteArray {
        return ProtocolCodec.encodeChallenge(challenge) + clientPublicKey
    }

    class ChallengeSession(
        val challenge: ControlChallenge,
        private val keyPair: KeyPair,
    ) {
        fun decryptResponse(bytes: ByteArray): InventoryReport {
            val envelope = ProtocolCodec.decodeEnvelope(bytes)
            // Rejects an envelope meant for another challenge before any key derivation.
            require(envelope.id == challenge.id) { "Response belongs to another control" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(keyPair.private, envelope.key, challenge), GCMParameterSpec(128, envelope.iv))
            cipher.updateAAD(buildAdditionalData(challenge, envelope.key))
            // doFinal throws if the tag does not match, so an altered ciphertext, IV, client key
            // or challenge never reaches JSON decoding.
            val plaintext = cipher.doFinal(envelope.ciphertext)
            return try {
                IntegrityStores.json.decodeFromString<InventoryReport>(plaintext.decodeToString())
            } finally {
                plaintext.fill(0)
            }
        }
    }
}
