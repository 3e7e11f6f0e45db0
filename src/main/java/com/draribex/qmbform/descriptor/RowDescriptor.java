/*
 * A row is the unit that cells display and FormManager fills and validates. Its tag serves as the
 * field name and its title as the label. The line back link, set by FormLine.addRow, is how it
 * finds its section and form. getErrors combines the mandatory flag, isEmpty and the validator
 * list, and the many aliased getters read the same few fields.
 */
package com.draribex.qmbform.descriptor;

import android.content.Context;

import com.draribex.qmbform.validation.FieldValidator;
import com.welrotix.form.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One field of a form: its row type (which cell shows it), value, options, validators and the
 * field configuration. The tag is the field name, the title its label.
 */
public class RowDescriptor<T> extends FormItemDescriptor {

    private String rowType;
    private Value<T> value;
    private String altValue;
    private String defaultValue;
    private boolean mandatory;
    /**
     * Held as a Boolean so setDisabled can take null; isDisabled treats null as enabled.
     */
    private Boolean disabled = Boolean.FALSE;
    private FormField formField;
    /**
     * Starts as an empty list, but setOptions replaces it with whatever list the caller passes.
     */
    private List<SelectOption> options = new ArrayList<>();
    /**
     * Final and only appended to. setValidator adds rather than replaces, so calling it twice
     * keeps both rules.
     */
    private final List<FieldValidator> validators = new ArrayList<>();
    private FormLine line;

    public RowDescriptor() {
        super(null, null);
    }

    /**
     * The title stays null until setLabel, and BaseFieldView hides the label while it is null.
     */
    public static RowDescriptor create(String tag, String rowType) {
        RowDescriptor row = new RowDescriptor();
        row.setTag(tag);
        row.rowType = rowType;
        return row;
    }

    public String getRowType() {
        return rowType;
    }

    public String getFieldName() {
        return getTag();
    }

    public String getDescription() {
        return getTitle();
    }

    public void setLabel(String label) {
        setTitle(label);
    }

    public Value<T> getValue() {
        return value;
    }

    public Value<T> value() {
        return value;
    }

    public void setValue(Value<T> value) {
        this.value = value;
    }

    public Object getValueData() {
        // Unwraps the holder, so callers see null both when no Value is set and when the Value
        // holds null.
        return value == null ? null : value.getValue();
    }

    public Object getSelectedValue() {
        return getValueData();
    }

    public String getAltValue() {
        return altValue;
    }

    public void setAltValue(String altValue) {
        this.altValue = altValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The default value, shown as the hint of an empty field; null when there is none. */
    public String getHint(Context context) {
        return defaultValue;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isRequired() {
        return mandatory;
    }

    public Boolean getRequired() {
        return mandatory;
    }

    /** Mandatory rows carry the marker icon. */
    public boolean hasIcon() {
        return mandatory;
    }

    public boolean showsIcon() {
        return hasIcon();
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled != null && disabled;
    }

    public Boolean getDisabled() {
        return isDisabled();
    }

    public boolean isReadOnly() {
        // Read-only comes only from the field configuration; without one, a row is never
        // read-only.
        return formField != null && formField.isReadOnly();
    }

    public boolean isSigned() {
        return false;
    }

    public void setFormField(FormField formField) {
        this.formField = formField;
    }

    public FormField getField() {
        return formField;
    }

    public FormField getFormField() {
        return formField;
    }

    public FormField getFieldConfig() {
        return formField;
    }

    public String getValueFormat() {
        // The regular expression of the field configuration, or null when there is no
        // configuration.
        return formField == null ? null : formField.getRegularExpression();
    }

    public void setOptions(List<SelectOption> options) {
        this.options = options;
    }

    public List<SelectOption> getOptions() {
        return options;
    }

    public List<SelectOption> getSelectorOptions() {
        return options;
    }

    /** Adds a validator; a row can have several (e.g. a type check and a range). */
    public void setValidator(FieldValidator validator) {
        validators.add(validator);
    }

    public List<FieldValidator> getValidators() {
        return validators;
    }

    void setLine(FormLine line) {
        this.line = line;
    }

    public FormSection getSectionDescriptor() {
        return line == null ? null : line.getSectionDescriptor();
    }

    public FormSection getSection() {
        return getSectionDescriptor();
    }

    @Override
    public FormManager getForm() {
        return line == null ? null : line.getForm();
    }

    /** True when there is no value, or it is null, an empty string or an empty list. */
    public boolean isEmpty() {
        Object data = getValueData();
        // Example: a value holding "" or an empty list is empty, but a single space or the number
        // 0 is not.
        return data == null || "".equals(data) || (data instanceof Collection && ((Collection<?>) data).isEmpty());
    }

    /**
     * An empty mandatory row gives the required error; a filled row gives the errors of its
     * validators. An empty optional row has none.
     */
    public List<ValidationError> getErrors() {
        List<ValidationError> errors = new ArrayList<>();
        // Emptiness is checked before the validators, so validate is only ever called with
        // non-null value data.
        if (isEmpty()) {
            // Returns at once, so an empty mandatory row yields exactly one error whatever its
            // validators are.
            if (mandatory) errors.add(new ValidationError(this, R.string.required_value));
            return errors;
        }
        for (FieldValidator validator : validators) {
            ValidationError error = validator.validate(this);
            // A null result means the rule passed. Each failing rule adds one error, so one value
            // can produce several.
            if (error != null) errors.add(error);
        }
        return errors;
    }

    public List<ValidationError> getValueErrors() {
        return getErrors();
    }

    public List<ValidationError> getValidationErrors() {
        return getErrors();
    }
}
