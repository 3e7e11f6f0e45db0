package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import resources.ColorIds;
import resources.Ids;
import resources.Layouts;

import descriptors.RowDescriptor;

public class SectionTitleView extends BaseFormRowView {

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
        return Layouts.section_title;
    }

    @Override
    protected void init() {
        super.init();

        // Unlike static rows, the title row stays clickable and enabled.
        setClickable(true);
        setEnabled(true);

        titleView = (TextView) findViewById(Ids.section_title_text);

        // estilo
        setStyleId(titleView, "FORM_APPEARANCE_TITLE", "FORM_COLOR_LABEL");
        // Runs after setStyleId, so this color replaces any text color that call applied.
        titleView.setTextColor(ColorIds.accent);

        // divider
        divider = findViewById(Ids.section_divider);
        divider.setBackgroundColor(ColorIds.accent);
    }

    @Override
    public boolean shouldAddDivider() {
        return false;
    }

    @Override
    protected void update() {
        // A null title leaves the text view empty.
        String title = getFormItemDescriptor().getTitle();
        titleView.setText(title);
    }
}
