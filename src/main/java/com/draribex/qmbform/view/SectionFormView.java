/*
 * Draws a section header row whose title and bottom line take the form's primary colour.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;
import com.draribex.qmbform.descriptor.RowDescriptor;

public class SectionFormView extends FormCell {
    private TextView titleLabel;
    private View divider;
    private View bottomLine;

    public SectionFormView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * clear and update are empty, so the header keeps what init set and has no value to reset.
     */
    @Override
    public void clear() {

    }

    @Override
    protected int getResource() {
        return R.layout.form_section;
    }

    /**
     * The row is vertical, enabled and clickable. The primary colour is applied to the title after
     * setStyleId, so it is the last text colour set on it.
     */
    @Override
    public void init() {
        super.init();
        setOrientation(LinearLayout.VERTICAL);
        setEnabled(true);
        setClickable(true);

        titleLabel = (TextView) findViewById(R.id.title);
        setStyleId(titleLabel, "FORM_APPEARANCE_SECTION_LINE", "FORM_COLOR_LABEL");
        titleLabel.setTextColor(FormController.primaryColor);

        divider = findViewById(R.id.divider);

        bottomLine = findViewById(R.id.bottomLine);

        bottomLine.setBackgroundColor(FormController.primaryColor);
    }

    @Override
    public boolean shouldAddDivider() {
        return false;
    }

    @Override
    protected void update() {
    }
}
