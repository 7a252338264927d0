/*
 * A date picker dialog that accepts an initial date, optional minimum and maximum bounds in epoch
 * milliseconds, and an optional neutral button. The setters only take effect if called before the
 * dialog is created, since onCreateDialog reads them once. A picked date is checked again against
 * the bounds at noon of that day before it reaches the listener. The neutral button reports
 * onDateReset instead of a date.
 */
package com.dralenia.android.tasystem.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerFragment.OnDateSetListener listener;

    private String neutralButtonName = null;

    private Calendar calendar = null;

    public interface OnDateSetListener {
        void onDateSet(DatePicker datePicker, int year, int month, int day);

        void onDateReset(DatePicker datePicker);
    }

    public void setOnDateSetListener(DatePickerFragment.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setDate(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setNeutralButton(String name) {
        this.neutralButtonName = name;
    }

    /**
     * Bounds of zero or below mean no bound; every check uses > 0.
     */
    private long fromDateMillis = -1;
    private long toDateMillis = -1;

    public void setMinDate(long min) {
        this.fromDateMillis = min;
    }

    public void setMaxDate(long max) {
        this.toDateMillis = max;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        this.calendar = this.calendar != null ? this.calendar : Calendar.getInstance();
        // Falls back to now when setDate was not called. Calendar.MONTH is 0-based, which is what
        // DatePickerDialog expects.
        final int year = this.calendar.get(Calendar.YEAR);
        final int month = this.calendar.get(Calendar.MONTH);
        final int day = this.calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                this, year, month, day);

        if (neutralButtonName != null) {
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, neutralButtonName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                final DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
                                listener.onDateReset(datePicker);
                            }
                        }
                    });
        }

        // The picker also enforces the bounds in its UI; isDateValid repeats the check on the
        // value it returns.
        if (fromDateMillis > 0)
            datePickerDialog.getDatePicker().setMinDate(fromDateMillis);

        if (toDateMillis > 0)
            datePickerDialog.getDatePicker().setMaxDate(toDateMillis);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A date outside the bounds is dropped silently; the listener is never called for it.
        final boolean validDate = isDateValid(year, month, day);
        if (validDate && listener != null)
            listener.onDateSet(view, year, month, day);
    }

    private boolean isDateValid(int year, int month, int day) {
        final Calendar calendar = Calendar.getInstance();
        // Noon keeps a minimum set at that day's midnight from rejecting the day itself. For
        // example, with min at 00:00 on the 5th, picking the 5th gives 12:00, which is above min.
        // Milliseconds keep the current clock value, since set() does not clear them.
        calendar.set(year, month, day, 12, 0, 0); // compare at noon of the selected day
        final long timeInMillis = calendar.getTimeInMillis();

        if (fromDateMillis > 0 && timeInMillis < fromDateMillis) {
            return false;
        }

        if (toDateMillis > 0 && timeInMillis > toDateMillis) {
            return false;
        }

        return true;
    }
}
