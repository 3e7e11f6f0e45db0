/*
 * Checks text against a configurable regular expression and can cap its length while typing. A
 * null value, a non-String value or an empty pattern all pass, so the field stays optional.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class RegexValidator implements FieldValidator {

    private int maxLength;
    /**
     * Used with String.matches, so the pattern must cover the whole text: "[0-9]+" rejects "a1"
     * even though it contains a digit.
     */
    private String pattern;

    public RegexValidator(int maxLength, String pattern) {
        this.maxLength = maxLength;
        this.pattern = pattern;
    }

    @Override
    public InputFilter[] getInputFilters() {
        // Zero means no filters; any other value builds a LengthFilter.
        if(this.maxLength == 0)
            return null;
        else
            return new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        // A null or non-String value skips the check and returns no error.
        if (value.getValue() != null && value.getValue() instanceof String) {
            String text = (String) value.getValue();

            try {
                // Only if pattern is not empty locate error
                if (pattern != null && !pattern.equals("") && !text.matches(this.pattern))
                    error = new ValidationError(descriptor, R.string.invalid_format);
            } catch (Exception e) {
                // A pattern that fails to compile throws inside matches, and the failure is
                // reported as invalid_format rather than escaping validate.
                error = new ValidationError(descriptor, R.string.invalid_format);
            }
        }

        return error;
    }
}
