// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify.core

import fr.elrerex.storify.StoreFormat
import fr.elrerex.storify.validation.Validator
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer

object StoreFactory {
    /** Opens [filePath], creating it from the no-arg constructor of [type] when it is absent. */
    fun <T : Any> openFromConstructor(
        type: KClass<T>,
        serializer: KSerializer<T>,
        filePath: String,
        format: StoreFormat,
        options: StoreConfig,
        validator: Validator<T>,
    ): BaseStore<T> = open(serializer, filePath, format, options, validator) {
        type.java.getDeclaredConstructor().newInstance()
    }

    /** Opens [filePath], creating it from the classpath resource [resourcePath] when it is absent. */
    fun <T : Any> openFromResource(
        type: KClass<T>,
        serializer: KSerializer<T>,
        filePath: String,
        resourcePath: String,
        format: StoreFormat,
        options: StoreConfig,
        validator: Validator<T>,
    ): BaseStore<T> = open(serializer, filePath, format, options, validator) {
        val stream = type.java.classLoader.getResourceAsStream(resourcePath.removePrefix("/"))
            ?: throw IllegalArgumentException("Resource not found: $resourcePath")
        format.decode(serializer, stream.use { it.readBytes().decodeToString() })
    }

    private fun <T> open(
        serializer: KSerializer<T>,
        filePath: String,
        format: StoreFormat,
        options: StoreConfig,
        validator: Validator<T>,
        defaults: () -> T,
    ): BaseStore<T> {
        val path = Path.of(filePath)
        if (!Files.exists(path)) {
            require(options.autoCreate) { "Missing file: $path" }
            BaseStore.write(path, format.encode(serializer, defaults()), options.safeWrite)
        }
        return BaseStore(path, serializer, format, options, validator)
    }
}
