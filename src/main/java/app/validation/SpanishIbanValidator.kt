/*
 * Checks a form field as a Spanish IBAN. The input filters limit typing to the letters E and S and
 * digits, up to 24 characters. validate first checks for "ES" plus 22 digits, then passes the
 * string to IdentityValidator.isValidIban. Every failure, including a null or non-String value,
 * gives the same invalidIban error, and a pass returns null.
 */
package app.validation

import android.text.InputFilter
import com.draribex.qmbform.descriptor.RowDescriptor
import com.draribex.qmbform.descriptor.ValidationError
import com.welrotix.form.R
import app.util.IdentityValidator
import com.draribex.qmbform.validation.FieldValidator
import java.util.regex.Pattern

class SpanishIbanValidator : FieldValidator {
    private val pattern = "^[E][S]\\d{22}$"
    private val allowedChars = "ES0123456789"
    /**
     * 24 is the two-letter country code plus the 22 digits the pattern requires.
     */
    private val maxLength = 24

    override val filters: Array<InputFilter>
        get() {
            val allowedLetters = CharacterFilters.createCharacterFilter(allowedChars, true)
            val maxLengthFilter = InputFilter.LengthFilter(maxLength)
            return arrayOf(maxLengthFilter, allowedLetters)
        }

    override fun validate(descriptor: RowDescriptor<*>): ValidationError? {

        var err: ValidationError?
        val v = descriptor.value()
        if (v.getValue() != null && v.getValue() is String) {
            val vs = v.getValue() as String
            // first check if matches pattern
            err = if (!Pattern.matches(pattern, vs)) ValidationError(descriptor, R.string.invalidIban) else
                if (!IdentityValidator.isValidIban(vs)) ValidationError(descriptor, R.string.invalidIban) else
                    null
        } else {
            err = ValidationError(descriptor, R.string.invalidIban)
        }
        return err
    }
}
