// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Turns a stored value into file text and back. */
interface StoreFormat {
    fun <T> encode(serializer: KSerializer<T>, value: T): String

    fun <T> decode(serializer: KSerializer<T>, text: String): T
}

open class JsonFormat(private val json: Json) : StoreFormat {
    override fun <T> encode(serializer: KSerializer<T>, value: T): String =
        json.encodeToString(serializer, value) + "\n"

    override fun <T> decode(serializer: KSerializer<T>, text: String): T =
        json.decodeFromString(serializer, text)
}

/** Reads JSON with comments and trailing commas; writes plain pretty JSON. */
@OptIn(ExperimentalSerializationApi::class)
class Json5Format : JsonFormat(
    Json {
        allowComments = true
        allowTrailingComma = true
        ignoreUnknownKeys = false
        prettyPrint = true
        encodeDefaults = true
    },
)
