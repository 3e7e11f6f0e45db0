/*
 * Plain text cell that binds its own EditText, layout and icon fields from the edit_text_field
 * layout after super.init. getEditView and getEditTextLayout return these fields, so inherited
 * code works on them. Edits are reported as String values, or as no value when empty. Errors are
 * cleared while typing and shown again on blur or update. The icon is fixed to the text icon, and
 * hint, value, colors and enabled state are refreshed from the row descriptor in updateEditView.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.draribex.qmbform.descriptor.Value;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class TextFieldView extends EditTextFieldView {

    private static final String TAG = TextFieldView.class.getSimpleName();
    private AppCompatImageView fieldIcon;
    private RelativeLayout editTextLayout;
    private EditText editText;

    public TextFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void afterInit() {
        super.afterInit();

        // addTextChangedListener adds rather than replaces, so any watcher from super.afterInit on
        // the same view keeps running alongside this one. The focus listener below replaces the
        // superclass listener instead.
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                onEditTextChanged(s.toString());
                setErrors(null);
            }
        });
        this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String textTrimmed = editText.getText().toString().trim();
                    // setText fires the text watcher, which reports the trimmed text and clears
                    // errors before the row's errors are set.
                    editText.setText(textTrimmed);
                    onEditTextChanged(textTrimmed);
                    setErrors(getRowDescriptor().getErrors());
                }
            }
        });
    }

    @Override
    public RelativeLayout getEditTextLayout() {
        return editTextLayout;
    }

    @Override
    public EditText getEditView() {
        return editText;
    }

    @Override
    protected int getResource() {
        return R.layout.edit_text_field;
    }

    @Override
    protected void init() {
        super.init();

        // Looked up again after super.init so these private fields are set; the overridden getters
        // return them rather than the superclass fields.
        editText = (EditText) findViewById(R.id.edit_text);
        editTextLayout = (RelativeLayout) findViewById(R.id.edit_text_layout);
        fieldIcon = (AppCompatImageView) findViewById(R.id.field_icon);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setGravity(Gravity.LEFT);
        // Set directly rather than through setFieldIcon, so the text icon is used even for
        // password fields.
        fieldIcon.setImageResource(R.drawable.ic_text);

        //  estilo
        setStyleId(editText, "FORM_APPEARANCE_TEXT_VALUE", "FORM_COLOR_VALUE");

        // color
        setTextColor(editText, "FORM_COLOR_VALUE");
        int backgroundColor = getColor("FORM_COLOR_BACKGROUND");
        editTextLayout.setBackgroundColor(backgroundColor);

        // InputFilter
        try {
            // Only the first validator's filters are used. A missing validator, or one of another
            // type, throws here and is ignored, leaving the field unfiltered.
            InputFilter[] inputFilters = ((FieldValidator) getRowDescriptor().getValidators().get(0)).getInputFilters();
            if (inputFilters != null) {
                editText.setFilters(inputFilters);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onEditTextChanged(String text) {
        // Empty text becomes no value rather than an empty string.
        if (!text.equals("")) {
            onValueChanged(new Value<String>(text));
        } else {
            onValueChanged(null);
        }
    }

    @Override
    public void setFieldIcon(int fieldIcon) {
        // Password fields keep their current icon.
        if (!getRowDescriptor().getFormField().isPassword()) {
            this.fieldIcon.setImageResource(fieldIcon);
        }
    }

    @Override
    protected void update() {
        super.update();
        updateEditView();
    }

    @Override
    protected void updateEditView() {
        String hint = getRowDescriptor().getHint(getContext());
        if (hint != null) {
            editText.setHint(hint);
        }
        Value valorVO = getRowDescriptor().getValue();
        if (valorVO != null) {
            // A null value leaves the current text untouched, so update never empties the field.
            if (valorVO.getValue() != null) {
                String value = (String) valorVO.getValue();
                // The value must be a String. setText fires the watcher, so the value is reported
                // again and errors stay cleared until updateErrors runs at the end.
                editText.setText(value.trim());

            }

        }
        // Disabled state is reapplied on every update, since the row's flag may change after init.
        if (getRowDescriptor().isDisabled()) {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND_DISABLED");
            editTextLayout.setBackgroundColor(backgroundColor);
            // Color de texto deshabilitado.
            setTextColor(editText, "FORM_COLOR_VALUE_DISABLED");
            editText.setEnabled(false);
        } else {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND");
            editTextLayout.setBackgroundColor(backgroundColor);
            // Color de texto habilitado
            setTextColor(editText, "FORM_COLOR_VALUE");
            editText.setEnabled(true);
        }
        // Errores
        super.updateErrors();

    }
}
