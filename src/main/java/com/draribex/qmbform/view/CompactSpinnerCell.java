package com.draribex.qmbform.view;

import android.content.Context;

import v4.Layouts;

import z4.RowDescriptor;

/**
 * Reuses SearchableSpinnerCell and only swaps in its own layout.
 */
public class CompactSpinnerCell extends SearchableSpinnerCell {

	public CompactSpinnerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	protected int getResource() {
		return Layouts.compactSpinnerCell;
	}
}
