/*
 * Form row for a time of day: selecting an enabled row opens the picker in mode 1, and the chosen
 * hour and minute become a Date passed to onDateChanged.
 */
package com.draribex.qmbform.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.welrotix.form.R;

public class TimePickerCell extends PickerCell implements TimePickerDialog.OnTimeSetListener {

	private final static String TAG = TimePickerCell.class.getSimpleName();

	public TimePickerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	protected void init() {

		super.init();
		this.setFieldIcon(R.drawable.clock_icon);

		this.pickerType = 1;

		this.update();
	}

	@Override
	public void onCellSelected() {
		super.onCellSelected();
		// Disabled rows still run the parent's selection handling but never open the picker.
		if (getRowDescriptor().isDisabled()) {
			return;
		}

		this.openPickerFragment(1);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute are replaced, so the date, seconds and milliseconds come from the
		// current moment; picking 14:05 gives today at 14:05.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		onDateChanged(calendar.getTime());
	}
}
