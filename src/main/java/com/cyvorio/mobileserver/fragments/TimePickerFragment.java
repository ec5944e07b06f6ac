/*
 * Shows a time-of-day picker dialog for a Date given through setParameters and reports the edited
 * Date back to the host activity. The host sets the date before the dialog is shown.
 * onCreateDialog reads the hour and minute from that date, or from the milliseconds that
 * onSaveInstanceState stored if the fragment is being recreated. When the user confirms, onTimeSet
 * replaces only the hour and minute and passes the result through NoticeTimeUpdate, which onAttach
 * requires the activity to implement.
 */
package com.cyvorio.mobileserver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {


    public interface NoticeTimeUpdate {
        void onNoticeTimeUpdate(DialogFragment dialog, Date dtNewTime);
    }

    private NoticeTimeUpdate mListener;
    /**
     * The Date being edited; a time set or a restore replaces it with a new instance instead of
     * changing it in place.
     */
    private Date myLocalDate;

    public Date getMyLocalDate() {
        return myLocalDate;
    }

    private void setMyLocalDate(Date myLocalDate) {
        this.myLocalDate = myLocalDate;
    }

    public void setParameters(Date dtTimeToShow) {
        setMyLocalDate(dtTimeToShow);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as NoticeTimeUpdate so we can send events to it
            mListener = (NoticeTimeUpdate) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeTimeUpdate");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Date.getTime gives milliseconds since the epoch, and onCreateDialog reads them back
        // under the same "thetime" key.
        long numSeconds = getMyLocalDate().getTime();
        savedInstanceState.putLong("thetime", numSeconds);

    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restore the time saved before recreation, if any
        if (savedInstanceState != null) {
            long numSeconds = savedInstanceState.getLong("thetime");
            myLocalDate = new Date();
            myLocalDate.setTime(numSeconds);
        }

        Calendar c = new GregorianCalendar();
        c.setTime(getMyLocalDate());
        // HOUR_OF_DAY runs from 0 to 23, so 2:30 PM gives 14 whether or not the dialog below uses
        // a 24-hour display.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Apply the chosen time, keeping the date
        Calendar c = new GregorianCalendar();
        c.setTime(getMyLocalDate());

        // Seconds, milliseconds and the date are kept from the held Date, so 09:15:42 set to 14:30
        // becomes 14:30:42 on the same day.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        setMyLocalDate(c.getTime());

        if (mListener != null) {
            mListener.onNoticeTimeUpdate(TimePickerFragment.this, getMyLocalDate());
        }
    }
}
