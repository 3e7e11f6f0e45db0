package com.draribex.qmbform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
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
import com.draribex.qmbform.descriptor.Value;
import com.draribex.qmbform.view.DecimalFieldView;
import com.draribex.qmbform.view.SectionView;
import com.draribex.qmbform.view.TextFieldView;
import com.welrotix.form.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.validation.DecimalValidator;
import app.validation.MaxLengthValidator;

/** The form engine driven as SectionDetailFragment drives it. */
@RunWith(RobolectricTestRunner.class)
public class FormControllerTest {

    public static class Host extends Activity implements CellValueListener {
        final Map<String, Object> changes = new LinkedHashMap<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue) {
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
        host = Robolectric.buildActivity(Host.class).setup().get();
        container = new LinearLayout(host);
        host.setContentView(container);
    }

    static RowDescriptor row(String name, String rowType, int type, int textType) {
        RowDescriptor row = RowDescriptor.create(name, rowType);
        row.setLabel(name);
        row.setFormField(new FormField(name, name, 0, type, textType, false, false, "", "", new ArrayList<>(), 0, "",
                false, false, false, false, false, "", Double.MIN_VALUE, Double.MIN_VALUE, "", 0));
        return row;
    }

    private FormController show(FormManager form) {
        form.setStyles(new HashMap<>());
        FormController controller = new FormController(0xFF1565C0, "/forms/");
        controller.setup(form, container, host);
        controller.setActivity(host);
        return controller;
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
        decimal.getEditView().setText("12,5");
        assertEquals(new BigDecimal("12.5"), host.changes.get("amount.0"));
        decimal.refresh();
        assertEquals("12.5", decimal.getEditView().getText().toString());

        View spinner = controller.getCell("color.0").getView().findViewById(R.id.spinnerId);
        spinner.performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", host.changes.get("color.0"));
    }

    @Test
    public void repeatableLinesAreAddedAndDeleted() {
        FormManager form = FormManager.create();
        FormSection section = FormSection.create("1", "Section");
        section.setMaxRepetitions(2);
        form.addSection(section);
        for (int i = 0; i < 2; i++) {
            FormLine line = FormLine.create("Linea" + i, "Delete line");
            section.addLine(line);
            RowDescriptor qty = row("qty." + i, "text", 4, 1);
            qty.setMandatory(true);
            line.addRow(qty);
        }
        FormController controller = show(form);
        SectionView sectionView = (SectionView) container.getChildAt(0);
        TextView counter = sectionView.findViewById(R.id.line_counter);
        assertEquals("(0/2)", counter.getText().toString());
        assertTrue(form.validate(host).isValid());

        sectionView.findViewById(R.id.add_line_row).performClick();
        assertEquals("(1/2)", counter.getText().toString());
        FormLine first = section.getLines().get(0);
        assertTrue(first.isOpened());
        assertFalse(form.validate(host).isValid());

        ((TextFieldView) controller.getCell("qty.0").getView()).getEditView().setText("3");
        assertEquals("3", host.changes.get("qty.0"));
        assertTrue(form.validate(host).isValid());

        View lineView = (View) controller.getCell("qty.0").getView().getTag();
        lineView.findViewById(R.id.delete_line).performClick();
        assertEquals("(0/2)", counter.getText().toString());
        assertFalse(first.isOpened());
        assertTrue(host.changes.containsKey("qty.0"));
        assertEquals(null, host.changes.get("qty.0"));
    }
}
