/*
 * Holds one piece of an upload, with its UUID, index and count.
 */
package fr.elrerex.integrity.model

import java.util.UUID

data class UploadChunk(val id: UUID, val index: Int, val count: Int, val data: ByteArray)
