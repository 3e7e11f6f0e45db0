/*
 * Read-only form row that displays a location text and forwards taps to the form's row click
 * handler. onGPSChanged builds a value from a prefix and coordinates, shows it and reports it as
 * the row value, while update redraws title, value, disabled styling, icon and errors from the row
 * descriptor. updateLabel is the shared path that writes the text into the edit field and picks
 * normal or disabled colours.
 */
package com.draribex.qmbform.view;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class LocationFieldView extends EditTextFieldView {

	private static String TAG = LocationFieldView.class.getSimpleName();
	private RelativeLayout containerView;
	private EditText valueEditText;
	private TextView summaryView;
	private AppCompatImageView iconView;
	private TextView labelView;
	private TextView errorView;
	/**
	 * Last string built by onGPSChanged, in the form prefix#latitude longitude.
	 */
	private String gpsValue;



	public LocationFieldView(@NonNull Context context, RowDescriptor rowDescriptor) {
		super(context, rowDescriptor);
	}

	@Override
	public void clear() {
		// Only empties the displayed text; the row's stored value is not changed here.
		valueEditText.setText("");
	}

	@Override
	protected int getResource() {
		return R.layout.location_field;
	}


	@Override
	protected void init() {
		super.init();
		iconView = (AppCompatImageView) findViewById(R.id.icon);
		labelView = (TextView) findViewById(R.id.label);
		summaryView = (TextView) findViewById(R.id.summary);
		containerView = (RelativeLayout) findViewById(R.id.container);
		valueEditText = (EditText) findViewById(R.id.valueEdit);
		errorView = (TextView) findViewById(R.id.error);


		setStyleId(labelView,"FORM_APPEARANCE_TEXT_LABEL","FORM_COLOR_LABEL");

		// No key listener and no focus mean the keyboard cannot edit the field, so a tap only
		// fires the click listener below.
		valueEditText.setKeyListener(null);
		valueEditText.setFocusable(false);
		valueEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a form click handler a tap does nothing.
				FormController clickHandler = getRowDescriptor().getSection().getForm().getRowClickHandler();
				if (clickHandler != null) {
					clickHandler.onRowClicked(getRowDescriptor());
				}
			}
		});
		setStyleId(valueEditText,"FORM_APPEARANCE_TEXT_VALUE","FORM_COLOR_VALUE");

		int color = getColor("FORM_COLOR_BACKGROUND");
		containerView.setBackgroundColor(color);
		setTextColor(valueEditText,"FORM_COLOR_VALUE");

		try {
			final RowDescriptor rowDescriptor = getRowDescriptor();
			// Errors are drawn here and again at the end of update, so they appear before the
			// first update too.
			if (rowDescriptor.getSection().getForm().showsErrors()) {
				setErrors(rowDescriptor.getErrors());//set the errors
			} else {
				errorView.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			SystemUtils.Companion.logException(ex);
		}
	}

	@Override
	public void onCellSelected() {
		super.onCellSelected();
	}

	public void onGPSChanged(Location gps,String gpsChar){
		// For prefix "A", latitude 1.5 and longitude -2.25 this gives "A#1.5 -2.25", using Java's
		// default double formatting.
		gpsValue = gpsChar + "#" + gps.getLatitude() +" " + gps.getLongitude();//character + geolocation
		updateLabel(gpsValue,false);
		onValueChanged(new Value<String>(gpsValue));
		// Calls the base update, not this class's, so the descriptor is not reread into the label
		// just set.
		super.update();
	}

	@Override
	protected void update() {
		super.update();

		String labelText = getFormItemDescriptor().getTitle();

		labelView.setText(labelText);
		// A null title hides the label entirely instead of leaving an empty line.
		labelView.setVisibility(labelText == null ? View.GONE : View.VISIBLE);
		try {
			// A value that is not a String makes the cast throw; the catch swallows it and the
			// previous text stays on screen.
			Value value = getRowDescriptor().getValue();
		//avoid null and change to a label
			if (value != null && value.getValue() != null)
				updateLabel((String)value.getValue(),getRowDescriptor().isDisabled());
			else new Value<String>("");
		}
		catch(Exception ex){}
		// Disabled rows grey the summary and turn off clicks on the summary and on this view
		// itself.
		if (getRowDescriptor().isDisabled()) {
			setTextColor(summaryView,"FORM_COLOR_VALUE_DISABLED");
			summaryView.setClickable(false);
			summaryView.setEnabled(false);
			setClickable(false);
			setEnabled(false);
		}

		if (iconView != null) {
			if (getRowDescriptor().showsIcon()) {
				iconView.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.iconTint));
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}

		try {
			final RowDescriptor rowDescriptor = getRowDescriptor();
			if (rowDescriptor.getSection().getForm().showsErrors()) {
				setErrors(rowDescriptor.getErrors());//set the errors
			} else {
				errorView.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			SystemUtils.Companion.logException(ex);
		}
	}

	protected void updateLabel(String text,boolean noClick) {
		summaryView.setText(text);
		// The summary receives the text but stays hidden; the edit field is what shows it.
		summaryView.setVisibility(View.GONE);
		valueEditText.setText(text);
		// Background and text colour follow the row's current disabled state, so a later call
		// restyles the row after that state changes.
		if (getRowDescriptor().isDisabled()) {
			int colorBackDisabled = getColor("FORM_COLOR_BACKGROUND_DISABLED");
			containerView.setBackgroundColor(colorBackDisabled);
			setTextColor(valueEditText,"FORM_COLOR_VALUE_DISABLED");
		}
		else {
			int color = getColor("FORM_COLOR_BACKGROUND");
			containerView.setBackgroundColor(color);
			setTextColor(valueEditText,"FORM_COLOR_VALUE");
		}
		// noClick only affects the summary; the edit field's colour comes from the disabled check
		// above.
		if (noClick) {
			summaryView.setEnabled(false);
			setTextColor(summaryView,"FORM_COLOR_VALUE_DISABLED");
		}
	}

}
