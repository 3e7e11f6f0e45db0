/*
 * An EditTextFieldView specialised for email addresses. It swaps the text field's input type to
 * the email variation, so keyboards offer their email layout, and shows the email icon.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import com.draribex.qmbform.descriptor.RowDescriptor;

import com.welrotix.form.R;

public class EmailFieldView extends EditTextFieldView {

    public EmailFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init so this input type replaces the text type set there.
        getEditView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setFieldIcon(R.drawable.ic_email);
    }
}
