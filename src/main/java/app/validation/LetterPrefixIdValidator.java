/*
 * Validates an id that starts with a letter. A regex checks the shape and
 * IdentityValidator.isValidCif checks the content, and a failure of either, or a null or
 * non-String value, is reported as invalid_cif. Typing is upper-cased and limited to capitals and
 * digits, nine characters at most.
 */
package app.validation;

import android.text.InputFilter;

import app.util.IdentityValidator;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class LetterPrefixIdValidator implements FieldValidator {

    @Override
    public InputFilter[] getInputFilters() {
        return new InputFilter[]{CharacterFilters.createCharacterFilter("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", true), new InputFilter.LengthFilter(9)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        if (value.getValue() != null && value.getValue() instanceof String) {
            String id = (String) value.getValue();

            // Exactly nine characters: a letter, then eight digits or seven digits and a letter,
            // e.g. "B1234567C". Only strings of this shape reach isValidCif.
            if (id.matches("^[a-zA-Z]([0-9]{8}|[0-9]{7}[a-zA-Z])$")) {
                if (!IdentityValidator.isValidCif(id))
                    error = new ValidationError(descriptor, R.string.invalid_cif);
            } else {
                error = new ValidationError(descriptor, R.string.invalid_cif);
            }
        } else {
            error = new ValidationError(descriptor, R.string.invalid_cif);
        }

        return error;
    }
}
