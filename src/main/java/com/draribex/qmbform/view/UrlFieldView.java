package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;

import descriptors.RowDescriptor;

import resources.DrawableIds;

public class UrlFieldView extends EditTextFieldView {

    public UrlFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init so this input type replaces the text type set there.
        getEditView().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setFieldIcon(DrawableIds.ic_email);
    }
}
