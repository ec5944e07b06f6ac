package com.cyvorio.mobileserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvorio.mobileserver.data.MBSecurityClient;
import com.cyvorio.mobileserver.listeners.OnLogon;
import com.cyvorio.mobileserver.network.MBNetworkLibrary;

import java.util.List;

/**
 * Represents the base logic layer for the separate forms on the application. Contains logic that is common among
 * all forms
 */
public abstract class MBBaseActivity extends AppCompatActivity implements OnLogon {

    /**
     * Holds this activity itself, so the casts to Activity and AppCompatActivity below always
     * succeed.
     */
    private Context mContext = this;
    private String mToken = null;
    private Dialog mLoginDialog = null;

    /**
     * Shows the Login dialog for the user to login to the system as it is required for them to login.
     * @param securityClientId security client selection id
     */
    public void showLoginDialog(int securityClientId) {

        // Not cancelable, so the only ways out are signing in or pressing Cancel. A newer login
        // dialog replaces an older one.
        if (mLoginDialog != null) mLoginDialog.dismiss();
        final Dialog dialog = new Dialog(mContext);
        mLoginDialog = dialog;
        dialog.setContentView(R.layout.fragment_logon);
        dialog.setTitle("Login");
        dialog.setCancelable(false);

        final EditText editTextUserName = (EditText) dialog.findViewById(R.id.txtUserName);
        final EditText editTextPassword = (EditText) dialog.findViewById(R.id.txtPassword);
        final TextView view = (TextView) dialog.findViewById(R.id.txtStatus);

        Button btnSignIn = (Button) dialog.findViewById(R.id.btnLogon);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns RESULT_OK rather than RESULT_CANCELED, with action "exitout".
                // MBJobListFragment finishes its own activity when it sees that action.
                Intent resultIntent =  new Intent();
                resultIntent.putExtra("token", mToken);
                resultIntent.putExtra("action", "exitout");
                ((Activity) mContext).setResult(Activity.RESULT_OK, resultIntent);
                dialog.dismiss();
                ((Activity) mContext).finish();
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sUserName = editTextUserName.getText().toString();
                String sPassword = editTextPassword.getText().toString();

                // A new network library is built for each attempt with this activity's token.
                // onLogonSuccess dismisses the dialog.
                MBNetworkLibrary nl = new MBNetworkLibrary(mContext, mToken);
                nl.getLogin(sUserName, sPassword, securityClientId);

            }

        });

        dialog.show();
    }

    /**
     * Response from the has triggered a successful logon with the corresponding token.
     * @param token current logged on token for the application instance
     */
    @Override
    public void onLogonSuccess(String token) {
        // The token is stored both application-wide and in this activity's private preferences
        // under "token". getPreferences is scoped to the activity class, so other activities do
        // not read this entry.
        ProcessOrganizerApplication.setToken(token);
        mToken = token;
        if (mLoginDialog != null) mLoginDialog.dismiss();
        SharedPreferences mPrefs = (((AppCompatActivity) mContext).getPreferences(MODE_PRIVATE));
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString("token", token);
        mEditor.apply();
    }

    /**
     * Intentionally empty: choosing among several clients is not handled at this level.
     */
    @Override
    public void onLogonMultipleClientsAvailable(List<MBSecurityClient> clients) {

    }

    /**
     * Response has triggered unsuccessfully
     * @param httpStatusCode http response code returned from the logon call
     * @param reason result reason for failure
     */
    @Override
    public void onLogonFailure(int httpStatusCode, String reason){
        // Failure clears the token in both places, and the login dialog says so. putString with
        // null removes the "token" key.
        ProcessOrganizerApplication.setToken(null);
        SharedPreferences mPrefs = (((AppCompatActivity) mContext).getPreferences(MODE_PRIVATE));
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString("token", null);
        mEditor.apply();
        if (mLoginDialog != null) ((TextView) mLoginDialog.findViewById(R.id.txtStatus)).setText("Logon failed. Try again.");
    }
}
