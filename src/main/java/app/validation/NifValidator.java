/*
 * Validates an id of eight digits followed by one letter. The regex checks that shape,
 * IdentityValidator.isValidDni then checks the value, and a wrong shape, a failed check or a null
 * or non-String value each give invalid_dni.
 */
package app.validation;

import android.text.InputFilter;

import app.util.IdentityValidator;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class NifValidator implements FieldValidator {

    @Override
    public InputFilter[] getInputFilters() {
        // Letters are upper-cased while typing, and the nine-character cap equals the eight digits
        // plus one letter.
        return new InputFilter[]{CharacterFilters.createCharacterFilter("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", true), new InputFilter.LengthFilter(9)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        if (value.getValue() != null && value.getValue() instanceof String) {
            String id = (String) value.getValue();

            // "12345678Z" fits this shape; "1234567Z", with only seven digits, does not and never
            // reaches isValidDni.
            if (id.matches("^[0-9]{8}[a-zA-Z]$")) {
                if (!IdentityValidator.isValidDni(id))
                    error = new ValidationError(descriptor, R.string.invalid_dni);
            } else {
                error = new ValidationError(descriptor, R.string.invalid_dni);
            }
        } else {
            error = new ValidationError(descriptor, R.string.invalid_dni);
        }

        return error;
    }
}
