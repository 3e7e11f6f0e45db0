/*
 * Bridge between a cell and the model. A cell's edits go into the row first, and then the
 * controller reached through the row's form is told, when one exists.
 */
package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.FormController;
import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.Value;

/**
 * A cell showing one row. It stores the values it is given in the row and tells the form's
 * controller of changes.
 */
public abstract class FormCell extends BaseFormCell {

    public FormCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    public RowDescriptor getRowDescriptor() {
        return (RowDescriptor) getFormItemDescriptor();
    }

    protected FormController controller() {
        FormManager form = getRowDescriptor().getForm();
        return form == null ? null : form.getController();
    }

    private static boolean isEmpty(Value<?> value) {
        // Treats a null holder, null content and an empty string alike. Unlike
        // RowDescriptor.isEmpty, an empty list counts as filled here.
        return value == null || value.getValue() == null || "".equals(value.getValue());
    }

    /** Stores the value in the row; a change (not empty to empty, not to an equal value) is told. */
    public void onValueChanged(Value<?> value) {
        RowDescriptor row = getRowDescriptor();
        Value<?> oldValue = row.getValue();
        row.setValue(value);
        // Example: old empty and new "" count as the same, so nothing is told; old "a" and new "b"
        // are not the same. The row is updated either way.
        boolean same = isEmpty(oldValue) ? isEmpty(value) : !isEmpty(value) && oldValue.getValue().equals(value.getValue());
        FormController controller = controller();
        // Called after setValue, so the controller already finds the new value in the row.
        if (!same && controller != null) controller.onValueChanged(row, oldValue, value);
    }

    protected void onAltValueChanged(String altValue) {
        // Alternate values are told on every call, with no check for an equal value.
        getRowDescriptor().setAltValue(altValue);
        FormController controller = controller();
        if (controller != null) controller.onAltValueChanged(getRowDescriptor(), altValue);
    }
}
