package com.torrator.whatsalarm.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener mListener;

    private Calendar dateToShow;

    public TimePickerDialogFragment() {
    }

    public TimePickerDialogFragment(TimePickerDialog.OnTimeSetListener listener, Calendar dateToShow) {
        mListener = listener;
        this.dateToShow = dateToShow;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        mListener = listener;
    }

    public void setTimeToShow(Calendar dateToShow) {
        this.dateToShow = dateToShow;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dateToShow must be set before the dialog is created, through the constructor or
        // setTimeToShow, or this throws.
        int hour = dateToShow.get(Calendar.HOUR_OF_DAY);
        int minute = dateToShow.get(Calendar.MINUTE);
        // Always 24-hour; both the dialog and the custom picker use this flag so they agree.
        boolean is24HFormat = true;

        TimePickerDialog picker = new TimePickerDialog(getActivity(), getConstructorListener(), hour, minute, is24HFormat);

        // From Jelly Bean to KitKat the dialog gets its own TimePicker and OK/Cancel buttons, so the
        // time is delivered only when OK is pressed. Later dialogs deliver it on OK themselves, and
        // from Oreo on their OK button no longer calls a listener set with setButton.
        if (hasJellyBeanToKitKat()) {
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(is24HFormat);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
            picker.setView(timePicker);
            picker.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the values from the custom picker, not the dialog's own one, since
                    // that is the view being shown.
                    mListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
            });
            picker.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        return picker;
    }

    private static boolean hasJellyBeanToKitKat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    // From Jelly Bean to KitKat the listener is invoked from the custom OK button instead
    private TimePickerDialog.OnTimeSetListener getConstructorListener() {
        // Passing null here keeps the built-in callback from firing as well, so the listener is
        // not called twice or on cancel.
        return hasJellyBeanToKitKat() ? null : mListener;
    }
}
