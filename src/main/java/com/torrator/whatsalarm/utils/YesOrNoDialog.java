/*
 * A DialogFragment that shows the message with yes and no buttons, and reports only the yes
 * answer.
 */
package com.torrator.whatsalarm.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks a question; yes calls the listener, no only closes the dialog.
 */
public class YesOrNoDialog extends DialogFragment {

    public interface OnYesClickListener {
        public void onYesClick();
    }

    private String mMessage;
    private OnYesClickListener mListener;

    public YesOrNoDialog() {
    }

    /**
     * Both fields are set only here, and onCreateDialog reads them when the dialog is built.
     */
    public YesOrNoDialog(String message, OnYesClickListener listener) {
        mMessage = message;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button has a null listener, so the AlertDialog just closes and the caller
        // hears nothing.
        return new AlertDialog.Builder(getActivity()).setMessage(mMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs from the positive button's click, and the AlertDialog then
                        // dismisses itself.
                        mListener.onYesClick();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
    }
}
