/*
 * Validates a postal code held as a number. validate turns the value into text, hands it to
 * StringUtils.padString with width 5 and fill '0', and matches the result against the accepted
 * ranges. Any exception along the way leaves the code null, which is reported as
 * invalid_postal_code.
 */
package app.validation;

import android.text.InputFilter;

import app.util.StringUtils;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class PostalCodeValidator implements FieldValidator {

    public PostalCodeValidator() {
    }

    @Override
    public InputFilter[] getInputFilters() {
        // Only digits can be typed, five at most.
        return new InputFilter[]{CharacterFilters.createCharacterFilter("0123456789", true), new InputFilter.LengthFilter(5)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        String postalCode = null;

        try {
            Value value = descriptor.getValue();

            // A number is floored, e.g. 28001.7 gives "28001". Any other type is cast to Integer.
            // A failing cast is logged and leaves postalCode null, which is then reported as
            // invalid.
            if (value.getValue() instanceof Number) {
                // The int cast clamps values beyond int range, e.g. 1e10 gives "2147483647", which
                // then fails the regex; a negative value keeps its '-' and fails too.
                postalCode = Integer.toString((int)Math.floor(((Number)value.getValue()).doubleValue()));
            } else {
                postalCode = Integer.toString((Integer) value.getValue());
            }

            postalCode = StringUtils.padString(postalCode, 5, '0');
        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }

        if (postalCode != null) {
            // The whole string must fall in 01000–09999, 10000–49999 or 50000–52999. "28001"
            // passes, while "53000" and "00123" fail.
            if (!postalCode.matches("^(0[1-9][0-9]{3})|([1-4][0-9]{4})|(5[0-2][0-9]{3})$")) {
                error = new ValidationError(descriptor, R.string.invalid_postal_code);
            }
        } else {
            error = new ValidationError(descriptor, R.string.invalid_postal_code);
        }

        return error;
    }
}
