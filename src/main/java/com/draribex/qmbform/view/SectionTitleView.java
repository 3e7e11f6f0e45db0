/*
 * Section header cell that shows the row's title above a divider, both colored with
 * FormController.primaryColor. It holds no value, so clear does nothing and update only copies the
 * title.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class SectionTitleView extends FormCell {

    private static final String TAG = SectionTitleView.class.getSimpleName();
    private TextView titleView;
    private View divider;

    public SectionTitleView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    public void clear() {
        // ignore
    }

    @Override
    protected int getResource() {
        return R.layout.section_title;
    }

    @Override
    protected void init() {
        super.init();

        // Stays clickable and enabled even though the cell holds no value.
        setClickable(true);
        setEnabled(true);

        titleView = (TextView) findViewById(R.id.section_title_text);

        // estilo
        setStyleId(titleView, "FORM_APPEARANCE_TITLE", "FORM_COLOR_LABEL");
        // Applied after setStyleId, so the primary color replaces any configured label color.
        titleView.setTextColor(FormController.primaryColor);

        // divider
        divider = findViewById(R.id.section_divider);
        divider.setBackgroundColor(FormController.primaryColor);
    }

    @Override
    public boolean shouldAddDivider() {
        // The layout already holds its own section_divider, so no extra divider is added after
        // this cell.
        return false;
    }

    @Override
    protected void update() {
        String title = getFormItemDescriptor().getTitle();
        titleView.setText(title);
    }
}
