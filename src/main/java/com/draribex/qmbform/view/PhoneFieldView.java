/*
 * Text cell that switches the keyboard to the phone input class and shows the phone icon, reusing
 * all value handling from EditTextFieldView.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.draribex.qmbform.descriptor.RowDescriptor;

import com.welrotix.form.R;

public class PhoneFieldView extends EditTextFieldView {

    private static final String TAG = PhoneFieldView.class.getSimpleName();

    public PhoneFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void init() {
        super.init();
        EditText editText = getEditView();

        // Replaces the text or password input type set by super.init.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        setFieldIcon(R.drawable.ic_phone);
    }

}
