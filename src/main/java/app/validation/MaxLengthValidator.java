/*
 * Only caps the length of a field while it is typed; validate never reports an error.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.draribex.qmbform.validation.FieldValidator;

public class MaxLengthValidator implements FieldValidator {

    private int maxLength;

    public MaxLengthValidator(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public InputFilter[] getInputFilters() {
        // Zero returns no filters at all; any other value, negative included, builds a
        // LengthFilter.
        if(this.maxLength == 0)
            return null;
        else
            return new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)};
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        // Always accepts; the length cap acts only through the input filter.
        return null;
    }
}
