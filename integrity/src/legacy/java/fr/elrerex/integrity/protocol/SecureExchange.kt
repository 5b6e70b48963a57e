/*
 * Encrypts a client's InventoryReport so that only the holder of the matching challenge can read
 * it. server() creates an X25519 key pair and a challenge that carries its public key. seal
 * creates a new client key pair, derives an AES key and encrypts the JSON report with AES-GCM.
 * ServerSide.open repeats the same derivation using the server private key and the client key
 * taken from the response.
 */
package fr.elrerex.integrity.protocol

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

object SecureExchange {
    private val secureRandom = SecureRandom()

    fun server(
        limit: Int = 10000,
        maxBytes: Long = 68719476736L,
        categories: Set<Category> = Category.entries.toSet(),
    ): ServerSide {
        val keys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // This random nonce also serves as the HKDF salt, which ties the key to this challenge.
        val nonce = ByteArray(32).also(secureRandom::nextBytes)
        return ServerSide(
            ControlChallenge(UUID.randomUUID(), nonce, keys.public.encoded, limit, maxBytes, categories),
            keys,
        )
    }

    fun seal(challenge: ControlChallenge, report: InventoryReport): ByteArray {
        // Round-trip the challenge through the wire format to validate it before use.
        IntegrityProtocol.decodeChallenge(IntegrityProtocol.encode(challenge))
        val clientKeys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val plaintext = IntegrityStores.json.encodeToString(report).encodeToByteArray()
        // The size check happens before encryption, so an oversized report throws instead of being
        // sent.
        require(plaintext.size <= 4194304) { "Inventory report is too large" }
        val nonce = ByteArray(12).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(clientKeys.private, challenge.serverPublicKey, challenge), GCMParameterSpec(128, nonce))
        // The authenticated data binds the encoded challenge and the client public key, so
        // altering either in transit fails the tag check in open.
        cipher.updateAAD(aad(challenge, clientKeys.public.encoded))
        val ciphertext = cipher.doFinal(plaintext)
        plaintext.fill(0)
        return IntegrityProtocol.packResponse(challenge.id, clientKeys.public.encoded, nonce, ciphertext)
    }

    /**
     * Computes the X25519 shared secret, then runs HKDF-SHA256. The extract step uses the
     * challenge nonce as salt, and the expand step uses the encoded challenge as info to produce
     * 32 bytes. Both sides get the same AES key only for the same challenge and key pair.
     */
    private fun deriveKey(privateKey: PrivateKey, publicBytes: ByteArray, challenge: ControlChallenge): SecretKey {
        val publicKey = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(publicBytes))
        val agreement = KeyAgreement.getInstance("X25519")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        val secret = agreement.generateSecret()
        try {
            val parameters = HKDFParameterSpec.ofExtract().addIKM(secret).addSalt(challenge.nonce)
                .thenExpand(IntegrityProtocol.encode(challenge), 32)
            return KDF.getInstance("HKDF-SHA256").deriveKey("AES", parameters)
        } finally {
            // The raw shared secret is wiped whether derivation succeeds or throws.
            secret.fill(0)
        }
    }

    private fun aad(challenge: ControlChallenge, publicKey: ByteArray): ByteArray =
        IntegrityProtocol.encode(challenge) + publicKey

    class ServerSide(
        val challenge: ControlChallenge,
        private val keyPair: KeyPair,
    ) {
        fun open(data: ByteArray): InventoryReport {
            val response = IntegrityProtocol.splitResponse(data)
            // A response for another challenge is rejected before any key agreement runs.
            require(response.id == challenge.id) { "Response belongs to another control" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(keyPair.private, response.publicKey, challenge), GCMParameterSpec(128, response.nonce))
            cipher.updateAAD(aad(challenge, response.publicKey))
            // doFinal throws AEADBadTagException if the ciphertext, nonce, client key or challenge
            // differ from what was sealed.
            val plaintext = cipher.doFinal(response.ciphertext)
            return try {
                IntegrityStores.json.decodeFromString<InventoryReport>(plaintext.decodeToString())
            } finally {
                // The decrypted bytes are cleared even when JSON decoding throws.
                plaintext.fill(0)
            }
        }
    }
}
