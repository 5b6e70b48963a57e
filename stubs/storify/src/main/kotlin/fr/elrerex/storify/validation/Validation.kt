// A small working stand-in for the storify library, written from its callers.
package fr.elrerex.storify.validation

interface Validator<T> {
    fun validate(data: T, context: ValidationContext)
}

/** Collects every failed check so they can be reported together. */
class ValidationContext {
    private val failures = mutableListOf<String>()

    internal val problems: List<String> get() = failures

    fun check(condition: Boolean, field: String, message: String, value: Any? = null) {
        if (!condition) {
            failures += if (value == null) "$field: $message" else "$field: $message (value: \"$value\")"
        }
    }
}
