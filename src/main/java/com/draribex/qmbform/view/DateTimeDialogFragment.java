/*
 * Shows a dialog with a date picker, a time picker or both, chosen by an integer type, and hands
 * the picked moment to a callback. newInstance stores the type and the start moment as epoch
 * milliseconds in the fragment arguments, and onCreate reads them back into dialogType and
 * selectedDate, so the fragment must be created through newInstance. onCreateView inflates the
 * layout, tints it, loads selectedDate into the pickers and wires the buttons. OK copies both
 * pickers back into selectedDate and only then calls the callback.
 */
package com.draribex.qmbform.view;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.welrotix.utilities.SystemUtils;

import java.util.Date;

import com.draribex.qmbform.view.DateSelectionCallback;
import com.draribex.qmbform.FormController;
import com.welrotix.form.R;

public class DateTimeDialogFragment extends DialogFragment {
    private static final String TAG = DateTimeDialogFragment.class.getSimpleName();

    private View rootView;
    private TextView titleView;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;
    /**
     * Mutable moment shared by bindPickerState, which reads it into the pickers, and
     * copyPickersToDate, which overwrites it in place; the callback receives this same object.
     */
    private Date selectedDate;

    /**
     * Plain field, not part of the arguments, so it holds only what setCallback put on this
     * instance; the OK handler skips it when null.
     */
    private DateSelectionCallback callback;

    /**
     * 0 shows only the date picker, 1 only the time picker, 2 both; any other value keeps the
     * layout's own visibility.
     */
    private int dialogType;

    private void setupListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must run before the callback so it receives the picker values rather than the
                // starting moment.
                copyPickersToDate();
                if (callback != null) {
                    callback.onDateSelected(selectedDate);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // When the picker's inner layout does not match, no listener is set here and the picker
        // keeps its default header behaviour.
        View calendarToggle = findCalendarToggle(datePicker);
        if (calendarToggle != null) {
            calendarToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tapping the header switches the picker from calendar mode to spinner
                        // mode; a failure is only logged.
                        datePicker.setCalendarViewShown(false);
                        datePicker.setSpinnersShown(true);
                    }
                    catch (Exception ex) {
                        SystemUtils.Companion.logException(ex);
                    }
                }
            });
        }
    }

    private void copyPickersToDate() {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();
        // Both pickers are read even when one is hidden; a hidden picker still holds what
        // bindPickerState gave it, so that part of selectedDate stays as it was.
        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        // Date counts years from 1900 while DatePicker uses the calendar year; both count months
        // from 0, so the month passes through unchanged.
        selectedDate.setYear(year - 1900);
        selectedDate.setMonth(month);
        selectedDate.setDate(day);
        selectedDate.setHours(hour);
        selectedDate.setMinutes(minute);
        // Seconds are zeroed because the pickers only offer minutes.
        selectedDate.setSeconds(0);
    }

    public static DateTimeDialogFragment newInstance(int type) {
        return newInstance(type, new Date());
    }

    public static DateTimeDialogFragment newInstance(int type, Date date) {
        DateTimeDialogFragment fragment = new DateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        // A null date falls back to the current moment, so onCreate always finds a "date" value.
        Date safeDateToStore = (date != null) ? date : new Date();
        args.putLong("date", safeDateToStore.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);

        // getArguments() is only set by newInstance; a fragment built another way would fail here.
        dialogType = getArguments().getInt("type");
        long dateMillis = getArguments().getLong("date");
        selectedDate = new Date(dateMillis);
    }


    private void applyButtonTints() {
        int tint = FormController.primaryColor;

        // A single empty state set matches every view state, so the primary colour applies whether
        // pressed, focused or disabled.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        tint
                }
        );
        okButton.setSupportBackgroundTintList(csl);
        cancelButton.setSupportBackgroundTintList(csl);
        ViewCompat.setBackgroundTintList(titleView, csl);

    }
    // walks the DatePicker's inner views down to the header view; null if the layout differs
    private View findCalendarToggle(ViewGroup pickerLayout) {
        try {
            ViewGroup topLevel = (ViewGroup) pickerLayout.getChildAt(0);
            ViewGroup layoutHeader = (ViewGroup) topLevel.getChildAt(1);
            ViewGroup headerText = (ViewGroup) layoutHeader.getChildAt(0);
            return headerText.getChildAt(0);
        } catch (Exception e) {
            return null;
        }
    }

    private void bindPickerState() {
        switch (dialogType) {
            case 0:
                titleView.setText(getString(R.string.selectDate));
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                break;
            case 1:
                titleView.setText(getString(R.string.selectTime));
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                break;
            case 2:
                titleView.setText(getString(R.string.selectDateTime));
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.VISIBLE);
                break;
        }

        // getYear() is offset from 1900, so adding 1900 gives the calendar year the picker
        // expects.
        datePicker.updateDate(
                selectedDate.getYear() + 1900,
                selectedDate.getMonth(),
                selectedDate.getDate()
        );

        // 24-hour mode keeps the hour in the 0–23 range that Date.getHours() returns.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(selectedDate.getHours());
        timePicker.setCurrentMinute(selectedDate.getMinutes());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Requested before the layout is inflated and returned, that is, before the dialog's
        // content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.date_time_dialog, container, false);
        titleView = rootView.findViewById(R.id.title);
        datePicker = rootView.findViewById(R.id.datePicker);
        timePicker = rootView.findViewById(R.id.timePicker);
        okButton = rootView.findViewById(R.id.okButton);
        cancelButton = rootView.findViewById(R.id.cancelButton);

        // All three dereference the views just looked up, so they must follow the findViewById
        // calls.
        applyButtonTints();
        bindPickerState();
        setupListeners();

        return rootView;
    }


    /**
     * Only the callback set when OK is pressed receives the result.
     */
    public void setCallback(DateSelectionCallback callback) {
        this.callback = callback;
    }

}
