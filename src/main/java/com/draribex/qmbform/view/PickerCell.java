package com.draribex.qmbform.view;

import android.content.Context;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * BasePickerView built with a fixed third argument of 1.
 */
public class PickerCell extends DateFieldView {


	public PickerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor, 1);
	}
}
