/*
 * Form row that offers a single choice among the row's options as radio buttons and reports the
 * value tagged on the checked button. update rebuilds the buttons from the descriptor's options,
 * checks the one matching the current value and then installs checkedListener, which sends the
 * checked button's value, or null when nothing is checked, through onValueChanged.
 * ToggleRadioButton lets a tap on the checked button clear the whole group, and clear resets the
 * group with the listener detached.
 */
package com.draribex.qmbform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.draribex.qmbform.descriptor.Value;
import com.welrotix.utilities.SystemUtils;

import java.util.List;

import com.draribex.qmbform.descriptor.RowDescriptor;
import com.draribex.qmbform.descriptor.SelectOption;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class RadioGroupFieldView extends BaseFieldView {

    private RadioGroup radioGroup;
    private AppCompatImageView iconView;
    /**
     * Kept as a field so clear can detach it and put the same listener back.
     */
    RadioGroup.OnCheckedChangeListener checkedListener;

    private boolean isInOnValueChanged = false;
    private boolean isAutoSelectingRadioBtn = false;

    public RadioGroupFieldView(@NonNull Context context, RowDescriptor rowDescriptor) {
        super(context, rowDescriptor);
    }

    /**
     * Because the listener is off during clearCheck, onValueChanged is not called and the row's
     * stored value is left as it was.
     */
    @Override
    public void clear() {
        // li quito el listener para que no se  provoque el selected del checkall
        radioGroup.setOnCheckedChangeListener(null);
        // lo borro
        radioGroup.clearCheck();
        // dejo el listener para el resto de casos y radios
        radioGroup.setOnCheckedChangeListener(checkedListener);
    }


    @Override
    protected int getResource() {
        return R.layout.radio_group_field;
    }

    @Override
    protected void init() {
        super.init();

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        iconView = (AppCompatImageView) findViewById(R.id.icon);
    }

    @Override
    public void onCellSelected() {
        super.onCellSelected();
    }

    @Override
    protected void update() {
        super.update();


        List<SelectOption> options = getRowDescriptor().getOptions();

        // Grey for disabled rows, primary colour otherwise; one empty state set makes each colour
        // apply in every state.
        int txtColorGrey = ContextCompat.getColor(getContext(), R.color.disabled);
        ColorStateList disablecl = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        txtColorGrey
                }
        );
        ColorStateList cStateList = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        FormController.primaryColor
                }
        );

        boolean disabled = getRowDescriptor().isDisabled();

        int size = options.size();
        int selectedIndex = -1;

        if (size > 0) {
            try {
                // selectedIndex stays -1 when the value is null, has no matching option, or the
                // lookup throws.
                Value v = getRowDescriptor().getValue();
                if (v != null) {
                    selectedIndex = SelectOption.indexOf(v.getValue(), options);
                }
            } catch (Exception ignore) {
            }
            // Clear existing radio buttons
            radioGroup.removeAllViews();

            // Buttons are rebuilt on every update, so option changes in the descriptor show after
            // the next update.
            for (int i = 0; i < size; i++) {
                SelectOption item = options.get(i);

                Object value = item.getValue();
                String title = item.getTitle();

                ToggleRadioButton radioButton = new ToggleRadioButton(getContext());
                // The option value rides on the tag; the listener reads it back instead of mapping
                // ids to options.
                radioButton.setTag(value);
                radioButton.setText(title);

                if (disabled) {
                    radioButton.setEnabled(false);
                    radioButton.setSupportButtonTintList(disablecl);
                } else {
                    radioButton.setEnabled(true);
                    radioButton.setSupportButtonTintList(cStateList);
                }

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                // RadioGroup gives each added button a generated id, which is the checkedId the
                // listener later looks up.
                radioGroup.addView(radioButton, params);

                // Example: options A, B, C with a value equal to B's give selectedIndex 1, so only
                // the second button is checked.
                if (i == selectedIndex) radioButton.setChecked(true);
                else {
                    radioButton.setChecked(false);
                }
            }

            // No match leaves the group with nothing checked.
            if (selectedIndex == -1) {
                radioGroup.clearCheck();
            }


        } else {
            // Without options an alert appears on each update and the group keeps whatever buttons
            // it had.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.no_options_title);
            builder.setMessage(R.string.no_options_message);
            builder.create().show();
        }

        // Created after the buttons are checked, so on the first update the initial check does not
        // reach onValueChanged.
        checkedListener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    SystemUtils.Companion.logMessage("radiogrupo");
                    // When the group is cleared checkedId is -1, findViewById returns null, and
                    // the row value becomes null.
                    RadioButton radioButton = group.findViewById(checkedId);

                    Object value;

                    if (radioButton != null) {
                        value = radioButton.getTag();
                        onValueChanged(new Value<Object>(value));
                    } else {
                        onValueChanged(null);
                    }
                }
            };
        radioGroup.setOnCheckedChangeListener(checkedListener);

        if (iconView != null) {
            if (getRowDescriptor().showsIcon()) {
                iconView.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.iconTint));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }



    }


    private class ToggleRadioButton extends AppCompatRadioButton {
        public ToggleRadioButton(@NonNull Context context) {
            super(context);
        }

        public ToggleRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ToggleRadioButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Reports this class's name to accessibility services in place of the radio button's.
         */
        @NonNull
        @Override
        public CharSequence getAccessibilityClassName() {
            return ToggleRadioButton.class.getName();
        }

        @Override
        public void toggle() {
            // A plain radio button can only be checked by a tap; this one clears the whole group
            // when tapped while checked, which the listener turns into a null value.
            if (isChecked()) {
                // toggle between unchecked and unknown
                // only when already checked
                if (getParent() != null && getParent() instanceof RadioGroup) {
                    // this will uncheck all in the RadioGroup
                    ((RadioGroup) getParent()).clearCheck();
                }
            } else {
                // An unchecked button checks normally, and the group unchecks the others.
                super.toggle();
            }
        }
    }
}
