/*
 * Lets the user choose the server base URL, either the production root URL from resources or a
 * custom one. On open, the checkbox and text field reflect whether the stored base URL equals the
 * root URL. Ticking the checkbox disables the field. Save validates the chosen URL and stores it
 * through ProcessOrganizerApplication before closing, while Cancel closes without storing
 * anything.
 */
package com.cyvorio.mobileserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingsActivity extends AppCompatActivity {

    public static final int SETTINGS_LAUNCH_ID = 100;
    private Context mContext = null;
    private EditText mTxtURL = null;
    private CheckBox mChkUseProduction = null;
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mContext = this;

        mTxtURL = (EditText) findViewById(R.id.txtURL);
        mChkUseProduction = (CheckBox) findViewById(R.id.chkUseProduction);
        Button mBtnSave = (Button)findViewById(R.id.btnSave);
        Button mBtnCancel = (Button)findViewById(R.id.btnCancel);

        String sBaseURL = ProcessOrganizerApplication.getBaseURL();
        String sRootURL = getResources().getString(R.string.ROOT_URL);

        // Only an exact string match counts as production; in that case the field stays empty and
        // disabled, and any other URL is shown for editing.
        if (sBaseURL.equals(sRootURL)){
            mChkUseProduction.setChecked(true);
            mTxtURL.setEnabled(false);
        }else {
            mChkUseProduction.setChecked(false);
            mTxtURL.setEnabled(true);
            mTxtURL.setText(sBaseURL);
        }

        mChkUseProduction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    mTxtURL.setEnabled(false);
                }else{
                    mTxtURL.setEnabled(true);
                }

            }
        });


        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sURL = null;
                // While production is checked, whatever is typed in the field is ignored.
                if (mChkUseProduction.isChecked() == true){
                    sURL = getResources().getString(R.string.ROOT_URL);
                }else{
                    sURL = mTxtURL.getText().toString();
                }

                // Patterns.WEB_URL must match the whole string; the root URL is checked too. On
                // failure the screen stays open with an alert so the entry can be corrected.
                if (Patterns.WEB_URL.matcher(sURL).matches()) {
                    ProcessOrganizerApplication.setBaseURL(sURL);
                    SettingsActivity.this.finish();
                }else{
                    alertbox("INVALID URL", "The URL you have entered is not valid.");
                }

            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity.this.finish();
            }
        });

    }

    private void alertbox(String title, String mymessage)
    {
        // The alert has only a cancel button, whose handler does nothing beyond closing it, so the
        // settings screen stays as it was.
        new AlertDialog.Builder(this)
                .setMessage(mymessage)
                .setTitle(title)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){}
                        })

                .show();
    }
}
