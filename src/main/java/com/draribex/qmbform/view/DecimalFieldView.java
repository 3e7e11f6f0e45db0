/*
 * Decimal number cell that parses typed text into a BigDecimal value, accepting a comma or a
 * period as separator. It renders the stored value back as text, either with zero decimals dropped
 * or rounded to a precision taken from the field. Leaving the field trims the text, reports it,
 * redraws it from the stored value through updateEditView and shows the row's errors, so typed
 * input is normalized on blur. Background, text color and enabled state follow the row's disabled
 * flag, both in afterInit and on every updateEditView.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.draribex.qmbform.descriptor.FormField;
import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;

import com.draribex.qmbform.descriptor.RowDescriptor;

import com.welrotix.form.R;

public class DecimalFieldView extends EditTextFieldView {

    private static final String TAG = DecimalFieldView.class.getSimpleName();

    public DecimalFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        final EditText editText = getEditView();
        // A view keeps only one focus listener, so this one replaces the listener set by the
        // superclass. The setText inside it also fires the superclass text watcher before
        // onEditTextChanged runs again.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String rawText = editText.getText().toString();
                    String text = rawText.trim();
                    editText.setText(text);
                    onEditTextChanged(text);

                    // Redraws from the stored value, so valid input shows in formatted form. Text
                    // that failed to parse is replaced by the last valid value, or cleared if
                    // there was none.
                    updateEditView();
                    setErrors(getRowDescriptor().getErrors());
                }
            }
        });

        // color de background.
        RelativeLayout r = getEditTextLayout();
        boolean enabled;

        if (getRowDescriptor().isDisabled()) {
            enabled = false;

            r.setBackgroundColor(getColor("FORM_COLOR_BACKGROUND_DISABLED"));

            // Color de texto deshabilitado.
            setTextColor(editText, "FORM_COLOR_VALUE_DISABLED");

        } else {
            enabled = true;
            r.setBackgroundColor(getColor("FORM_COLOR_BACKGROUND"));

            // Color de texto habilitado
            setTextColor(editText, "FORM_COLOR_VALUE");
        }

        editText.setEnabled(enabled);

    }

    @Override
    protected void init() {
        super.init();

        EditText editText = getEditView();

        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Lets both comma and period through so onEditTextChanged can accept either separator; the
        // minus sign allows negative values.
        editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789,."));

        int textType = getRowDescriptor().getFormField().getTextType();

        int iconResource;
        // Text types 6 and 108 get their own icons. setFieldIcon leaves a password field's icon
        // unchanged.
        if (textType == 6) {
            iconResource = R.drawable.ic_decimal_type_6;
        } else if (textType == 108) {
            iconResource = R.drawable.ic_text_type_108;
        } else {
            iconResource = R.drawable.ic_decimal;
        }

        setFieldIcon(iconResource);

    }

    /**
     * Builds the display text in three steps: conversion, then formatDecimal, then an override
     * when the field's regular expression holds an integer precision. For text type 108 the result
     * is passed through StringUtils.padString with 5 and '0'.
     */
    private String formatValue(Value<Number> value) {
        try {
            // si el valor no es numérico, se intenta convertir desde String
            toBigDecimal(value);
        } catch (Exception e) {
            try {
                if (value.getType() == String.class) {
                    String v = (String) value.getGenericTypeValue();
                    BigDecimal x = new BigDecimal(v);
                    value = new Value<Number>(x);
                }

            } catch (Exception e1) {
                SystemUtils.Companion.logThrowable(e);
            }

        }
        BigDecimal bigDecimalVal = toBigDecimal(value);

        FormField f = getRowDescriptor().getFormField();

        String regularExpression = f.getRegularExpression();

        String formatedValue = formatDecimal(bigDecimalVal);

        if (!regularExpression.equals("")) {
            try {
                // Precision example: a regular expression "2" with the value 1.236 gives "1.24". A
                // non-integer expression is logged and the formatDecimal text is kept.
                int precision = Integer.parseInt(regularExpression);
                DecimalFormat df = new DecimalFormat("#");
                df.setMaximumFractionDigits(precision);
                formatedValue = df.format(bigDecimalVal);
            } catch (Exception e) {
                SystemUtils.Companion.logThrowable(e);

            }

        }

        if (f.getTextType() == 108) {
            formatedValue = StringUtils.padString(formatedValue, 5, '0');
        }

        return formatedValue;
    }

    private BigDecimal toBigDecimal(Value<Number> value) {
        Number number = value.getValue();
        // Numbers that are not BigDecimal go through double, so an Integer 7 becomes 7.0 with
        // scale 1. A BigDecimal keeps its own scale, such as 2 for 12.50.
        BigDecimal valueBigDecimal = BigDecimal.valueOf(number.doubleValue());
        if (number instanceof BigDecimal) {
            valueBigDecimal = (BigDecimal) number;
        }
        return valueBigDecimal;
    }

    private String formatDecimal(BigDecimal bigDecimal) {
        // For 12.50 the remainder 0.50, shifted by scale 2, gives 50, so up to 2 fraction digits
        // are kept and DecimalFormat prints "12.5". For 3.00 the shift gives 0, so it prints "3".
        // Separators follow the default locale.
        BigInteger fractionalPart = bigDecimal.remainder(BigDecimal.ONE).movePointRight(bigDecimal.scale()).abs().toBigInteger();

        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(bigDecimal.scale());
        if (fractionalPart.intValue() == 0) {
            // control para eliminar el decimal si no tiene mas valores que cero
            df.setMaximumFractionDigits(0);
        }

        return df.format(bigDecimal);
    }

    @Override
    protected void onEditTextChanged(String value) {
        try {

            // Empty text clears the value instead of failing the parse.
            if (value.equals("")) {
                onValueChanged(null);
            } else {
                try {
                    // se admite la coma como separador decimal
                    String pointText = value.replace(",", ".");
                    BigDecimal valueBigDecimal = new BigDecimal(pointText);
                    onValueChanged(new Value<BigDecimal>(valueBigDecimal));
                } catch (Exception e) {
                    // Retries with the raw text. If that also fails, as for "-" or "1.2.3", the
                    // NumberFormatException reaches the outer catch and is only logged, so no
                    // change is reported and the previous value stays.
                    BigDecimal valueBigDecimal = new BigDecimal(value);
                    onValueChanged(new Value<BigDecimal>(valueBigDecimal));
                }
            }
        } catch (NumberFormatException nfe) {
            SystemUtils.Companion.logThrowable(nfe);
        }
    }

    @Override
    protected void updateEditView() {
        String hint = getRowDescriptor().getHint(getContext());
        if (hint != null) {
            getEditView().setHint(hint);
        }
        Value valorVO = getRowDescriptor().getValue();
        try {
            if (valorVO != null) {
                String text = formatValue(valorVO);

                // si el recorte a la longitud máxima termina en separador decimal, se quita el separador
                int maxLength = getRowDescriptor().getFormField().getMaxLength();
                // Text is shortened only when the cut at maxLength ends on a separator. "123.45"
                // with maxLength 4 becomes "123", but with maxLength 5 the cut "123.4" ends on a
                // digit, so the full text stays.
                if (maxLength > 0 && text.length() > maxLength) {
                    String shorterString = text.substring(0, maxLength);
                    if (shorterString.endsWith(".") || shorterString.endsWith(",")) {
                        text = shorterString.substring(0, maxLength - 1);
                    }
                }

                // This setText fires the superclass watcher, which reparses the text and calls
                // setErrors(null) before updateErrors runs at the end.
                getEditView().setText(text);
            } else {
                getEditView().setText("");
            }
        } catch (Exception e) {
            String message = "Error en el parseo del campo: " + valorVO.getValue();
            SystemUtils.Companion.logWithThrowable(message, e);
        }
        if (getRowDescriptor().isDisabled()) {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND_DISABLED");
            getEditTextLayout().setBackgroundColor(backgroundColor);
            // Color de texto deshabilitado.
            setTextColor(getEditView(), "FORM_COLOR_VALUE_DISABLED");
            getEditView().setEnabled(false);
        } else {
            int backgroundColor = getColor("FORM_COLOR_BACKGROUND");
            getEditTextLayout().setBackgroundColor(backgroundColor);
            // Color de texto habilitado
            setTextColor(getEditView(), "FORM_COLOR_VALUE");
            getEditView().setEnabled(true);
        }
        // Errores
        super.updateErrors();

    }

}
