/*
 * Validates a nine-digit mobile number: typing is limited to digits and nine characters, and
 * validate matches the stored string against a pattern.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class MobilePhoneValidator implements FieldValidator {

    @Override
    public InputFilter[] getInputFilters() {
        // Upper-casing has no effect on digits; it only makes the filter return a replacement for
        // each insert.
        return new InputFilter[]{CharacterFilters.createCharacterFilter("0123456789", true), new InputFilter.LengthFilter(9)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        // A null or non-String value gives invalid_phone, so the field cannot be left empty.
        if (value.getValue() != null && value.getValue() instanceof String) {
            String mobilePhone = (String) value.getValue();
            // Whole-string match: a first character from the class [6|7|8|9], then eight digits.
            // "612345678" passes and "512345678" fails.
            if (!mobilePhone.matches("^[6|7|8|9][0-9]{8}$"))
                error = new ValidationError(descriptor, R.string.invalid_phone);
        } else {
            error = new ValidationError(descriptor, R.string.invalid_phone);
        }

        return error;
    }
}
