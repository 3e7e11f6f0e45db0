/*
 * Fixed, non-interactive cell that shows the static_field layout with its children stacked
 * vertically. It is neither clickable nor enabled and adds no divider. It holds no value, so clear
 * and update do nothing.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.draribex.qmbform.descriptor.RowDescriptor;

import com.welrotix.form.R;

/**
 * Clase que almacena un campo estático
 */

public class StaticFormView extends FormCell {
    public StaticFormView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    public void clear() {
        // Ignore
    }

    @Override
    protected int getResource() {
        return R.layout.static_field;
    }

    @Override
    public void init() {
        super.init();

        setOrientation(LinearLayout.VERTICAL);
        setClickable(false);
        setEnabled(false);

    }

    @Override
    public boolean shouldAddDivider() {
        return false;
    }

    @Override
    protected void update() {
        // ignore
    }
}
