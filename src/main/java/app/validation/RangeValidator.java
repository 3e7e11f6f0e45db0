package app.validation;

import android.text.InputFilter;

import com.draribex.qmbform.descriptor.FormField;
import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

import com.welrotix.form.R;

import com.draribex.qmbform.validation.FieldValidator;

public class RangeValidator implements FieldValidator {

    /**
     * regExp holds a number of decimals, not a pattern. Example: 5.0 gives "5.00" for "2" and "5"
     * for "0". An empty or non-numeric value keeps "5.0". Formatting follows the default locale.
     */
    private String formatValue(double value, String regExp) {
        // Valor por defecto
        String result = String.format("%s", value);

        // Formatear valor si no está vacía la expresión
        if (!regExp.equals("")) {

            try {
                // Parsear el número de decimales
                int decimals = Integer.parseInt(regExp);

                if (decimals > 0) {
                    // Número de decimales > 0
                    result = String.format("%." + decimals + "f", value);
                } else {
                    // Número de decimales <= 0 (se descartan los decimales)
                    result = String.format("%d", (long) value);
                }
            } catch (Exception e) {
                SystemUtils.Companion.logException(e);
            }
        }

        return result;
    }

    @Override
    public InputFilter[] getInputFilters() {
        return null;
    }

    @Override
    public ValidationError validate(RowDescriptor descriptor) {
        ValidationError error = null;

        try {
            // A non-numeric value throws here; the exception is logged and the value passes with no
            // error.
            double doubleValue = ((Number) descriptor.getValue().getValue()).doubleValue();

            FormField field = descriptor.getFormField();

            double maxValue = field.getMaxValue();
            double minValue = field.getMinValue();
            String regExp = field.getRegularExpression();

            // Validar valor mayor al máximo
            if (maxValue != Double.MIN_VALUE && doubleValue > maxValue) {
                String strMaxValue = formatValue(maxValue, regExp);
                error = new ValidationError(descriptor, R.string.max_value_exceeded, strMaxValue);
            }

            // Validar valor menor al mínimo
            if (minValue != Double.MIN_VALUE && doubleValue < minValue) {
                String strMinValue = formatValue(minValue, regExp);
                error = new ValidationError(descriptor, R.string.min_value_not_reached, strMinValue);
            }

        } catch (Exception e) {
            SystemUtils.Companion.logException(e);
        }

        return error;
    }
}
