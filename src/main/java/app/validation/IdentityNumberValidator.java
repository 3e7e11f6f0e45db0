/*
 * Validates an identity number that may take one of several shapes. A regex screens the form,
 * IdentityValidator.isValidId then checks the value, and a null or non-String value, a wrong shape
 * or a failed check each give invalid_id. Typing is upper-cased and limited to capitals and
 * digits, at most nine characters, which is the length of every accepted shape.
 */
package app.validation;

import android.text.InputFilter;

import app.util.IdentityValidator;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class IdentityNumberValidator implements FieldValidator {

    public IdentityNumberValidator() {
    }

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

            // String.matches needs the whole string to fit one alternative: eight digits and a
            // letter; X or Y, seven digits and a letter; or a letter followed by either eight
            // digits or seven digits and a letter. "12345678Z" fits the first.
            if (id.matches("^([0-9]{8}[a-zA-Z])|([xXyY][0-9]{7}[a-zA-Z])|([a-zA-Z]([0-9]{8}|[0-9]{7}[a-zA-Z]))$")) {
                // Only a string that already has an accepted shape reaches isValidId.
                if (!IdentityValidator.isValidId(id))
                    error = new ValidationError(descriptor, R.string.invalid_id);
            } else {
                error = new ValidationError(descriptor, R.string.invalid_id);
            }
        } else {
            error = new ValidationError(descriptor, R.string.invalid_id);
        }

        return error;
    }
}
