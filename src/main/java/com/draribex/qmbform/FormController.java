/*
 * Builds the views of a FormManager into a container and keeps a map from field name to cell,
 * which every later lookup, refresh and click goes through. setup must run before any other call;
 * it links the form to this controller and rebuilds the views from scratch. Refreshing takes two
 * steps: refreshField and validateField only mark names, and render shows the marked cells again
 * and clears the marks. The listeners and the host are optional, and calls meant for a missing one
 * are dropped.
 */
package com.draribex.qmbform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.draribex.qmbform.descriptor.FormLine;
import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.FormSection;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.Value;
import com.draribex.qmbform.view.BarcodeCell;
import com.draribex.qmbform.view.ButtonCell;
import com.draribex.qmbform.view.CalculatedCellView;
import com.draribex.qmbform.view.CheckBoxCell;
import com.draribex.qmbform.view.CheckboxGroupView;
import com.draribex.qmbform.view.CompactSpinnerCell;
import com.draribex.qmbform.view.DatePickerCell;
import com.draribex.qmbform.view.DatePickerFieldView;
import com.draribex.qmbform.view.DecimalFieldView;
import com.draribex.qmbform.view.EditTextFieldView;
import com.draribex.qmbform.view.FileAttachmentCell;
import com.draribex.qmbform.view.FormCell;
import com.draribex.qmbform.view.ImageFieldView;
import com.draribex.qmbform.view.ImageFormView;
import com.draribex.qmbform.view.LabelFieldView;
import com.draribex.qmbform.view.LocationFieldView;
import com.draribex.qmbform.view.MultiImageFormView;
import com.draribex.qmbform.view.PhoneFieldView;
import com.draribex.qmbform.view.RadioGroupFieldView;
import com.draribex.qmbform.view.SearchableSpinnerCell;
import com.draribex.qmbform.view.SectionLineView;
import com.draribex.qmbform.view.SectionTitleView;
import com.draribex.qmbform.view.SectionView;
import com.draribex.qmbform.view.SignatureFieldView;
import com.draribex.qmbform.view.SwitchCell;
import com.draribex.qmbform.view.TextFieldView;
import com.draribex.qmbform.view.TimePickerCell;
import com.draribex.qmbform.view.EmailFieldView;

import com.welrotix.form.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shows a FormManager in a container: a SectionView per section, a SectionLineView per line and
 * a cell per row, chosen by its row type. Value changes go to the activity's CellValueListener,
 * file requests to the FormFragmentListener, selected cells to the FormHost.
 */
public class FormController {

    /** Company colour of the cells, and the folder the stored file names are relative to. */
    public static int primaryColor;
    /**
     * Both fields are static, so each new FormController overwrites primaryColor and basePath for
     * every controller at once.
     */
    public static String basePath;

    private FormManager form;
    private ViewGroup container;
    private Context context;
    private CellValueListener valueListener;
    private FormFragmentListener formFragmentListener;
    private FormHost formHost;
    /**
     * Keeps insertion order, so refreshAll refreshes cells in form order; when a field name is
     * used twice only the last cell is kept, and the earlier one, though still shown, is never
     * found or refreshed.
     */
    private final LinkedHashMap<String, FormCell> cells = new LinkedHashMap<>();
    /**
     * Names marked for the next render; because it is a set, marking a field twice refreshes it
     * once.
     */
    private final Set<String> pending = new LinkedHashSet<>();

    public FormController(int primaryColor, String baseDir) {
        FormController.primaryColor = primaryColor;
        FormController.basePath = baseDir;
    }

    public void setup(FormManager form, ViewGroup container, Context context) {
        this.form = form;
        this.container = container;
        this.context = context;
        // The form is linked before build(), so it already points to this controller while the
        // cells are being created.
        form.setController(this);
        build();
    }

    private void build() {
        // Clears both the views and the map, so calling setup again replaces the form; marks in
        // pending survive, and render skips any whose field is gone.
        container.removeAllViews();
        cells.clear();
        for (FormSection section : form.getSections()) {
            SectionView sectionView = new SectionView(context, section);
            container.addView(sectionView);
            // the line controls (add-line row, each line's delete row) belong to repeated sections
            int lineControls = section.isMultiLine() ? View.VISIBLE : View.GONE;
            sectionView.findViewById(R.id.add_line_row).setVisibility(lineControls);
            for (FormLine line : section.getLines()) {
                SectionLineView lineView = new SectionLineView(context, line);
                lineView.setMainSection(sectionView);
                lineView.findViewById(R.id.delete_line).setVisibility(lineControls);
                for (RowDescriptor row : line.getRows()) {
                    FormCell cell = createCell(row);
                    // the file cells reach their line through the tag
                    cell.setTag(lineView);
                    // The enabled state is read from the row only here, when the form is built.
                    cell.setEnabled(!row.isDisabled());
                    lineView.addCell(cell);
                    cells.put(row.getFieldName(), cell);
                }
                // Runs once the line holds all its cells, just as updateSectionLinesState runs
                // once the section holds all its lines.
                lineView.extractFields();
                sectionView.addCell(lineView);
            }
            sectionView.updateSectionLinesState();
        }
    }

    private FormCell createCell(RowDescriptor row) {
        // Matches the exact, case-sensitive type text ("GPS" but "photo"); any other text gives a
        // LabelFieldView, and a null type throws NullPointerException from the String switch.
        switch (row.getRowType()) {
            case "text": return new TextFieldView(context, row);
            case "number": return new DecimalFieldView(context, row);
            case "email": return new EmailFieldView(context, row);
            case "phone": return new PhoneFieldView(context, row);
            case "iban": return new EditTextFieldView(context, row);
            case "date": return new DatePickerFieldView(context, row);
            case "time": return new TimePickerCell(context, row);
            case "datetime": return new DatePickerCell(context, row);
            case "booleanCheck": return new CheckBoxCell(context, row);
            case "booleanSwitch": return new SwitchCell(context, row);
            case "selectorRadioGroupInline": return new RadioGroupFieldView(context, row);
            case "selectorSpinnerInline": return new SearchableSpinnerCell(context, row);
            case "selectorSpinner": return new CompactSpinnerCell(context, row);
            case "selectorCheckListInLine": return new CheckboxGroupView(context, row);
            case "photo": return new ImageFieldView(context, row);
            case "gallery": return new ImageFormView(context, row);
            case "draw": return new SignatureFieldView(context, row);
            case "photodraw": return new MultiImageFormView(context, row);
            case "attachment": return new FileAttachmentCell(context, row);
            case "GPS": return new LocationFieldView(context, row);
            case "barcode": return new BarcodeCell(context, row);
            case "calc": return new CalculatedCellView(context, row);
            case "button": return new ButtonCell(context, row);
            case "title": return new SectionTitleView(context, row);
            default: return new LabelFieldView(context, row);
        }
    }

    /** The activity gets the value changes when it is a CellValueListener. */
    public void setActivity(Activity activity) {
        // An activity that is not a CellValueListener leaves in place any listener set earlier.
        if (activity instanceof CellValueListener) valueListener = (CellValueListener) activity;
    }

    public void setFormFragmentListener(FormFragmentListener formFragmentListener) {
        this.formFragmentListener = formFragmentListener;
    }

    public FormFragmentListener getFormFragmentListener() {
        return formFragmentListener;
    }

    public void setFormHost(FormHost formHost) {
        this.formHost = formHost;
    }

    public void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue) {
        // Without a listener the change is dropped, and the controller keeps no copy of it.
        if (valueListener != null) valueListener.onValueChanged(row, oldValue, newValue);
    }

    public void onAltValueChanged(RowDescriptor row, String altValue) {
        if (valueListener != null) valueListener.onAltValueChanged(row, altValue);
    }

    /** A tap on a cell's value (GPS, barcode, button): the host acts on the cell. */
    public void onRowClicked(RowDescriptor row) {
        // Both the cell and the host must exist, or the click does nothing; each click wraps the
        // cell in a new CellEvent.
        FormCell cell = cells.get(row.getFieldName());
        if (cell != null && formHost != null) formHost.onCellSelected(new CellEvent(cell));
    }

    /** The button of a calculated cell. */
    public void onRowButtonClicked(RowDescriptor row) {
        // Handled exactly like a tap on the row.
        onRowClicked(row);
    }

    /** Turns on the error lines and marks the field's cell for the next render. */
    public void validateField(String fieldName) {
        // The flag stays on for the whole form and is not reset here; nothing is shown until
        // render runs.
        form.setShowErrors(true);
        refreshField(fieldName);
    }

    /** Marks the field's cell to be shown again from its row by the next render. */
    public void refreshField(String fieldName) {
        pending.add(fieldName);
    }

    public void refreshFields(ArrayList<String> fieldNames) {
        // Unlike refreshField, this renders at once, which also shows every name marked earlier.
        pending.addAll(fieldNames);
        render();
    }

    /** Shows again the cells marked since the last render. */
    public void render() {
        // Example: refreshField("a"), refreshField("b"), refreshField("a") and then render()
        // refresh a and then b, once each; unknown names are skipped but still cleared.
        for (String fieldName : pending) {
            FormCell cell = cells.get(fieldName);
            if (cell != null) cell.refresh();
        }
        pending.clear();
    }

    public void refreshAll() {
        // Marks every field that was built, so one render refreshes the whole form.
        pending.addAll(cells.keySet());
        render();
    }

    /** Hands the field's current value to the activity, as a change from none. */
    public void saveField(String fieldName) {
        FormCell cell = cells.get(fieldName);
        // Reported with a null old value; an unknown field reports nothing.
        if (cell != null) onValueChanged(cell.getRowDescriptor(), null, cell.getRowDescriptor().getValue());
    }

    /**
     * Returns the controller itself, whose getCell does the lookup.
     */
    public FormController getCells() {
        return this;
    }

    /** The cell of a field, or null when this form has none. */
    public CellEvent getCell(String fieldName) {
        FormCell cell = cells.get(fieldName);
        // A new CellEvent per call, so two calls for one field give different events holding the
        // same cell.
        return cell == null ? null : new CellEvent(cell);
    }
}
