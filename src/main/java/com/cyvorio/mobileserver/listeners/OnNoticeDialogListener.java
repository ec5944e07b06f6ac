/*
 * Callback that reports a positive or a negative button click on a DialogFragment, passing that
 * dialog.
 */
package com.cyvorio.mobileserver.listeners;

import android.support.v4.app.DialogFragment;

public interface OnNoticeDialogListener {

    void onDialogPositiveClick(DialogFragment dialog);

    void onDialogNegativeClick(DialogFragment dialog);

}
