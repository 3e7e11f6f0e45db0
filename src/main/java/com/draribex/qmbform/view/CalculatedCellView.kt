/*
 * Shows a single calculated number in a form row as text with two decimals, along with a label, a
 * required-field icon, validation messages and an action button. init binds the views from the
 * calculated_cell layout and sets up the button, and update redraws everything from rowDescriptor.
 * onValueCalculated hands a new number to onValueChanged and then calls update, so the text on
 * screen follows the descriptor. Button clicks go to the form descriptor's rowButtonListener. The
 * view fields are lateinit, so init must run before update, clear or setErrors are called.
 */
package com.draribex.qmbform.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.draribex.qmbform.descriptor.Value
import com.welrotix.utilities.SystemUtils
import com.draribex.qmbform.FormController
import com.welrotix.form.R
import com.draribex.qmbform.descriptor.RowDescriptor
import com.draribex.qmbform.descriptor.ValidationError

class CalculatedCellView(context: Context, rowDescriptor: RowDescriptor<*>) :
    FormCell(context, rowDescriptor) {

    private val logTag = CalculatedCellView::class.java.simpleName

    private val disabledValueColor: Int = getColor("FORM_COLOR_VALUE_DISABLED")

    private lateinit var mandatoryIcon: AppCompatImageView
    private lateinit var labelView: TextView
    private lateinit var valueLayout: RelativeLayout
    private lateinit var valueView: TextView
    private lateinit var actionButton: AppCompatButton

    private lateinit var errorView: TextView

    override fun getResource(): Int {
        return R.layout.calculated_cell
    }

    /**
     * Binds every lateinit view. Calling update, clear or setErrors before this throws
     * UninitializedPropertyAccessException.
     */
    override fun init() {
        super.init()

        mandatoryIcon = findViewById(R.id.mandatory)
        labelView = findViewById(R.id.label)
        valueLayout = findViewById(R.id.value_layout)
        valueView = findViewById(R.id.value)
        actionButton = findViewById(R.id.button)

        errorView = findViewById(R.id.error)

        setStyleId(labelView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL")

        // A single empty state set matches every view state, so the button gets one tint whether
        // it is pressed, focused or idle.
        val buttonColorStates = arrayOf(intArrayOf())
        val buttonStateColors = intArrayOf(FormController.primaryColor)

        val buttonColors = ColorStateList(buttonColorStates, buttonStateColors)
        actionButton.supportBackgroundTintList = buttonColors
        actionButton.setOnClickListener { view -> onButtonClicked(view) }

        // Errors are shown only when the form has validation turned on. Any exception while
        // walking section to form is logged so the cell still finishes building.
        try {
            if (rowDescriptor.sectionDescriptor.formDescriptor.isValidationEnabled) {
                val validationError = rowDescriptor.validationErrors
                validationError?.let { setErrors(it) }
            }
        } catch (e: Exception) {
            SystemUtils.logException(e)
        }
    }

    override fun clear() {
        valueView.text = ""
    }

    fun onValueCalculated(value: Double) {
        onValueChanged(Value(value))
        update()
    }

    /**
     * Null or an empty list hides the error view. Otherwise the first message replaces any old
     * text, so earlier calls don't pile up. Later messages are added on new lines, so errors "A"
     * and "B" show as "A\nB".
     */
    fun setErrors(errors: List<ValidationError>?) {
        if (errors.isNullOrEmpty()) {
            errorView.visibility = View.GONE
            return
        }
        errorView.visibility = View.VISIBLE
        var first = true
        for (error in errors) {
            val errorText: String = error.getMessage(context)
            if (first) {
                errorView.text = errorText
                first = false
            } else {
                errorView.text = "${errorView.text}\n$errorText"
            }
        }
    }

    /**
     * Reads title, required flag, errors, value and disabled flag from the descriptors on every
     * call, so it can be called again after any of them change.
     */
    override fun update() {
        val label = formItemDescriptor.title
        label?.let {
            labelView.text = it
            labelView.visibility = View.VISIBLE
        } ?: run {
            labelView.visibility = View.GONE
        }

        val mandatory = rowDescriptor.required
        if (mandatory) {
            mandatoryIcon.setColorFilter(ContextCompat.getColor(mandatoryIcon.context, R.color.mandatory_icon_color))
            mandatoryIcon.visibility = View.VISIBLE
        } else {
            mandatoryIcon.visibility = View.GONE
        }

        val backgroundColor: Int = getColor("FORM_COLOR_BACKGROUND")
        valueLayout.setBackgroundColor(backgroundColor)

        try {
            if (rowDescriptor.sectionDescriptor.formDescriptor.isValidationEnabled) {
                val validationError = rowDescriptor.validationErrors
                validationError?.let { setErrors(it) }
            }

            // A null value leaves the previous text in place. If formatting fails, the raw value
            // is logged and the old text also stays.
            val value = rowDescriptor.value
            value?.run {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val formattedValue = formatValue(this as Value<Number>)
                    valueView.text = formattedValue
                } catch (e: Exception) {
                    SystemUtils.logWithContext("Error en el parseo del campo: ${this.value}")
                }
            }
        } catch (e: Exception) {
            SystemUtils.logException(e)
        }

        // A disabled row turns off the button and tints it with the disabled color. An enabled row
        // gets the primary color again, so switching back and forth works both ways.
        actionButton.isEnabled = !rowDescriptor.disabled

        val disabled = rowDescriptor.disabled
        actionButton.supportBackgroundTintList = if (disabled) {
            ColorStateList(arrayOf(intArrayOf()), intArrayOf(ContextCompat.getColor(actionButton.context, R.color.disabled_button_color)))
        } else {
            ColorStateList(arrayOf(intArrayOf()), intArrayOf(FormController.primaryColor))
        }
    }

    private fun onButtonClicked(view: View) {
        // If no rowButtonListener is set, the click does nothing.
        val formController = rowDescriptor.sectionDescriptor.formDescriptor.rowButtonListener
        formController?.onRowButtonClicked(rowDescriptor)
    }

    /**
     * Turns the value into a number, then formats it with two decimals using String.format and the
     * default locale. For example, 1234.5 becomes "1234.50", and the decimal separator depends on
     * the device locale.
     */
    private fun formatValue(value: Value<Number>): String {
        var numberValue = value
        try {
            // First checks whether the stored value can become a Double directly. If it can't and
            // its type is String, the text is parsed instead, so "3.14159" becomes 3.14. If the
            // parse also fails, it is logged, and the conversion below throws into update's catch.
            numberValue.value.toDouble()
        } catch (e: Exception) {
            try {
                // Values stored as text are parsed into a number
                if (numberValue.type == String::class.java) {
                    val stringToDouble = (numberValue.genericTypeValue as String).toDouble()
                    numberValue = Value<Number>(stringToDouble)
                }
            } catch (e: Exception) {
                SystemUtils.logException(e)
            }
        }

        val doubleValue = numberValue.value.toDouble()
        rowDescriptor.valueFormat
        val formattedValue = "%.2f".format(doubleValue)
        return formattedValue
    }
}
