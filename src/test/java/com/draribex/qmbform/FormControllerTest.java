/*
 * Exercises FormController on a real Activity under Robolectric. Each test builds a FormManager of
 * sections, lines and RowDescriptors, lets setup inflate their cells into a LinearLayout, then
 * drives the cell views directly. The Host activity is the CellValueListener and records each
 * field's latest value, so assertions read host.changes after editing a view. Helpers build rows
 * with mostly empty FormField settings and build one- or two-line sections. The repeatable-line
 * tests also check the section's line counter and what FormManager.validate returns.
 */
package com.draribex.qmbform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draribex.qmbform.descriptor.FormField;
import com.draribex.qmbform.descriptor.FormLine;
import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;
import com.draribex.qmbform.descriptor.ValidationError;
import com.draribex.qmbform.descriptor.Value;
import com.draribex.qmbform.view.CalculatedCellView;
import com.draribex.qmbform.view.CheckBoxCell;
import com.draribex.qmbform.view.DecimalFieldView;
import com.draribex.qmbform.view.SectionView;
import com.draribex.qmbform.view.SignatureFieldView;
import com.draribex.qmbform.view.TextFieldView;
import com.draribex.qmbform.view.EmailFieldView;
import com.welrotix.form.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.validation.DecimalValidator;
import app.validation.MaxLengthValidator;

/** The form engine driven as SectionDetailFragment drives it. */
@RunWith(RobolectricTestRunner.class)
public class FormControllerTest {

    /**
     * Applies AppTheme before super.onCreate so that every cell inflated later resolves the app's
     * theme attributes.
     */
    public static class Host extends Activity implements CellValueListener {
        /**
         * Keyed by field name in insertion order; a later change to the same field overwrites the
         * earlier one.
         */
        final Map<String, Object> changes = new LinkedHashMap<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue) {
            // Stores the raw value, or null when the new Value is null, so a cleared field (key
            // present, value null) can be told apart from an untouched one (key absent).
            changes.put(row.getFieldName(), newValue == null ? null : newValue.getValue());
        }

        @Override
        public void onAltValueChanged(RowDescriptor row, String altValue) {
        }
    }

    private Host host;
    private LinearLayout container;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the container is
        // attached as its content.
        host = Robolectric.buildActivity(Host.class).setup().get();
        container = new LinearLayout(host);
        host.setContentView(container);
    }

    /**
     * The two ints are passed unchanged into FormField's type and text-type slots. All other
     * FormField settings are fixed empty, false or 0, with Double.MIN_VALUE in both numeric slots,
     * and the label equals the name.
     */
    static RowDescriptor row(String name, String rowType, int type, int textType) {
        RowDescriptor row = RowDescriptor.create(name, rowType);
        row.setLabel(name);
        row.setFormField(new FormField(name, name, 0, type, textType, false, false, "", "", new ArrayList<>(), 0, "",
                false, false, false, false, false, "", Double.MIN_VALUE, Double.MIN_VALUE, "", 0));
        return row;
    }

    /**
     * Every test shows its form through here: an empty style map, then setup inflating into
     * container, then setActivity, with host passed to both calls.
     */
    private FormController show(FormManager form) {
        form.setStyles(new HashMap<>());
        FormController controller = new FormController(0xFF1565C0, "/forms/");
        controller.setup(form, container, host);
        controller.setActivity(host);
        return controller;
    }

    /** One section of one line holding the rows. */
    private FormController showLine(RowDescriptor... rows) {
        // A single line named Linea0 with maxRepetitions 1 lets each test look at one or a few
        // cell types in isolation.
        FormManager form = FormManager.create();
        FormSection section = FormSection.create("1", "Section");
        section.setMaxRepetitions(1);
        form.addSection(section);
        FormLine line = FormLine.create("Linea0", "Delete line");
        section.addLine(line);
        for (RowDescriptor row : rows) line.addRow(row);
        return show(form);
    }

    /** One section of two repeatable lines, each holding its quantity row qty.0 or qty.1. */
    private static FormSection twoLineSection(FormManager form, boolean mandatory) {
        // Both lines exist up front with maxRepetitions 2; the controller decides which are
        // opened, and with no stored values none is, giving a counter of (0/2).
        FormSection section = FormSection.create("1", "Section");
        section.setMaxRepetitions(2);
        form.addSection(section);
        for (int i = 0; i < 2; i++) {
            FormLine line = FormLine.create("Linea" + i, "Delete line");
            section.addLine(line);
            // Row names end in the line index, so each line's quantity cell is looked up
            // separately as qty.0 or qty.1.
            RowDescriptor qty = row("qty." + i, "text", 4, 1);
            qty.setMandatory(mandatory);
            line.addRow(qty);
        }
        return section;
    }

    @Test
    public void cellsReportTheirNewValues() {
        FormManager form = FormManager.create();
        FormSection section = FormSection.create("1", "Section");
        section.setMaxRepetitions(1);
        form.addSection(section);
        FormLine line = FormLine.create("Linea0", "Delete line");
        section.addLine(line);
        RowDescriptor text = row("name.0", "text", 4, 1);
        text.setValidator(new MaxLengthValidator(10));
        line.addRow(text);
        RowDescriptor amount = row("amount.0", "number", 4, 6);
        amount.setValidator(new DecimalValidator(0));
        line.addRow(amount);
        RowDescriptor color = row("color.0", "selectorSpinnerInline", 5, 0);
        color.setOptions(new ArrayList<>(Arrays.asList(SelectOption.create("", "Select"),
                SelectOption.create("Red", "Red"), SelectOption.create("Blue", "Blue"))));
        line.addRow(color);
        FormController controller = show(form);

        ((TextFieldView) controller.getCell("name.0").getView()).getEditView().setText("Ann");
        assertEquals("Ann", host.changes.get("name.0"));

        DecimalFieldView decimal = (DecimalFieldView) controller.getCell("amount.0").getView();
        // Typed with a comma separator, the listener receives BigDecimal 12.5, and refresh()
        // redraws the field as 12.5, so both parsing and display are covered.
        decimal.getEditView().setText("12,5");
        assertEquals(new BigDecimal("12.5"), host.changes.get("amount.0"));
        decimal.refresh();
        assertEquals("12.5", decimal.getEditView().getText().toString());

        // The inline selector opens an AlertDialog list. Position 2 is Blue, after the empty
        // placeholder and Red. The main looper is idled so that the posted selection reaches the
        // listener before the assertion.
        View spinner = controller.getCell("color.0").getView().findViewById(R.id.spinnerId);
        spinner.performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", host.changes.get("color.0"));
    }

    @Test
    public void storedNumbersAreShown() {
        // A stored Double 12.3 on a number row shows as 12.3, while the calc row shows its stored
        // string 12.5 as 12.50.
        RowDescriptor amount = row("amount.0", "number", 4, 2);
        amount.setValue(new Value<>(12.3));
        RowDescriptor total = row("total.0", "calc", 14, 0);
        total.setValue(new Value<>("12.5"));
        FormController controller = showLine(amount, total);
        DecimalFieldView decimal = (DecimalFieldView) controller.getCell("amount.0").getView();
        assertEquals("12.3", decimal.getEditView().getText().toString());
        TextView totalText = controller.getCell("total.0").getView().findViewById(R.id.value);
        assertEquals("12.50", totalText.getText().toString());
    }

    @Test
    public void cellsShowEveryErrorOfTheirRow() {
        // The check box's error view has id errorId while the calculated and signature cells use
        // error, so each is looked up by its own id below.
        FormController controller = showLine(row("check.0", "booleanCheck", 2, 0), row("total.0", "calc", 4, 0),
                row("sign.0", "draw", 4, 0));
        List<ValidationError> errors = Arrays.asList(new ValidationError(null, R.string.required_value),
                new ValidationError(null, R.string.invalid_format));
        CheckBoxCell check = (CheckBoxCell) controller.getCell("check.0").getView();
        CalculatedCellView total = (CalculatedCellView) controller.getCell("total.0").getView();
        SignatureFieldView sign = (SignatureFieldView) controller.getCell("sign.0").getView();
        check.setErrors(errors);
        total.setErrors(errors);
        sign.setErrors(errors);
        // The cells show every error of the row, joined with newlines in the given order, not just
        // the first one.
        String text = host.getString(R.string.required_value) + "\n" + host.getString(R.string.invalid_format);
        for (TextView error : new TextView[]{check.findViewById(R.id.errorId), total.findViewById(R.id.error),
                sign.findViewById(R.id.error)}) {
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(text, error.getText().toString());
        }
    }

    @Test
    public void emailRowGetsATextKeyboard() {
        FormController controller = showLine(row("mail.0", "email", 4, 0));
        // An email row's edit view combines the text class with the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EmailFieldView) controller.getCell("mail.0").getView()).getEditView().getInputType());
    }

    @Test
    public void storedPhotoWithoutDrawingIsShown() throws Exception {
        // A real 4x4 PNG is written under the app's files directory so the photo row's stored
        // name, photo.png, points at a loadable image.
        File dir = host.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RowDescriptor photo = row("photo.0", "photodraw", 4, 0);
        photo.setValue(new Value<>("photo.png"));
        FormController controller = showLine(photo);
        // The static basePath is pointed at the files directory only after the form is shown.
        // refreshAll then rebinds the cells, so the photo row, which has an image but no drawing,
        // shows its image container.
        FormController.basePath = dir.getPath() + "/";
        controller.refreshAll();
        assertEquals(View.VISIBLE, controller.getCell("photo.0").getView().findViewById(R.id.imageContainer).getVisibility());
    }

    @Test
    public void repeatableLinesAreAddedAndDeleted() {
        FormManager form = FormManager.create();
        FormSection section = twoLineSection(form, true);
        FormController controller = show(form);
        // The section is the container's first child, and its counter shows opened lines over
        // maxRepetitions.
        SectionView sectionView = (SectionView) container.getChildAt(0);
        TextView counter = sectionView.findViewById(R.id.line_counter);
        assertEquals("(0/2)", counter.getText().toString());
        // While no line is opened, the mandatory qty rows are not checked, so the empty form is
        // valid.
        assertTrue(form.validate(host).isValid());

        // Adding opens the first line (1/2). Its empty mandatory row makes validation fail until a
        // value is typed into it.
        sectionView.findViewById(R.id.add_line_row).performClick();
        assertEquals("(1/2)", counter.getText().toString());
        FormLine first = section.getLines().get(0);
        assertTrue(first.isOpened());
        assertFalse(form.validate(host).isValid());

        ((TextFieldView) controller.getCell("qty.0").getView()).getEditView().setText("3");
        assertEquals("3", host.changes.get("qty.0"));
        assertTrue(form.validate(host).isValid());

        // Each cell view's tag holds the view of its line, which carries that line's delete
        // button.
        View lineView = (View) controller.getCell("qty.0").getView().getTag();
        // Deleting closes the line and drops the counter back to (0/2). The row's value is also
        // reported as cleared: the key stays in changes with a null value.
        lineView.findViewById(R.id.delete_line).performClick();
        assertEquals("(0/2)", counter.getText().toString());
        assertFalse(first.isOpened());
        assertTrue(host.changes.containsKey("qty.0"));
        assertEquals(null, host.changes.get("qty.0"));
    }

    @Test
    public void loadedLinesAreAddedAndDeleted() {
        FormManager form = FormManager.create();
        FormSection section = twoLineSection(form, false);
        // the second line has a value and, after it, an empty read-only field
        section.getLines().get(1).getRows().get(0).setValue(new Value<>("3"));
        // Built directly rather than through row(), so it has no label; its FormField differs from
        // row()'s by one boolean slot set to true.
        RowDescriptor code = RowDescriptor.create("code.1", "text");
        code.setFormField(new FormField("code", "code", 0, 4, 1, false, false, "", "", new ArrayList<>(), 0, "",
                false, false, false, true, false, "", Double.MIN_VALUE, Double.MIN_VALUE, "", 0));
        code.setValue(new Value<>(""));
        section.getLines().get(1).addRow(code);
        // Only the second line holds a value, so on show it alone is opened and the counter starts
        // at (1/2).
        FormController controller = show(form);
        SectionView sectionView = (SectionView) container.getChildAt(0);
        TextView counter = sectionView.findViewById(R.id.line_counter);
        assertEquals("(1/2)", counter.getText().toString());

        // Add opens the remaining unopened line, which here is the first, even though the second
        // was opened earlier.
        sectionView.findViewById(R.id.add_line_row).performClick();
        assertEquals("(2/2)", counter.getText().toString());
        assertTrue(section.getLines().get(0).isOpened());

        ((View) controller.getCell("qty.1").getView().getTag()).findViewById(R.id.delete_line).performClick();
        assertEquals("(1/2)", counter.getText().toString());
        assertFalse(section.getLines().get(1).isOpened());
    }
}
