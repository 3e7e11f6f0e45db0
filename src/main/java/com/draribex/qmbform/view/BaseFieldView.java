/*
 * Adds the parts every input cell shares on top of FormCell. After the layout is inflated, init
 * looks up the optional label, icon and error views, and update fills them from the row. Errors
 * reach the screen through updateErrors, which shows them only while the form's error flag is on,
 * so turning that flag on and refreshing the cells reveals validation results.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.FormManager;
import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;
import com.welrotix.form.R;

import java.util.List;

/**
 * Base of the input cells: the label, the marker icon of mandatory rows and the error line, each
 * where the cell's layout has it (ids labelId, iconId, errorId).
 */
public abstract class BaseFieldView extends FormCell {

    private TextView labelView;
    private AppCompatImageView iconView;
    private TextView errorView;

    public BaseFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void init() {
        super.init();
        // Any of these views may be absent from a layout, and every later use checks for null.
        labelView = findViewById(R.id.labelId);
        iconView = findViewById(R.id.iconId);
        errorView = findViewById(R.id.errorId);
        // Styling happens once here, not in update, so a refresh does not reapply the label
        // appearance.
        if (labelView != null) setStyleId(labelView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");
    }

    @Override
    public void clear() {
    }

    public TextView getTextView() {
        return labelView;
    }

    /** Shows the messages one a line; null or none hides the error line. */
    public void setErrors(List<ValidationError> errors) {
        if (errorView == null) return;
        if (errors == null || errors.isEmpty()) {
            errorView.setVisibility(View.GONE);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (ValidationError error : errors) {
            // The separator goes only between messages, so two errors give two lines with no
            // trailing newline.
            if (text.length() > 0) text.append('\n');
            text.append(error.getMessage(getContext()));
        }
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    /** Shows the row's errors when the form shows errors. */
    public void updateErrors() {
        FormManager form = getRowDescriptor().getForm();
        // Passing null while errors are off hides the line instead of leaving older messages
        // shown. A row not yet in a form shows none.
        setErrors(form != null && form.isShowErrors() ? getRowDescriptor().getErrors() : null);
    }

    @Override
    protected void update() {
        if (labelView != null) {
            String title = getFormItemDescriptor().getTitle();
            labelView.setText(title);
            // A null title hides the label, while an empty string still shows it.
            labelView.setVisibility(title == null ? View.GONE : View.VISIBLE);
            // Disabled rows get the disabled label colour, which applies only when that key is in
            // the style map.
            if (getRowDescriptor().isDisabled()) setTextColor(labelView, "FORM_COLOR_LABEL_DISABLED");
        }
        if (iconView != null) {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.iconTint));
            iconView.setVisibility(getRowDescriptor().hasIcon() ? View.VISIBLE : View.GONE);
        }
        updateErrors();
    }
}
