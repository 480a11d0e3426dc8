/*
 * The constructor fills day, month and year with today's date, and the setters may overwrite them
 * before the dialog is shown. onCreateDialog then builds a DatePickerDialog from those fields, the
 * stored listener and the optional minimum date.
 */
package com.obvalin.fragment.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker opened at the date set here (today when none is set), not before the minimum
 * date. The month is 0-based, as in Calendar.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    /**
     * Epoch milliseconds. The default 0 means no lower bound.
     */
    private long minDate;
    private int day;
    private int month;
    private int year;

    public DatePickerFragment() {
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * 0-based: 0 is January and 11 is December.
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are read only here, so set them before the fragment is shown.
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), listener, year, month, day);
        // Applied only when positive, so the default 0 leaves earlier dates selectable.
        if (minDate > 0) dialog.getDatePicker().setMinDate(minDate);
        return dialog;
    }
}
