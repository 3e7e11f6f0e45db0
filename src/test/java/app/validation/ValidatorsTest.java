/*
 * Checks each field validator on one accepted and one rejected value, then range checks, input
 * length and whole-form validity with a mandatory field. row() builds a RowDescriptor whose
 * FormField varies only in its min and max. check() expects validate to return null for the
 * accepted value and an error for the rejected one. The last test builds a form with one section,
 * one line and one mandatory email row, and checks validity as the value goes from empty to
 * malformed to correct.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.SpannableStringBuilder;

import com.draribex.qmbform.descriptor.FormField;
import com.draribex.qmbform.descriptor.FormLine;
import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;
import com.draribex.qmbform.descriptor.Value;
import com.draribex.qmbform.validation.FieldValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    /**
     * Only min and max vary while the other FormField arguments stay fixed; a null value leaves
     * the row without any value, which the mandatory test needs.
     */
    private static RowDescriptor row(Object value, double min, double max) {
        RowDescriptor row = RowDescriptor.create("f.0", "text");
        row.setFormField(new FormField("f.0", "f", 0, 4, 1, false, false, "", "", new ArrayList<>(), 0, "",
                false, false, false, false, false, "", min, max, "", 0));
        if (value != null) row.setValue(new Value<>(value));
        return row;
    }

    private static void check(FieldValidator validator, Object accepted, Object rejected) {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, and it is
        // passed as both bounds for validators that take none.
        assertNull(validator.validate(row(accepted, Double.MIN_VALUE, Double.MIN_VALUE)));
        assertNotNull(validator.validate(row(rejected, Double.MIN_VALUE, Double.MIN_VALUE)));
    }

    @Test
    public void eachValidatorAcceptsAndRejects() {
        check(new NifValidator(), "12345678Z", "12345678A");
        check(new NieValidator(), "X1234567L", "X1234567T");
        check(new LetterPrefixIdValidator(), "B12345674", "B12345675");
        // Either identity form passes, while a four-digit value fails.
        check(new IdentityNumberValidator(), "X1234567L", "1234");
        // The two values differ only in the last digit, so the checksum decides.
        check(new SpanishIbanValidator(), "ES9121000418450200051332", "ES9121000418450200051333");
        // The text with nothing after the at sign fails.
        check(new EmailValidator(0), "ann.lee@example.com", "ann@");
        check(new PhoneNumberValidator(), "+34912345678", "91234");
        // Only the first digit differs: 6 passes and 5 fails.
        check(new MobilePhoneValidator(), "612345678", "512345678");
        // the decimal cell gives BigDecimal values
        check(new PostalCodeValidator(), new BigDecimal("28001"), new BigDecimal("60000"));
        check(new RegexValidator(0, "[A-Z]{3}"), "ABC", "AB1");

        RangeValidator range = new RangeValidator();
        // 5 lies within 1..10, while 10.5 above and 0.5 below both fail, so both bounds are
        // enforced.
        assertNull(range.validate(row(new BigDecimal("5"), 1, 10)));
        assertNotNull(range.validate(row(new BigDecimal("10.5"), 1, 10)));
        assertNotNull(range.validate(row(new BigDecimal("0.5"), 1, 10)));

        // Typing four characters into an empty field goes through the filter, which keeps only the
        // first three.
        CharSequence typed = new MaxLengthValidator(3).getInputFilters()[0]
                .filter("abcd", 0, 4, new SpannableStringBuilder(), 0, 0);
        assertEquals("abc", typed.toString());
    }

    @Test
    public void emptyMandatoryFieldMakesTheFormInvalid() {
        Application context = RuntimeEnvironment.getApplication();
        FormManager form = FormManager.create();
        FormSection section = FormSection.create("1", "Section");
        form.addSection(section);
        FormLine line = FormLine.create("Linea0", "");
        section.addLine(line);
        RowDescriptor row = row(null, Double.MIN_VALUE, Double.MIN_VALUE);
        row.setMandatory(true);
        row.setValidator(new EmailValidator(0));
        line.addRow(row);

        // The empty mandatory row reports its error before any form validation, with the Spanish
        // message the next line expects.
        List<ValidationError> errors = row.getErrors();
        assertEquals("Este campo es obligatorio", errors.get(0).getMessage(context));
        // Empty fails and a malformed email also fails; only a valid address makes the form valid.
        assertFalse(form.validate(context).isValid());
        row.setValue(new Value<>("ann@"));
        assertFalse(form.validate(context).isValid());
        row.setValue(new Value<>("ann@example.com"));
        assertTrue(form.validate(context).isValid());
    }
}
