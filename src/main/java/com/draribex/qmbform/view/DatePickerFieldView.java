/*
 * Date-only variant of DateFieldView. A tap on an enabled row opens the picker fragment in type 0,
 * and a date set through DatePickerDialog is turned into a Date and stored through onDateChanged.
 */
package com.draribex.qmbform.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.welrotix.form.R;

public class DatePickerFieldView extends DateFieldView implements DatePickerDialog.OnDateSetListener {

    private static final String logTag = DatePickerFieldView.class.getSimpleName();

    public DatePickerFieldView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor, 0);
    }

    @Override
    protected int getResource() {
        return R.layout.date_cell;
    }

    @Override
    public void onCellSelected() {
        super.onCellSelected();

        // only when enabled
        if (!getRowDescriptor().isDisabled()) {

            // open picker
            openPickerFragment(0);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The Calendar starts at the current moment, and set changes only year, month and day, so
        // the stored Date keeps the present time of day; month is zero-based, as DatePickerDialog
        // passes it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        onDateChanged(new Date(calendar.getTimeInMillis()));
    }
}
