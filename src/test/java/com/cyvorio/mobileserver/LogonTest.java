package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LogonTest extends AppTestBase {

    static void typeLogin(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnLogon).performClick();
    }

    @Test
    public void launcherShowsLoginAndOpensJobList() throws Exception {
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        typeLogin(dialog, "server1", "secret");
        waitFor(() -> ProcessOrganizerApplication.getSecurityClient() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(ProcessOrganizerApplication.getToken());
        assertEquals(500.0, ProcessOrganizerApplication.getSecurityClient().getGpsLimit(), 0);
    }
}
