/*
 * The constructor fills hour and minute with the current time. The setters may replace those and
 * the listener, and onCreateDialog builds a TimePickerDialog from these fields.
 */
package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A time picker opened at the time set here (now when none is set), in 24-hour or 12-hour form.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    /**
     * False by default, so the dialog uses 12-hour form unless set.
     */
    private boolean is24Format;
    /**
     * Hour of day, 0 to 23, in either form; for example, 14 shows as 2 PM in 12-hour form.
     */
    private int hour;
    private int minute;

    public TimePickerFragment() {
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    public void setIs24Format(boolean is24Format) {
        this.is24Format = is24Format;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(requireActivity(), listener, hour, minute, is24Format);
    }
}
