/*
 * Validates an id made of X or Y, seven digits and a letter, each dash optional. The regex screens
 * the shape and IdentityValidator.isValidNie checks the content; a wrong shape, a failed check or
 * a null or non-String value each give invalid_nie.
 */
package app.validation;

import android.text.InputFilter;

import app.util.IdentityValidator;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class NieValidator implements FieldValidator {

    @Override
    public InputFilter[] getInputFilters() {
        // Eleven leaves room for both dashes, since "X-1234567-L" is 1+1+7+1+1 characters; '-' is
        // in the allowed set for that reason.
        return new InputFilter[]{CharacterFilters.createCharacterFilter("ABCDEFGHIJKLMNOPQRSTUVWXYZ-0123456789", true), new InputFilter.LengthFilter(11)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        if (value.getValue() != null && value.getValue() instanceof String) {
            String nie = (String) value.getValue();

            // The dashes are optional, so "X1234567L" and "X-1234567-L" both pass this step.
            if (nie.matches("^[xXyY]-?[0-9]{7}-?[a-zA-Z]$")) {
                // isValidNie receives the string as typed, with any dashes still in it.
                if (!IdentityValidator.isValidNie(nie))
                    error = new ValidationError(descriptor, R.string.invalid_nie);
            } else {
                error = new ValidationError(descriptor, R.string.invalid_nie);
            }
        } else {
            error = new ValidationError(descriptor, R.string.invalid_nie);
        }

        return error;
    }
}
