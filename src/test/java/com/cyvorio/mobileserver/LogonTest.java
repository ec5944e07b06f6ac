/*
 * Exercises the launcher's login dialog and the settings screen against the stub server through
 * Robolectric shadows. A good login starts JobListActivity and sets the token and security client.
 * A user with two clients must pick one and log in again. A wrong password keeps the dialog up,
 * and the job list's result, or the lack of one, sends the user back to login. Each test reads the
 * latest dialog from ShadowDialog, so the dialog under test is whichever one the activity showed
 * last.
 */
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

    @Test
    public void launcherShowsLoginAndOpensJobList() throws Exception {
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        typeLogin(dialog, "server1", "secret");
        // Login finishes asynchronously, and the security client being set marks its end, after
        // which the next started activity and the token can be checked.
        waitFor(() -> ProcessOrganizerApplication.getSecurityClient() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(ProcessOrganizerApplication.getToken());
        assertEquals(500.0, ProcessOrganizerApplication.getSecurityClient().getGpsLimit(), 0);
    }

    @Test
    public void userOfTwoClientsPicksOneAndLogOffAsksAgain() throws Exception {
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class).setup().get();
        // The stub server answers 202 with the list of clients for a user with several security
        // client ids and no valid choice, and the app shows that list as a pick dialog.
        typeLogin(ShadowDialog.getLatestDialog(), "multi", "secret");
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog pick = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 1, the second client, and logging in again yields security client id 2.
        shadowOf(pick).clickOnItem(1);
        typeLogin(ShadowDialog.getLatestDialog(), "multi", "secret");
        waitFor(() -> ProcessOrganizerApplication.getSecurityClient() != null);
        assertEquals(2, ProcessOrganizerApplication.getSecurityClient().getSecurityClientId());

        Intent jobList = shadowOf(activity).getNextStartedActivity();
        // A result carrying wipetoken set to true clears the token and reopens the login dialog.
        shadowOf(activity).receiveResult(jobList, android.app.Activity.RESULT_OK, new Intent().putExtra("wipetoken", true));
        assertEquals(null, ProcessOrganizerApplication.getToken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a refreshed list leaves the launcher only the first list's empty result: log in again
        typeLogin(ShadowDialog.getLatestDialog(), "server1", "secret");
        waitFor(() -> ProcessOrganizerApplication.getToken() != null);
        Dialog afterLogin = ShadowDialog.getLatestDialog();
        assertTrue(!afterLogin.isShowing());
        // The cancelled result with no data still clears the token and shows a new login dialog,
        // not the one just dismissed.
        shadowOf(activity).receiveResult(jobList, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(null, ProcessOrganizerApplication.getToken());
        assertTrue(ShadowDialog.getLatestDialog() != afterLogin && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordKeepsTheUserOutAndCancelEndsTheApp() throws Exception {
        LogonActivity activity = Robolectric.buildActivity(LogonActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        typeLogin(dialog, "server1", "wrong");
        // A refused login changes no state the test could wait for, so a fixed pause gives the
        // stub server's 401 time to arrive before the checks.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Cancelling the login dialog finishes the launcher.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());

    }

    @Test
    public void settingsRejectsAnInvalidUrlAndKeepsAValidOne() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.txtURL)).setText("not a url");
        settings.findViewById(R.id.btnSave).performClick();
        // Text that is not a URL raises an INVALID URL alert and leaves settings open. A valid URL
        // is saved as the base URL and closes the screen.
        assertEquals("INVALID URL", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(!settings.isFinishing());
        ((EditText) settings.findViewById(R.id.txtURL)).setText("http://127.0.0.1:9999");
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("http://127.0.0.1:9999", ProcessOrganizerApplication.getBaseURL());
    }
}
