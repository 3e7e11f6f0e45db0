/*
 * Turns a row into a press that the form's controller receives through onRowClicked. The button's
 * text and enabled state follow the row on every update.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.draribex.qmbform.FormController;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.welrotix.form.R;

/** A button titled with the row's label; a press goes to the form's click listener. */
public class ButtonCell extends FormCell {

    private AppCompatButton button;

    public ButtonCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected int getResource() {
        return R.layout.button_cell;
    }

    @Override
    protected void init() {
        super.init();
        // Assigned in init because update runs right after it, from the base constructor, and uses
        // the button.
        button = findViewById(R.id.button);
        setStyleId(button, "FORM_APPEARANCE_BUTTON", "FORM_COLOR_LABEL");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener at press time, so a controller set after the cell was built
                // still receives the press.
                FormController clickListener = getRowDescriptor().getForm().getClickListener();
                if (clickListener != null) clickListener.onRowClicked(getRowDescriptor());
            }
        });
    }

    @Override
    protected void update() {
        button.setText(getFormItemDescriptor().getTitle());
        // A disabled row gives a disabled button, so presses stop without any check in the
        // listener.
        button.setEnabled(!getRowDescriptor().isDisabled());
    }

    /**
     * Nothing to reset, since the button holds no value.
     */
    @Override
    public void clear() {
    }
}
