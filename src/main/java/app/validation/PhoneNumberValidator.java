/*
 * Validates a phone number of 10 to 18 digits with an optional leading '+'. Typing is limited to
 * digits and '+', at most 19 characters.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class PhoneNumberValidator implements FieldValidator {

    @Override
    public InputFilter[] getInputFilters() {
        // 19 is one '+' plus the 18-digit maximum. The filter accepts '+' in any position, so only
        // the regex below keeps it at the front.
        return new InputFilter[]{CharacterFilters.createCharacterFilter("0123456789+", true), new InputFilter.LengthFilter(19)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        if (value.getValue() != null && value.getValue() instanceof String) {
            String phoneNumber = (String) value.getValue();
            // "+34600123456", with eleven digits, passes; "600123456", with nine, fails.
            if (!phoneNumber.matches("^([+]?\\d{10,18})$"))
                error = new ValidationError(descriptor, R.string.invalid_phone);
        } else {
            error = new ValidationError(descriptor, R.string.invalid_phone);
        }

        return error;
    }
}
