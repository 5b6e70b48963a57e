/*
 * Carries a challenge's id, nonce, server key and element and byte limits, covering every Category
 * unless narrowed.
 */
package fr.elrerex.integrity.model

import java.util.UUID

data class ControlChallenge(
    val id: UUID,
    val nonce: ByteArray,
    val serverPublicKey: ByteArray,
    val maxElements: Int,
    val maxScanBytes: Long,
    val scannedCategories: Set<Category> = Category.entries.toSet()
)
