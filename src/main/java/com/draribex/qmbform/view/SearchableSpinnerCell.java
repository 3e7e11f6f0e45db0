/*
 * Form row that lets the user pick one of the row descriptor's options from a searchable dialog
 * spinner and reports the chosen option's value. Most of the work happens in update: after
 * LabelCell's update it builds an OptionAdapter and a list of SearchableItems from the same
 * options and restores the selection from the row's selected value. It then styles the dialog and
 * attaches itemListener, which maps a picked position back to its option through the adapter.
 * clear resets the selection with that listener detached.
 */
package com.draribex.qmbform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.searchablespinner.SearchableItem;
import com.welrotix.searchablespinner.SearchableSpinner;

import java.util.ArrayList;
import java.util.List;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import com.draribex.qmbform.view.OptionAdapter;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;

public class SearchableSpinnerCell extends LabelCell {
	private SearchableSpinner spinner;
	private AppCompatImageView iconView;

	private OptionAdapter adapter;
	/**
	 * Kept as a field so clear can put the same listener back; it stays null until the first
	 * update.
	 */
	AdapterView.OnItemSelectedListener itemListener;

	public SearchableSpinnerCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	public void clear() {
		// Detaching first keeps the reset to -1 from reaching onItemSelected; if update has not
		// run yet, itemListener is null and no listener is reattached.
		spinner.setOnItemSelectedListener(null);
		spinner.setSelection(-1);
		spinner.setOnItemSelectedListener(itemListener);
	}

	@Override
	protected int getResource() {
		return R.layout.searchable_spinner_cell;
	}

	@Override
	protected void init() {
		super.init();

		spinner = (com.welrotix.searchablespinner.SearchableSpinner) findViewById(R.id.spinnerId);
		iconView = (AppCompatImageView) findViewById(R.id.iconId);
	}

	@Override
	public void onCellSelected() {
		super.onCellSelected();
	}

	@Override
	protected void update() {
		super.update();

		List<SelectOption> options = getRowDescriptor().getOptions();
		if (options.size() > 0) {
			this.adapter = new OptionAdapter(getContext(),
					android.R.layout.simple_spinner_item,
					android.R.layout.simple_spinner_dropdown_item,
					options);

			// Convert my list to a list of SearchItem here
			List<SearchableItem> searchableItems = new ArrayList<>();
			// Each item's id is its position in options.
			int index = 0;
			// Items are added in the same order the adapter receives the options, which
			// onItemSelected relies on when it looks a position up in the adapter.
			for (SelectOption option : options) {
				searchableItems.add(new SearchableItem(index++, option.getTitle()));
			}
			spinner.setItems(searchableItems);

			try {
				Object value = getRowDescriptor().getSelectedValue();
				if (value != null) {
					// The stored value is mapped back to a position in options; a missing value or
					// any exception falls back to -1, the same no-selection position clear uses.
					spinner.setSelection(SelectOption.indexOf(value, options));
				} else {
					spinner.setSelection(-1);
				}
			} catch (Exception ex) {
				spinner.setSelection(-1);
			}

			spinner.setDialogTitle(this.getFormItemDescriptor().getTitle());
			// The adapter is given the position the spinner actually ended on, so both agree on
			// the current choice.
			adapter.setSelectedPosition(spinner.getSelectedItemPosition());
			spinner.setDialogMainColor(FormController.primaryColor);
			spinner.setDialogCancelButtonText(context.getString(R.string.cancel));
		}
		else {

			// With no options there is nothing to pick, so an alert is shown instead; because this
			// runs in update, it appears each time the row is updated with an empty list.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder.setTitle(R.string.no_options_title);
			builder.setMessage(R.string.no_options_message);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		// A fresh listener is created and attached on every update, replacing the previous one.
		itemListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

				SearchableSpinnerCell.this.adapter.setSelectedPosition(position);
				SelectOption selectedOption = SearchableSpinnerCell.this.adapter.getItem(position);
				onValueChanged(new Value<>(selectedOption.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		};
		spinner.setOnItemSelectedListener(itemListener);

		// Set the border color for the spinner based on whether or not the row is Disabled
		ColorStateList colorStateList = new ColorStateList(
				new int[][]{
						new int[]{}
				},
				new int[]{
						FormController.primaryColor
				}
		);

		ColorStateList colorStateListGray = new ColorStateList(
				new int[][]{
						new int[]{}
				},
				new int[]{
						ContextCompat.getColor(getContext(), R.color.disabledTint)
				}
		);

		// Set the icon image
		if (iconView != null) {
			if (getRowDescriptor().hasIcon()) {
				iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.iconTint));

				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}

		// Disabled rows get the gray border and are switched off; otherwise the primary color and
		// enabled state are restored, so a change of the flag shows on the next update.
		if (getRowDescriptor().isDisabled()) {

			//Set the border color to Gray
			this.spinner.setBackgroundTintList(
					colorStateListGray);

			this.spinner.setEnabled(false);
		}
		else {

			//Set the border color to the accent color
			this.spinner.setBackgroundTintList(
					colorStateList);

			this.spinner.setEnabled(true);
		}

	}
}
