/*
 * Searchable spinner row that keeps all of SearchableSpinnerCell's behavior and only swaps in the
 * compact_spinner_cell layout, which must carry the same view ids.
 */
package com.draribex.qmbform.view;

import android.content.Context;

import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class CompactSpinnerCell extends SearchableSpinnerCell {

	public CompactSpinnerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	protected int getResource() {
		return R.layout.compact_spinner_cell;
	}
}
