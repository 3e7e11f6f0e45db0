package com.draribex.qmbform.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;
import com.welrotix.utilities.TextEscaper;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import vision.BarcodeParcel;

import com.draribex.qmbform.descriptor.RowDescriptor;

/**
 * Shows a scanned barcode in a read-only text field under the row title. Taps on the field go to
 * the form's click listener.
 */
public class BarcodeCell extends LabelCell  {

	private static String TAG = BarcodeCell.class.getSimpleName();

	private TextView errorView;

	private AppCompatImageView iconView;

	private TextView titleView;
	private TextView valueView;

	private String barcode;

	private RelativeLayout container;

	private EditText valueField;

	public BarcodeCell(Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	public void clear(){

		valueField.setText(""); //Empty the value field
	}

	@Override
	protected int getResource() {
		return R.layout.barcode_cell;
	}

	@Override
	protected void init() {

		super.init();

		iconView = (AppCompatImageView) findViewById(R.id.iconId);

		titleView = (TextView) findViewById(R.id.labelId);
		valueView = (TextView) findViewById(R.id.valueId);
		container = (RelativeLayout) findViewById(R.id.containerId);
		valueField = (EditText) findViewById(R.id.editTextId);

		errorView = (TextView) findViewById(R.id.errorId);

		setStyleId(titleView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

		// Do not allow editing the contents of the field in normal mode
		valueField.setKeyListener(null);
		// Keeping the field unfocusable lets the first tap reach the click listener below, instead
		// of only moving focus into the field.
		valueField.setFocusable(false);

		// Handle the click event on the value field
		valueField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Pass the click on to the form's click listener
				FormController clickListener = getRowDescriptor().getForm().getSettings().getClickListener();
				// A form with no click listener set just ignores the tap.
				if (clickListener != null) {

					clickListener.onRowClicked(getRowDescriptor());
				}
			}
		});

		setStyleId(valueField, "FORM_APPEARANCE_TEXT_VALUE", "FORM_COLOR_VALUE");

		int bkgColor = getColor("FORM_COLOR_BACKGROUND");
		container.setBackgroundColor(bkgColor);
		setTextColor(valueField, "FORM_COLOR_VALUE");

		// A failure while reading the errors is logged rather than thrown, so init still finishes.
		try {
			RowDescriptor row = getRowDescriptor();
			if (row.getForm().getSettings().isShowErrors()) {
				setErrors(row.getErrors());
			} else {
				errorView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}
	}

	/**
	 * Escapes the scanned text before it is shown or reported, so the UI and the listeners see the
	 * same string. The cell is then refreshed from the row descriptor.
	 */
	public void onBarcodeChanged(BarcodeParcel result) {

		//Set the barcode value
		this.barcode = result.value;

		//Escape the scanned text
		this.barcode = TextEscaper.Companion.escape(this.barcode);

		// Passing false leaves the value view undimmed, whatever the row's disabled state.
		this.updateLabel(this.barcode, false);

		//Notify listeners of the new value
		onValueChanged(new Value<>(this.barcode));

		//Update this control
		super.update();
	}

	@Override
	public void onCellSelected() {
		super.onCellSelected();
	}

	@Override
	protected void update() {

		super.update();
		String title = this.getFormItemDescriptor().getTitle();
		this.titleView.setText(title);

		if(title == null){
			this.titleView.setVisibility(View.GONE);
		}
		else {
			this.titleView.setVisibility(View.VISIBLE);
		}

		// Any exception while binding the value is swallowed and the rest of update still runs.
		try {

			//Update the Value contained in the UI based on the value in the row descriptor
			Value<String> value = getRowDescriptor().getValue();

			// With no stored value, the displayed text is left as it is. Only a non-null value is
			// pushed to the UI.
			if(value == null || value.getValue() == null){

				//By default, let's use a blank string
				value = new Value<>("");
			}
			else {

				//Populate the value field
				this.updateLabel(value.getValue(), getRowDescriptor().isDisabled());
			}
		}
		catch (Exception ex){

			//Do nothing
		}

		// Set the disabled attribute
		if (getRowDescriptor().isDisabled()) {
			setTextColor(this.valueView, "FORM_COLOR_VALUE_DISABLED");
			this.valueView.setClickable(false);
			this.valueView.setEnabled(false);
			this.setClickable(false);
			this.setEnabled(false);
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
			} else {
				errorView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			SystemUtils.Companion.logThrowable(ex);
		}

	}

	/**
	 * Helper function to update the various UI components once the value of the field changes
	 *
	 * @param text the value to show
	 * @param valueViewDisabled whether the value view is shown as disabled
	 */
	protected void updateLabel(String text, boolean valueViewDisabled) {

		//Update the value view
		this.valueView.setText(text);
		// The value view stays hidden, and the text is shown through valueField.
		this.valueView.setVisibility(View.GONE);

		//Update the ValueField
		this.valueField.setText(text);

		// Set the disabled attribute
		if(this.getRowDescriptor().isDisabled()){

			// These colors follow the row's disabled flag, not the second parameter.
			int disabledBkgColor = this.getColor("FORM_COLOR_BACKGROUND_DISABLED");
			this.container.setBackgroundColor(disabledBkgColor);
			setTextColor(valueField, "FORM_COLOR_VALUE_DISABLED");
		}

		else{

			int bkgColor = this.getColor("FORM_COLOR_BACKGROUND");
			this.container.setBackgroundColor(bkgColor);
			setTextColor(valueField, "FORM_COLOR_VALUE");
		}

		// Set the disabled attribute
		if(valueViewDisabled) {
			// A true second argument dims only the value view.
			this.valueView.setEnabled(false);
			setTextColor(valueView, "FORM_COLOR_VALUE_DISABLED");
		}
	}

}
