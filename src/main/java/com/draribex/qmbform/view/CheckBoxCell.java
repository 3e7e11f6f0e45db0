/*
 * Form row that shows a title next to a tinted check box and keeps the box in step with the row's
 * Boolean value. init looks up the views, tints the box with the form's primary color and sends
 * every check change to onValueChanged. update then applies the title, the enabled state and its
 * tint, the stored value, the icon and the error line to those views. Errors are drawn by
 * setErrors, which init and update call only when the form's settings ask for errors to be shown.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.util.List;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.ValidationError;

public class CheckBoxCell extends FormCell {

	private static final String TAG = CheckBoxCell.class.getSimpleName();

	private TextView labelView;
	private AppCompatCheckBox checkBox;
	private AppCompatImageView iconView;
	private TextView errorView;

	public CheckBoxCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	public void clear() {
		checkBox.setChecked(false);
	}

	/**
	 * Exposes the check box view; the field is only set once init has run.
	 */
	public CheckBox getCheckBox() {
		return this.checkBox;
	}

	@Override
	protected int getResource() {
		return R.layout.check_box_cell;
	}

	@Override
	protected void init() {
		super.init();

		labelView = (TextView) findViewById(R.id.labelId);
		checkBox = (AppCompatCheckBox) findViewById(R.id.checkBoxId);
		iconView = (AppCompatImageView) findViewById(R.id.iconId);
		errorView = (TextView) findViewById(R.id.errorId);

		setStyleId(labelView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");
		setStyleId(checkBox, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

		// Set the color of the check box
		ColorStateList colorStateList = new ColorStateList(
				new int[][]{
						new int[]{}
				},
				new int[]{
						FormController.primaryColor
				}
		);

		// A single empty state set matches every state, so the box takes the primary color whether
		// checked, unchecked or pressed; update later swaps this tint according to the disabled
		// flag.
		checkBox.setSupportButtonTintList(colorStateList);

		checkBox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					onValueChanged(new Value<>(isChecked));
				}
			}
		);

		// Here a null error list skips setErrors, and with errors turned off the error view is
		// left as the layout defines it.
		try {
			RowDescriptor row = getRowDescriptor();
			if (row.getForm().getSettings().isShowErrors()) {
				List<ValidationError> errors = row.getErrors();
				if(errors != null){
					setErrors(errors);
				}
			}
		}
		catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}
	}

	/**
	 * A null or empty list hides the error line. Otherwise the messages are shown joined with
	 * newlines.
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

			// The first message replaces whatever text an earlier call left, and each later one is
			// appended on a new line: messages "Required" and "Too long" end as "Required\nToo
			// long".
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

		// Set the color of the check box
		if(getRowDescriptor().isDisabled()){

			this.checkBox.setEnabled(false);
			int disabledValueColor = this.getColor("FORM_COLOR_VALUE_DISABLED");

			// The same single empty state set as in init, so the disabled value color applies in
			// every state.
			ColorStateList colorStateList = new ColorStateList(
					new int[][]{
							new int[]{}
					},
					new int[]{
							disabledValueColor
					}
			);

			checkBox.setSupportButtonTintList(colorStateList);
		}

		else{

			// Re-enabling and restoring the primary tint here means a row that goes from disabled
			// back to enabled is drawn correctly on its next update.
			this.checkBox.setEnabled(true);

			// Set the color of the check box
			ColorStateList colorStateList = new ColorStateList(
					new int[][]{
							new int[]{}
					},
					new int[]{
							FormController.primaryColor
					}
			);

			checkBox.setSupportButtonTintList(colorStateList);
		}

		try {

			// An absent value is reported as false through onValueChanged, the same path a user
			// toggle takes; the box itself is not touched in that branch.
			Value<Boolean> value = getRowDescriptor().getValue();
			if(value != null) {
				// The listener from init is already attached, so this call also reports through
				// onValueChanged when it flips the box; a null wrapped Boolean throws on unboxing
				// and the catch leaves the box unchecked.
				checkBox.setChecked(value.getValue());
			}
			else{

				this.onValueChanged(new Value<>(false));
			}
		}
		catch (Exception ex) {

			checkBox.setChecked(false);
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

		// Unlike init, a null list is passed through here and hides the error line; with errors
		// off the error view is not touched.
		try {
			RowDescriptor row = getRowDescriptor();
			if (row.getForm().getSettings().isShowErrors()) {

				setErrors(row.getErrors());
			}
		}
		catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}
	}

}
