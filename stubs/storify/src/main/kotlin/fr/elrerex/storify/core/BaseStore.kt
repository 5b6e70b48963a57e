// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify.core

import fr.elrerex.storify.StoreFormat
import fr.elrerex.storify.utils.AtomicFiles
import fr.elrerex.storify.validation.ValidationContext
import fr.elrerex.storify.validation.Validator
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.KMutableProperty1
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

/** One file on disk and its validated contents in memory. */
class BaseStore<T> internal constructor(
    private val path: Path,
    private val serializer: KSerializer<T>,
    private val format: StoreFormat,
    private val options: StoreConfig,
    private val validator: Validator<T>,
) : AutoCloseable {
    private var closed = false

    var data: T = read()
        private set

    fun <V> setValue(property: KMutableProperty1<T, V>, value: V) {
        property.set(data, value)
    }

    fun saveImmediate() {
        check(!closed) { "Store for $path is closed" }
        check(!options.readOnly) { "Store for $path is read-only" }
        check(!options.requireExistingFileForWrite || Files.isRegularFile(path)) { "$path no longer exists" }
        write(path, format.encode(serializer, data), options.safeWrite)
    }

    /** Replaces [data] with the file's contents; on failure the old data stays. */
    fun reloadFromFile() {
        check(!closed) { "Store for $path is closed" }
        data = read()
    }

    override fun close() {
        closed = true
    }

    private fun read(): T {
        val value = try {
            format.decode(serializer, Files.readString(path))
        } catch (exception: SerializationException) {
            throw IllegalArgumentException("Cannot read $path: ${exception.message}", exception)
        }
        val context = ValidationContext()
        validator.validate(value, context)
        require(context.problems.isEmpty()) {
            "Invalid $path:\n" + context.problems.joinToString("\n") { "- $it" }
        }
        return value
    }

    internal companion object {
        fun write(path: Path, text: String, safe: Boolean) {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            if (safe) AtomicFiles.write(path) { Files.writeString(it, text) } else Files.writeString(path, text)
        }
    }
}
