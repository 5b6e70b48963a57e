/*
 * Requires the pack identity's id, version and minecraftVersion each to be nonblank, at most 128
 * characters long and free of control characters. Each field is checked and reported separately,
 * with its offending value passed along.
 */
package fr.elrerex.integrity.config

import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.storify.validation.ValidationContext
import fr.elrerex.storify.validation.Validator

object PackIdentityValidator : Validator<PackIdentity> {
    override fun validate(data: PackIdentity, context: ValidationContext) {
        listOf(
            "id" to data.id,
            "version" to data.version,
            "minecraftVersion" to data.minecraftVersion,
        ).forEach { (field, value) ->
            val valid = value.isNotBlank() && value.length <= 128 && value.none { it.isISOControl() }
            context.check(
                valid,
                field,
                "must be a nonblank identifier of at most 128 characters",
                value,
            )
        }
    }
}
