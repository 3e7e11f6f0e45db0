package com.draribex.qmbform.view;

import android.content.Context;

import z4.RowDescriptor;

/**
 * BasePickerView built with a fixed third argument of 1.
 */
public class PickerCell extends BasePickerView {


	public PickerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor, 1);
	}
}
