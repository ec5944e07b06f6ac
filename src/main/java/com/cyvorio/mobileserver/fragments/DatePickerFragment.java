package com.cyvorio.mobileserver.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog that changes only the calendar date of a Date and reports it to the host activity. Hour,
 * minute and seconds are carried over unchanged.
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public interface NoticeDateUpdate {
        void onNoticeDateUpdate(DialogFragment dialog, Date dtNewTime);
    }

    private NoticeDateUpdate mListener;
    private Date myLocalDate;

    public Date getMyLocalDate() {
        return myLocalDate;
    }

    private void setMyLocalDate(Date myLocalDate) {
        this.myLocalDate = myLocalDate;
    }

    /**
     * Call before the dialog is first shown. onCreateDialog reads this date when there is no saved
     * state.
     */
    public void setParameters(Date dtTimeToShow) {
        setMyLocalDate(dtTimeToShow);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Date.getTime() gives milliseconds since the epoch. onCreateDialog reads the same
        // "thetime" key back.
        long numSeconds = getMyLocalDate().getTime();
        savedInstanceState.putLong("thetime", numSeconds);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as NoticeDateUpdate so we can send events to it
            mListener = (NoticeDateUpdate) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDateUpdate");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restore the date saved before recreation, if any
        if (savedInstanceState != null) {
            // Saved state wins over setParameters, so a recreated dialog keeps the date it had
            // before.
            long numSeconds = savedInstanceState.getLong("thetime");
            myLocalDate = new Date();
            myLocalDate.setTime(numSeconds);
        }

        Calendar c = Calendar.getInstance();
        c.setTime(getMyLocalDate());
        int year = c.get(android.icu.util.Calendar.YEAR);
        int month = c.get(android.icu.util.Calendar.MONTH);
        int day = c.get(android.icu.util.Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Apply the chosen date, keeping the time of day
        Calendar c = new GregorianCalendar();
        c.setTime(getMyLocalDate());

        c.set(Calendar.YEAR, year);
        // The picker's month is zero-based like Calendar.MONTH, so no offset is needed. For
        // example, 14:30 on 3 May with 20 June picked (month 5) gives 14:30 on 20 June.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        setMyLocalDate(c.getTime());

        // Stays null only if onAttach has not run, since onAttach either sets it or throws.
        if (mListener != null) {
            mListener.onNoticeDateUpdate(DatePickerFragment.this, getMyLocalDate());
        }
    }
}
