/*
 * Base text cell that binds an EditText, its surrounding layout and an icon, and keeps the row
 * descriptor's value in step with the text. init binds the views and sets input type, icon,
 * multiline mode, colors and input filters. afterInit depends on the editView bound by init: it
 * attaches a watcher that reports every edit and clears shown errors, and a focus listener that
 * trims on blur and shows the row's errors. update pulls the descriptor's hint, value and disabled
 * state back into the views. Subclasses change parsing and display by overriding onEditTextChanged
 * and updateEditView.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.draribex.qmbform.descriptor.FormField;
import com.draribex.qmbform.descriptor.Value;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class EditTextFieldView extends BaseFieldView {

    private static final String TAG = EditTextFieldView.class.getSimpleName();
    private AppCompatImageView fieldIcon;
    private RelativeLayout editTextLayout;
    private EditText editView;

    public EditTextFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void afterInit() {
        super.afterInit();

        // afterTextChanged receives untrimmed text; only focus loss trims. Every keystroke reports
        // a value and clears shown errors, so errors reappear only on blur or update.
        this.editView.addTextChangedListener(new TextWatcher() {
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
        this.editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editView.getText().toString().trim();
                    // This setText fires the watcher above, which reports the trimmed text and
                    // clears errors before the descriptor's errors are set again.
                    editView.setText(text);
                    onEditTextChanged(text);
                    setErrors(getRowDescriptor().getErrors());
                }
            }
        });
    }

    @Override
    public void clear() {
        // Through the watcher this also calls onValueChanged(null), so the stored value is cleared
        // as well.
        this.editView.setText("");
    }

    public RelativeLayout getEditTextLayout() {
        return editTextLayout;
    }

    public EditText getEditView() {
        return editView;
    }

    @Override
    protected int getResource() {
        return R.layout.edit_text_field;
    }

    @Override
    protected void init() {
        super.init();

        this.editView = (EditText) findViewById(R.id.edit_text);
        this.editTextLayout = (RelativeLayout) findViewById(R.id.edit_text_layout);
        this.fieldIcon = (AppCompatImageView) findViewById(R.id.field_icon);
        this.editView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        this.editView.setGravity(Gravity.LEFT);

        FormField formField = getRowDescriptor().getFormField();

        // setInputType overrides the raw text class set above, and the password icon takes
        // precedence over any text-type icon.
        if (formField.isPassword()) {
            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            fieldIcon.setImageResource(R.drawable.ic_password);
        } else {
            int textType = formField.getTextType();
            // Text types without a case keep the layout's default icon.
            switch (textType) {
                case 118:
                    fieldIcon.setImageResource(R.drawable.ic_text_type_118);
                    break;
                case 107:
                case 104:
                case 105:
                case 106:
                    fieldIcon.setImageResource(R.drawable.ic_text_types_104_107);
                    break;
                case 108:
                    fieldIcon.setImageResource(R.drawable.ic_text_type_108);
                    break;
                default:
                    // ignore
                    break;
            }
        }
        // IME_FLAG_NO_ENTER_ACTION makes Enter insert a newline instead of triggering an editor
        // action.
        if (getRowDescriptor().getFormField().isMultiline()) {
            this.editView.setSingleLine(false);
            this.editView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }

        //  estilo
        setStyleId(this.editView, "FORM_APPEARANCE_TEXT_VALUE", "FORM_COLOR_VALUE");

        // color
        setTextColor(this.editView, "FORM_COLOR_VALUE");
        int backgroundColor = getColor("FORM_COLOR_BACKGROUND");
        this.editTextLayout.setBackgroundColor(backgroundColor);

        // InputFilter
        try {
            // Filters come only from the first validator. With no validators, or a first validator
            // that is not a FieldValidator, this throws and the field stays unfiltered.
            InputFilter[] inputFilters = ((FieldValidator) getRowDescriptor().getValidators().get(0)).getInputFilters();
            if (inputFilters != null) {
                this.editView.setFilters(inputFilters);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    protected void onEditTextChanged(String text) {
        // Empty text is reported as no value, so clearing the field removes the value rather than
        // storing "".
        if (!text.equals("")) {
            onValueChanged(new Value<>(text));
        } else {
            onValueChanged(null);
        }
    }

    public void setFieldIcon(int fieldIcon) {
        // Password fields keep their password icon.
        if (!getRowDescriptor().getFormField().isPassword()) {
            this.fieldIcon.setImageResource(fieldIcon);
        }
    }

    @Override
    protected void update() {
        super.update();
        updateEditView();
    }

    protected void updateEditView() {
        String hint = getRowDescriptor().getHint(getContext());
        if (hint != null) {
            editView.setHint(hint);
        }
        Value valorVO = getRowDescriptor().getValue();
        if (valorVO != null) {
            if (valorVO.getValue() != null) {
                // Assumes the stored value is a String. A null value or null content leaves the
                // text untouched, so update never empties the field.
                String value = (String) valorVO.getValue();
                // setText fires the watcher, which reports the value again and clears errors;
                // updateErrors runs after it at the end.
                editView.setText(value.trim());
            }
        }
        // Disabled state is reapplied on every update, since the row's flag may change after init.
        if (getRowDescriptor().isDisabled()) {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND_DISABLED");
            this.editTextLayout.setBackgroundColor(backgroundColor);
            // Color de texto deshabilitado.
            setTextColor(editView, "FORM_COLOR_VALUE_DISABLED");
            editView.setEnabled(false);
        } else {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND");
            this.editTextLayout.setBackgroundColor(backgroundColor);
            // Color de texto habilitado
            setTextColor(editView, "FORM_COLOR_VALUE");
            editView.setEnabled(true);
        }
        // Errores
        super.updateErrors();
    }
}
