/*
 * Shows a row's title as a non-editable heading in the form's primary color, with a divider view
 * tinted the same color. It holds no value, so clear does nothing.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class LabelFieldView extends FormCell {

    private static final String logTag = LabelFieldView.class.getSimpleName();

    /** Layout label reference */
    private TextView label;

    private View divider;

    public LabelFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    public void clear() {

    }

    @Override
    protected int getResource() {
        return R.layout.label_cell;
    }

    @Override
    protected void init() {

        super.init();

        setClickable(true);
        setEnabled(true);

        // references
        label = (TextView) findViewById(R.id.label);
        setStyleId(label, "FORM_APPEARANCE_LABEL", "FORM_COLOR_LABEL");
        // Applied after setStyleId, so the primary color is the one left on the label.
        label.setTextColor(FormController.primaryColor);

        divider = findViewById(R.id.label_divider);
        divider.setBackgroundColor(FormController.primaryColor);
    }

    /**
     * Returns false, so no extra divider is requested; the row already has its own divider,
     * colored in init.
     */
    @Override
    public boolean shouldAddDivider() {
        return false;
    }

    @Override
    protected void update() {

        String text = getFormItemDescriptor().getTitle();
        label.setText(text);
    }
}
