/*
 * Displays a date, time or date-time value in a read-only text field and stores the chosen Date in
 * the row's descriptor. pickerType selects the format in updateDateLabel and is passed to
 * openPickerFragment. That method shows a DateTimeDialogFragment seeded with the stored date or
 * the current time. The fragment calls back onDateSelected, which goes through onDateChanged to
 * refresh the text and report the new Value. init and update style the field from the descriptor's
 * disabled, required and error state, and taps on the text field go to onCellSelected.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.util.Calendar;
import java.util.Date;

import com.draribex.qmbform.view.DateSelectionCallback;
import com.draribex.qmbform.descriptor.RowDescriptor;
import app.util.DateFormats;
import com.welrotix.form.R;

public class DateFieldView extends DetailValueView implements DateSelectionCallback {

    private static final String logTag = DateFieldView.class.getSimpleName();

    /** Layout label reference */
    private TextView label;

    private RelativeLayout valueContainer;
    private EditText editText;

    private AppCompatImageView fieldIcon, labelIcon;

    /** Reference to error label */
    private TextView errorLabel;

    /** Current picker type */
    protected int pickerType;

    /**
     * Defaults pickerType to 0, which updateDateLabel formats as a date only.
     */
    public DateFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);

        // initial type
        pickerType = 0;
    }

    /** Constructor */
    public DateFieldView(Context context, RowDescriptor rowDescriptor, int pickerType) {
        super(context, rowDescriptor);

        // set picker
        this.pickerType = pickerType;
    }

    @Override
    public void clear() {
        // Clears only the displayed text; the descriptor's value and the hidden detail label are
        // unchanged.
        editText.setText("");
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    protected int getResource() {
        return R.layout.date_cell;
    }

    @Override
    public TextView getTextView() {
        return label;
    }

    @Override
    protected void init() {

        super.init();

        // reference layouts
        label = (TextView) findViewById(R.id.label);
        labelIcon = (AppCompatImageView) findViewById(R.id.required_icon);

        // reference to error label
        errorLabel = (TextView) findViewById(R.id.error_label);

        // create container linking editext with container
        valueContainer = (RelativeLayout) findViewById(R.id.value_container);

        // icon
        fieldIcon = (AppCompatImageView) findViewById(R.id.field_icon);

        // apply styles
        setStyleId(label, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

        // text field
        editText = (EditText) findViewById(R.id.value_text);
        // With no key listener and no focus, the field cannot be typed into or raise the keyboard,
        // so the value changes only through a picker. The click listener still fires and forwards
        // to onCellSelected.
        editText.setKeyListener(null);
        editText.setFocusable(false);
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFieldView.this.onCellSelected();
            }
        });

        setStyleId(editText, "FORM_APPEARANCE_TEXT_VALUE", "FORM_COLOR_VALUE");
        setTextColor(editText, "FORM_COLOR_VALUE");

        // container background
        int layoutBackground = getColor("FORM_COLOR_BACKGROUND");
        valueContainer.setBackgroundColor(layoutBackground);

        // check for errors when loading value
        try {

            // load current descriptor
            RowDescriptor descriptor = getRowDescriptor();

            // if has errors activated but not displayed, load errors
            if (descriptor.getSectionDescriptor().getFormDescriptor().isShowingErrors())
                setErrors(descriptor.getErrors());

                // else, hide error label
            else errorLabel.setVisibility(INVISIBLE);

        } catch (Exception e) {

            // Any exception while reaching the form descriptor or setting errors is logged rather
            // than thrown, so cell setup continues.
            SystemUtils.Companion.logException(e);
        }

    }

    /** Initializes date picker style */
    protected void initDatePicker(Calendar calendar) {

    }

    /** Callback after cancellation */
    public void onCancelSelection() {

    }

    @Override
    public void onCellSelected() {

        super.onCellSelected();
    }

    /**
     * Shows the new date with the detail label not greyed, stores it as the row's value, and then
     * runs the parent class's update rather than this class's override. As a result, the title,
     * required icon and error label are not refreshed here.
     */
    public void onDateChanged(Date date) {

        // update label
        updateDateLabel(date, false);

        // notify descriptor
        onValueChanged(new Value<>(date));

        super.update();
    }

    /**
     * Entry point from DateTimeDialogFragment, registered by setCallback in openPickerFragment.
     */
    @Override
    public void onDateSelected(Date date) {
        onDateChanged(date);
    }

    /** Create time picker fragment */
    public void openPickerFragment(int pickerType) {

        // reference to context
        FragmentActivity activity = (FragmentActivity) getContext();

        // remove previous time picker fragment
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // getContext must be a FragmentActivity for the cast above to succeed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An earlier picker with the shared tag is removed in the same transaction that shows the
        // new one, and adding to the back stack lets Back pop the dialog.
        Fragment prev = fragmentManager.findFragmentByTag("dateTimePickerDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        // fragment
        Date actualDate = new Date();

        // current value
        Value currentValue = getRowDescriptor().getValue();

        // fragment reference
        boolean hasValueLoadedBefore = currentValue != null && currentValue.getValue() != null;

        // Seeds the picker with the stored Date when one exists and otherwise with the current
        // time; a stored value that is not a Date makes the cast throw.
        DateTimeDialogFragment dateTimePicker = DateTimeDialogFragment.newInstance(
                pickerType,
                hasValueLoadedBefore ? (Date) currentValue.getValue() : actualDate
        );

        // set callback for updates
        dateTimePicker.setCallback(this);

        // create fragment
        dateTimePicker.show(transaction, "dateTimePickerDialog");
    }

    /** Updates image icon */
    public void setFieldIcon(int icon) {
        fieldIcon.setImageResource(icon);
    }

    @Override
    protected void update() {

        // form cell label
        String textName = getFormItemDescriptor().getTitle();
        // Only a null title hides the label; an empty string leaves it visible and blank.
        label.setText(textName);

        // hide layout if label is empty
        label.setVisibility(textName == null ? View.GONE : View.VISIBLE);

        try {

            // previous value if had one
            Value currentValue = getRowDescriptor().getValue();

            // With a stored date, the text is formatted and styled by updateDateLabel; without
            // one, the field keeps whatever text it had.
            if (currentValue != null && currentValue.getValue() != null) {

                updateDateLabel(
                        (Date) currentValue.getValue(),
                        getRowDescriptor().isDisabled()
                );

            } else {

                new Value<>(new Date());
            }

        } catch (Exception e) {


        }

        // label / button state
        if (getRowDescriptor().isDisabled()) {

            // A disabled row greys the label and makes the whole cell neither clickable nor
            // enabled.
            setTextColor(label, "FORM_COLOR_LABEL_DISABLED");

            // disable label
            setClickable(false);
            setEnabled(false);
        }

        // icon of required cell
        if (labelIcon != null) {

            if (getRowDescriptor().isRequired()) {

                int colorToApply = ContextCompat.getColor(getContext(), R.color.required_icon_color);
                labelIcon.setColorFilter(colorToApply);
                labelIcon.setVisibility(View.VISIBLE);

            } else labelIcon.setVisibility(View.GONE);
        }

        // check for errors when loading value
        try {

            // load current descriptor
            RowDescriptor descriptor = getRowDescriptor();

            // if has errors activated but not displayed, load errors
            if (descriptor.getSectionDescriptor().getFormDescriptor().isShowingErrors())
                setErrors(descriptor.getErrors());

            // else, hide error label
            else errorLabel.setVisibility(INVISIBLE);

        } catch (Exception e) {

            // Errors are shown only while the form is showing errors; otherwise the error label is
            // made INVISIBLE, which keeps its space so the layout does not shift. Any failure is
            // logged.
            SystemUtils.Companion.logException(e);
        }

    }

    /** Sets date + time label */
    protected void updateDateLabel(Date fieldDate, boolean disable) {

        // new date
        String textVal = "";

        // pickerType 0 formats a date, 1 a time and 2 both; any other value leaves the text empty.
        // For example, a type 1 field shows only the time part of the stored Date.
        switch (pickerType) {

            case 0:

                textVal = DateFormats.formatDate(fieldDate);
                break;

            case 1:

                textVal = DateFormats.formatTime(fieldDate);
                break;

            case 2:

                textVal = DateFormats.formatDateTime(fieldDate);
                break;
        }

        // detail label can be disabled
        TextView detailLabel = getDetailTextView();

        // set text
        detailLabel.setText(textVal);
        // The detail label gets the same text but is always hidden; the user sees the edit text.
        detailLabel.setVisibility(View.GONE);

        // set text
        editText.setText(textVal);

        // change color if disable
        if (getRowDescriptor().isDisabled()) {

            // Background and value color follow the descriptor's disabled flag, not the disable
            // parameter.
            int disabledBackground = getColor("FORM_COLOR_BACKGROUND_DISABLED");
            valueContainer.setBackgroundColor(disabledBackground);
            setTextColor(editText, "FORM_COLOR_VALUE_DISABLED");

        } else {

            int normalBackground = getColor("FORM_COLOR_BACKGROUND");
            valueContainer.setBackgroundColor(normalBackground);
            setTextColor(editText, "FORM_COLOR_VALUE");
        }

        // The parameter only greys the hidden detail label. onDateChanged passes false, and update
        // passes the descriptor's disabled flag.
        if (disable) {
            detailLabel.setEnabled(false);
            setTextColor(detailLabel, "FORM_COLOR_VALUE_DISABLED");
        }
    }

}
