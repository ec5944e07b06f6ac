package com.cyvorio.mobileserver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyvorio.mobileserver.listeners.OnNetworkRetry;

/**
 * The "Network Error" dialog of a screen that hands its retry to OnNetworkRetry.
 */
public class NetworkDialog {

    /**
     * "Try Again" asks the context to retry caller; "Quit Application" returns "exitout" with the
     * token and finishes the context's activity.
     */
    public static void showNetworkError(final Context context, final String token, final String caller) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Network Error")
                .setMessage("There is a problem with network connectivity.  Please try again.")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (context instanceof OnNetworkRetry) {
                            ((OnNetworkRetry) context).onNetworkRetry(caller);
                        }
                    }
                })
                .setNegativeButton("Quit Application", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        exitOut(context, token);
                    }
                })
                .show();
    }

    /**
     * Returns RESULT_OK with the token and action "exitout", then finishes the activity.
     */
    static void exitOut(Context context, String token) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("token", token);
        resultIntent.putExtra("action", "exitout");
        ((Activity) context).setResult(Activity.RESULT_OK, resultIntent);
        ((Activity) context).finish();
    }
}
