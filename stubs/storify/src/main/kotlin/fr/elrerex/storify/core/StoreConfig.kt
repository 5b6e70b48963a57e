// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify.core

/** [backupDirectory] is kept for the callers but not used by this stand-in. */
data class StoreConfig(
    val autoCreate: Boolean,
    val safeWrite: Boolean,
    val resetToDefaultsOnCreate: Boolean,
    val readOnly: Boolean,
    val requireExistingFileForWrite: Boolean,
    val backupDirectory: String,
)
