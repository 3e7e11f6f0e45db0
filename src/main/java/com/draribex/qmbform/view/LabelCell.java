/*
 * Base form row that shows a title, an optional tinted icon and an error line. BarcodeCell and
 * SearchableSpinnerCell build on it by calling super.init and super.update and by inflating their
 * own layout through getResource. init finds the three views and styles the title, update applies
 * the title, disabled state and icon, and setErrors and updateErrors refresh the error line from
 * the row descriptor when the form's settings allow errors.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welrotix.utilities.SystemUtils;

import java.util.List;

import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

public class LabelCell extends FormCell {

	private static final String TAG = LabelCell.class.getSimpleName();

	private TextView labelView;
	private AppCompatImageView iconView;
	private TextView errorView;

	public LabelCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	/**
	 * A plain label has nothing to reset; subclasses that hold a value override this.
	 */
	@Override
	public void clear() {
		// do nothing by default
	}

	@Override
	protected int getResource() {
		return R.layout.labeled_cell;
	}

	public TextView getTextView() {
		return labelView;
	}

	@Override
	protected void init() {

		super.init();

		// These ids must exist in whatever layout getResource returns, including the layouts of
		// subclasses.
		labelView = (TextView) findViewById(R.id.labelId);
		iconView = (AppCompatImageView) findViewById(R.id.iconId);
		errorView = (TextView) findViewById(R.id.errorId);

		setStyleId(labelView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

		try {
			RowDescriptor row = getRowDescriptor();
			if (row.getForm().getSettings().isShowErrors()) {
				setErrors(row.getErrors());
			}
			else {
				// INVISIBLE rather than GONE, so the row keeps room for the error line.
				this.errorView.setVisibility(View.INVISIBLE);
			}
		}

		catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}
	};

	/**
	 * The first message overwrites text left by an earlier call and later messages go on new
	 * lines, e.g. "Required" and "Too short" give "Required\nToo short".
	 */
	public void setErrors(List<ValidationError> errors){

		// If no errors exist
		if(errors == null || errors.size() == 0){

			// Hide the error for this row
			this.errorView.setVisibility(View.INVISIBLE);
		}

		// Else display the errors
		else{

			this.errorView.setVisibility(View.VISIBLE);

			boolean isFirstError = true;
			for(ValidationError error : errors){

				String message = error.getMessage(this.getContext());

				if(isFirstError){

					this.errorView.setText(message);
					isFirstError = false;
				}
				else{

					String allErrors = this.errorView.getText() + "\n" + message;
					this.errorView.setText(allErrors);
				}
			}
		}


	}

	@Override
	protected void update() {
		String title = getFormItemDescriptor().getTitle();
		labelView.setText(title);

		// Only a null title collapses the label; an empty string still leaves it visible.
		if (title == null) {
			labelView.setVisibility(View.GONE);
		}
		else {
			labelView.setVisibility(View.VISIBLE);
		}

		if (getRowDescriptor().isDisabled()){
			// Subclasses call this through super.update, so on a disabled spinner row the row
			// value is already null before the subclass reads its selection.
			getRowDescriptor().setValue(null);
			setTextColor(labelView, "FORM_COLOR_LABEL_DISABLED");
		}

		// Set the icon image
		if (iconView != null) {
			if (getRowDescriptor().hasIcon()) {
				iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.iconTint));

				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}

		try {

			RowDescriptor row = getRowDescriptor();

			if (row.getForm().getSettings().isShowErrors()) {
				setErrors(row.getErrors());
			}
			else {
				this.errorView.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}
	}

	/**
	 * Refreshes only the error line, with the same show-errors check as init and update; any
	 * exception from the descriptor chain is logged rather than thrown.
	 */
	public void updateErrors(){

		try{

			RowDescriptor row = getRowDescriptor();
			if(row.getForm().getSettings().isShowErrors()){

				setErrors(row.getErrors());
			}
			else{

				this.errorView.setVisibility(View.INVISIBLE);
			}

		}catch (Exception exception) {

			SystemUtils.Companion.logThrowable(exception);
		}
	}
}
