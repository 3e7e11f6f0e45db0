/*
 * A date cell that opens picker type 2 when the cell is selected and the row is not disabled. It
 * turns the chosen year, month and day into a Date and passes it to onDateChanged.
 */
package com.draribex.qmbform.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class DatePickerCell extends DateFieldView implements DatePickerDialog.OnDateSetListener {
    private static final String TAG = DatePickerCell.class.getSimpleName();

    public DatePickerCell(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor, 2);
    }

    @Override
    public void onCellSelected() {
        super.onCellSelected();
        if (!getRowDescriptor().isDisabled()) {
            openPickerFragment(2);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current time of day, and its month is zero-based like
        // DatePickerDialog's, so monthOfYear is passed through unchanged.
        calendar.set(year, monthOfYear, dayOfMonth);
        onDateChanged(new Date(calendar.getTimeInMillis()));
    }

    @Override
    protected void updateDateLabel(Date date, boolean disable) {
        // Forces picker type 2 before the base class formats the label.
        pickerType = 2;
        super.updateDateLabel(date, disable);
    }
}
