/*
 * Runs the logon cycle around the job list. onCreate shows the login with no client chosen (0),
 * and a successful logon starts JobListActivity for a result. When several clients are available,
 * the user must pick one, and the login reopens with that client's id. The security client loaded
 * after logon is stored app-wide, where the GPS check reads its limits.
 */
package com.cyvorio.mobileserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyvorio.mobileserver.data.MBSecurityClient;
import com.cyvorio.mobileserver.listeners.OnSecurityClient;

import java.util.List;

/**
 * The launcher: asks for a login, lets a user of several security clients pick one, then opens the
 * job list. Log Off in the job list, or a list that ends without a result, brings the login back;
 * "exitout" ends the app.
 */
public class LogonActivity extends MBBaseActivity implements OnSecurityClient {

    private static final int JOB_LIST_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login is shown only on first creation; a recreated activity does not ask again.
        if (savedInstanceState == null) {
            showLoginDialog(0);
        }
    }

    @Override
    public void onLogonSuccess(String token) {
        super.onLogonSuccess(token);
        startActivityForResult(new Intent(this, JobListActivity.class), JOB_LIST_REQUEST);
    }

    @Override
    public void onLogonMultipleClientsAvailable(final List<MBSecurityClient> clients) {
        // The names keep the order of clients, so which indexes the same client in the list.
        CharSequence[] names = new CharSequence[clients.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = clients.get(i).getSecurityClientName();
        }
        new AlertDialog.Builder(this)
                .setTitle("Select a Security Client")
                .setCancelable(false)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showLoginDialog(clients.get(which).getSecurityClientId());
                    }
                })
                .show();
    }

    @Override
    public void onSecurityClientLoad(MBSecurityClient securityClient) {
        ProcessOrganizerApplication.setSecurityClient(securityClient);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == JOB_LIST_REQUEST) {
            // No data means the job list closed without a result. In either case the token is
            // forgotten and the login starts over. Any other result leaves this screen as it is.
            if (data == null || data.getBooleanExtra("wipetoken", false)) {
                ProcessOrganizerApplication.setToken(null);
                showLoginDialog(0);
            } else if ("exitout".equals(data.getStringExtra("action"))) {
                finish();
            }
        }
    }
}
