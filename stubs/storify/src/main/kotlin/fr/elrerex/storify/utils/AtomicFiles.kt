// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify.utils

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

object AtomicFiles {
    /** Lets [writer] fill a temporary file beside [target], then moves it over [target] atomically. */
    fun write(target: Path, writer: (Path) -> Unit) {
        val folder = target.toAbsolutePath().parent
        val temp = Files.createTempFile(folder, "${target.fileName}.", ".tmp")
        try {
            writer(temp)
            Files.move(temp, target, ATOMIC_MOVE, REPLACE_EXISTING)
        } catch (failure: Throwable) {
            Files.deleteIfExists(temp)
            throw failure
        }
    }
}
