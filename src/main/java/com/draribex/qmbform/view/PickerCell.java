package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * DateFieldView built with a fixed pickerType of 1 (time).
 */
public class PickerCell extends DateFieldView {


	public PickerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor, 1);
	}
}
