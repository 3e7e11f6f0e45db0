/*
 * Validates an e-mail field. The input filter limits typing to letters, digits and "-_.@", with an
 * optional length cap, and validate matches the stored string against an address pattern.
 */
package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class EmailValidator implements FieldValidator {

    private int maxLength;

    public EmailValidator(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public InputFilter[] getInputFilters() {
        // toUpperCase is false, so text made only of allowed characters is accepted unchanged and
        // any other characters are dropped.
        InputFilter charFilter = CharacterFilters.createCharacterFilter("ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZabcdefghijklmn\u00f1opqrstuvwxyz-_.@0123456789", false);

        if (this.maxLength > 0) {
            return new InputFilter[]{charFilter, new InputFilter.LengthFilter(this.maxLength)};
        } else {
            return new InputFilter[]{charFilter};
        }
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        Value value = descriptor.getValue();

        // A null or non-String value is reported as invalid_email, so an empty field fails as
        // well.
        if (value.getValue() != null && value.getValue() instanceof String) {
            String email = (String) value.getValue();
            if (!email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,64})$"))
                error = new ValidationError(descriptor, R.string.invalid_email);
        } else {
            error = new ValidationError(descriptor, R.string.invalid_email);
        }

        return error;
    }
}
