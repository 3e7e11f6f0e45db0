/*
 * Form row that shows a Boolean value as a switch whose text is the row title. init finds the
 * switch, sends every toggle to onValueChanged and tints track and thumb from the form's primary
 * color. update sets the title, enabled state and checked state from the row descriptor.
 */
package com.draribex.qmbform.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.draribex.qmbform.descriptor.Value;

import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

import com.draribex.qmbform.descriptor.RowDescriptor;

public class SwitchCell extends FormCell {

    private SwitchCompat switchView;

    public SwitchCell(Context context, final RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }


    @Override
    public void clear() {
        switchView.setChecked(false);
    }

    @Override
    protected int getResource() {
        return R.layout.switch_cell;
    }

    public SwitchCompat getSwitch() {
        return switchView;
    }

    @Override
    protected void init() {
        super.init();

        switchView = (SwitchCompat) findViewById(R.id.switchId);
        setStyleId(switchView, "FORM_APPEARANCE_TEXT_LABEL", "FORM_COLOR_LABEL");

		switchView.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						onValueChanged(new Value<>(isChecked));
					}
				}
		);

		// The track reuses the primary color's red, green and blue at alpha 33 of 255, a faint
		// version of the thumb color: a primary of (0, 150, 136) gives argb(33, 0, 150, 136).
		int trackColor = Color.argb(33,
				Color.red(FormController.primaryColor),
				Color.green(FormController.primaryColor),
				Color.blue(FormController.primaryColor));
		switchView.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
		switchView.getThumbDrawable().setColorFilter(FormController.primaryColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void update() {
        String title = getFormItemDescriptor().getTitle();
        switchView.setText(title);

        if (getRowDescriptor().isDisabled()){
            switchView.setEnabled(false);
            setTextColor(switchView, "FORM_COLOR_LABEL_DISABLED");
        }
        else {
            switchView.setEnabled(true);
        }

        Value<Boolean> value = getRowDescriptor().getValue();
        // A null value or null wrapped Boolean leaves the switch in its current state; a stored
        // value that flips it is also reported through the listener set in init.
        if(value != null && value.getValue() != null){
            switchView.setChecked(value.getValue());
        }

    }
}
