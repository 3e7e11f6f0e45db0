/*
 * Shows a row's selector options as a vertical list of checkboxes and keeps the row's value as the
 * list of checked option titles. update rebuilds the boxes from the descriptor's options, tags
 * each one with its title and attaches a listener that reports the whole checked list through
 * onValueChanged. It then restores the stored selection with setCheckedValues. setCheckedValues
 * and clear change check state with the listener detached, so loading or clearing does not write
 * back to the descriptor. init must run before update or clear, because it looks up the container
 * they read.
 */
package com.draribex.qmbform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;

import java.util.ArrayList;
import java.util.List;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;
import app.util.BitmapUtils;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class CheckboxGroupView extends LabelCell {

    /** Container form checkboxes */
    private LinearLayout container;

    private AppCompatImageView icon;

    /** Reference to current checkbox listener */
    private CompoundButton.OnCheckedChangeListener checkChangeListener;

    public CheckboxGroupView(Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * Collects the tags (option titles) of checked boxes in layout order. For example, with
     * options A, B and C, where B and C are checked, it returns [B, C]; it returns an empty list
     * when none are checked.
     */
    private ArrayList<String> getCheckedValues() {

        ArrayList<String> checkedValues = new ArrayList<>();

        int childCount = container.getChildCount();
        for (int i=0; i<childCount; i++) {

            CheckBox currentCheck = (CheckBox) container.getChildAt(i);
            if (currentCheck.isChecked()) {

                checkedValues.add((String) currentCheck.getTag());
            }
        }

        return checkedValues;
    }

    /**
     * Checks every box whose tag equals one of the values and never unchecks any. Values matching
     * no title are ignored, and a title that appears twice in the options checks both boxes.
     */
    private void setCheckedValues(ArrayList<String> currentValues) {

        int childCount = container.getChildCount();
        int valueCount = currentValues.size();

        for (int i=0; i<childCount; i++) {

            // iterate checks
            CheckBox currentCheck = (CheckBox) container.getChildAt(i);
            String checkTag = (String) currentCheck.getTag();

            // iterate current values
            for (int j=0; j<valueCount; j++) {

                // check if current tag is current value
                if (checkTag.equals(currentValues.get(j).toString())) {

                    // avoid listener and change check
                    currentCheck.setOnCheckedChangeListener(null);
                    // Detaching first keeps onCheckedChanged from firing and sending a value back
                    // to the descriptor while the stored value is only being shown.
                    currentCheck.setChecked(true);
                    currentCheck.setOnCheckedChangeListener(checkChangeListener);
                }

            }
        }
    }

    /**
     * Unchecks every box without notifying listeners, so the descriptor's value stays as it was.
     */
    @Override
    public void clear() {

        int childCount = container.getChildCount();
        for (int i=0; i<childCount; i++) {

            CheckBox currentCheck = (CheckBox) container.getChildAt(i);
            currentCheck.setOnCheckedChangeListener(null);
            currentCheck.setChecked(false);
            currentCheck.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    @Override
    protected int getResource() {
        return R.layout.checkbox_group_cell;
    }

    @Override
    protected void init() {

        super.init();

        // references
        container = (LinearLayout) findViewById(R.id.checkbox_container);
        icon = (AppCompatImageView) findViewById(R.id.required_icon);
    }

    @Override
    public void onCellSelected() {
        super.onCellSelected();
    }

    @Override
    protected void update() {

        super.update();

        // get all available options
        List options = getRowDescriptor().getSelectorOptions();

        int disabledColor = getColor("FORM_COLOR_VALUE_DISABLED");

        // Each tint list has a single color, and the empty state set matches every state, so the
        // tint applies whether a box is checked or not.
        ColorStateList checkboxAvailable = new ColorStateList(
                new int[][] { new int[0] },
                new int[] { FormController.primaryColor }
        );

        ColorStateList checkboxUnavailable = new ColorStateList(
                new int[][] { new int[0] },
                new int[] { disabledColor }
        );

        // flag to disable checks
        boolean disable = getRowDescriptor().isDisabled();

        // add checks to layout
        int checkQuantity = options.size();
        // With no options, the existing boxes are left untouched and an alert dialog is shown
        // instead.
        if (checkQuantity > 0) {

            // Removing all views first keeps repeated update calls from stacking duplicate
            // checkboxes.
            container.removeAllViews();
            for (int i=0; i<checkQuantity; i++) {

                SelectOption checkBoxOption = (SelectOption) options.get(i);

                // title from check
                String title = checkBoxOption.getTitle();

                // create check
                AppCompatCheckBox check = new AppCompatCheckBox(getContext());
                // The title serves as both tag and text, so the stored value holds titles.
                check.setTag(title);
                check.setText(title);

                // listener
                CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each change reports the complete checked list, not just the toggled box,
                        // so the descriptor always holds the whole selection.
                        getParent().requestChildFocus(CheckboxGroupView.this, CheckboxGroupView.this);

                        // hide keyboard
                        BitmapUtils.hideKeyboard(CheckboxGroupView.this.context, buttonView);

                        // notify listeners
                        ArrayList<String> checkedValues = getCheckedValues();
                        onValueChanged(new Value<>(checkedValues));
                    }
                };

                // set current listener in checks
                checkChangeListener = changeListener;

                // set listener in check
                check.setOnCheckedChangeListener(changeListener);

                // Disabled rows still show their boxes, but grey and not tappable; enabled rows
                // use the form's primary color.
                if (disable) {
                    check.setEnabled(false);
                    check.setSupportButtonTintList(checkboxUnavailable);
                } else {
                    check.setEnabled(true);
                    check.setSupportButtonTintList(checkboxAvailable);
                }

                // add to layout
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                container.addView(check, layoutParams);
            }

            // load current value
            try {

                // The stored data is expected to be a list of titles; any exception from the cast
                // or the matching is caught and swallowed.
                if (getRowDescriptor().getValue() != null) {
                    ArrayList<String> currentValues = (ArrayList<String>) getRowDescriptor().getValueData();
                    setCheckedValues(currentValues);
                }

            } catch (Exception e) {

            }

        } else {

            // no options available
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.no_options_title);
            builder.setMessage(R.string.no_options_message);
            builder.create().show();
        }

        // icon of required cell
        if (icon != null) {

            // Required rows show the icon tinted with the required color; other rows hide it with
            // GONE, so it takes no space.
            if (getRowDescriptor().isRequired()) {

                int colorToApply = ContextCompat.getColor(getContext(), R.color.required_icon_color);
                icon.setColorFilter(colorToApply);
                icon.setVisibility(View.VISIBLE);

            } else icon.setVisibility(View.GONE);

        }

    }

}
