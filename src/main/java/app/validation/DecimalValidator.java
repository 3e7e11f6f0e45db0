/*
 * Validator for a decimal field. Typing is limited to digits, signs, comma and dot, with an
 * optional length cap, and validate only demands that a value is present.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class DecimalValidator implements FieldValidator {

    private int maxLength;

    public DecimalValidator(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public InputFilter[] getInputFilters() {
        // Upper-casing leaves these characters as they are, but it makes the filter return a
        // replacement for every non-empty insert.
        InputFilter charFilter = CharacterFilters.createCharacterFilter("+-0123456789,.", true);

        // A maxLength of zero or less adds no length limit.
        if (this.maxLength > 0) {
            return new InputFilter[]{charFilter, new InputFilter.LengthFilter(this.maxLength)};
        } else {
            return new InputFilter[]{charFilter};
        }
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        Value value = descriptor.getValue();
        // Any non-null value passes, whatever its type or format; only the input filter shapes the
        // number.
        if (value.getValue() != null) {
            return null;
        }
        return new ValidationError(descriptor, R.string.required_value);
    }
}
