/*
 * Root of the form model, where values, rights, validation and the controller meet. Sections join
 * through addSection, which sets their back link, and rows are reached only by walking sections
 * and then lines. applyValues fills rows and then asks the controller to refresh, while validate
 * gathers row errors. The many boolean and controller getters all return the same two fields.
 */
package com.draribex.qmbform.descriptor;

import android.content.Context;

import com.draribex.qmbform.FormController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The form model: its sections, the style map the cells read (FORM_APPEARANCE_* style ids,
 * FORM_COLOR_* colours), whether cells show their errors, and the controller that shows it.
 */
public class FormManager {

    private final List<FormSection> sections = new ArrayList<>();
    /**
     * Replaced wholesale by setStyles. Cells read it by key on every style lookup, so a key
     * missing from the map leaves that style unapplied.
     */
    private HashMap<String, Object> styles = new HashMap<>();
    private boolean showErrors;
    private FormController controller;

    public static FormManager create() {
        return new FormManager();
    }

    public void addSection(FormSection section) {
        section.setForm(this);
        sections.add(section);
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void setStyles(HashMap<String, Object> styles) {
        this.styles = styles;
    }

    public HashMap<String, Object> getStyles() {
        return styles;
    }

    /**
     * Returns the form itself, so settings are read from this same object.
     */
    public FormManager getSettings() {
        return this;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    public boolean isShowErrors() {
        return showErrors;
    }

    public boolean isShowingErrors() {
        return showErrors;
    }

    public boolean shouldShowErrors() {
        return showErrors;
    }

    public boolean showsErrors() {
        return showErrors;
    }

    public boolean isValidationEnabled() {
        return showErrors;
    }

    public void setController(FormController controller) {
        this.controller = controller;
    }

    /** The controller showing this form; it takes the row clicks. Null before setup. */
    public FormController getController() {
        return controller;
    }

    public FormController getClickListener() {
        return controller;
    }

    public FormController getRowClickHandler() {
        return controller;
    }

    public FormController getRowButtonListener() {
        return controller;
    }

    /** Every row of the form, line by line. */
    public List<RowDescriptor> getRows() {
        // Built fresh on each call, so changing the returned list does not change the form.
        List<RowDescriptor> rows = new ArrayList<>();
        for (FormSection section : sections) {
            for (FormLine line : section.getLines()) rows.addAll(line.getRows());
        }
        return rows;
    }

    /**
     * Puts the given values into the rows named by them (a null value empties the row) and
     * disables the rows whose edition mode is 0.
     */
    public void applyValues(HashMap<String, Value<?>> values, HashMap<String, Integer> rights) {
        for (RowDescriptor row : getRows()) {
            String name = row.getFieldName();
            // containsKey rather than a null check lets a name mapped to null overwrite the row's
            // value with null.
            if (values != null && values.containsKey(name)) row.setValue(values.get(name));
            Integer mode = rights == null ? null : rights.get(name);
            // Only mode 0 disables a row. Any other mode, or a name missing from rights, leaves
            // the disabled flag as it was, so this never re-enables a row.
            if (mode != null && mode == 0) row.setDisabled(Boolean.TRUE);
        }
        // One refresh after all rows change; skipped while no controller is set.
        if (controller != null) controller.refreshAll();
    }

    /** Errors of the enabled rows of the open lines. */
    public Validation validate(Context context) {
        List<ValidationError> errors = new ArrayList<>();
        for (FormSection section : sections) {
            for (FormLine line : section.getLines()) {
                // A closed repetition contributes no errors, even when its rows are empty and
                // mandatory.
                if (!line.isOpened()) continue;
                for (RowDescriptor row : line.getRows()) {
                    // Disabled rows are skipped, so a rights mode of 0 also exempts a row from
                    // validation.
                    if (!row.isDisabled()) errors.addAll(row.getErrors());
                }
            }
        }
        return new Validation(errors);
    }

    /** Result of validate. */
    public static class Validation {
        private final List<ValidationError> errors;

        Validation(List<ValidationError> errors) {
            this.errors = errors;
        }

        public boolean isValid() {
            // Valid exactly when no row produced an error; the error list itself is not exposed.
            return errors.isEmpty();
        }
    }
}
