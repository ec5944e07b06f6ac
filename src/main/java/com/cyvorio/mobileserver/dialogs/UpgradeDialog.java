/*
 * Shows a non-cancelable alert telling the user to install the new version. Pressing Ok ends the
 * screen with RESULT_OK and action "exitout" through NetworkDialog.exitOut.
 */
package com.cyvorio.mobileserver.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The "Upgrade Required" dialog: its only button leaves the screen with "exitout".
 */
public class UpgradeDialog {

    public static void showUpgradeRequired(final Context context, final String token) {
        // Skipped when the activity is already finishing, so no dialog is attached to a screen
        // that is closing.
        if (((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Upgrade Required")
                .setMessage("This application has been updated.  Please install the new version.  Application will exit.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        NetworkDialog.exitOut(context, token);
                    }
                })
                .show();
    }
}
