/*
 * Tests the job list screen's start-up failures and its menu. A stale token brings up login, and
 * the new login reloads the list. A raised minimum version and a stopped server both end the
 * screen with exitout. The menu items open settings, the privacy policy and a refreshed list, log
 * off, and report on or reset the image upload queue. queue seeds the local upload database with
 * records in given statuses, which the images dialog counts and the reset item prunes.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import com.cyvorio.mobileserver.JobList.MBJobListFragment;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class JobListMenuTest extends AppTestBase {

    private JobListActivity open() {
        return Robolectric.buildActivity(JobListActivity.class).setup().get();
    }

    /**
     * Each record takes the current token and a base-URL upload address, so it must run after
     * logIn; its path is built from the status and names no real file.
     */
    private void queue(MBServiceDatabase db, String status) {
        MBServiceImageRecord rec = new MBServiceImageRecord();
        rec.setPath("/sdcard/mb_ps_" + status + ".jpg");
        rec.setWorkOrderNumber(5001);
        rec.setToken(ProcessOrganizerApplication.getToken());
        rec.setStatus(status);
        rec.setLastattempt("12/17/2026 10:10:10");
        rec.setUriLocation(ProcessOrganizerApplication.getBaseURL() + "/mobile/uploadlargefile2/999");
        db.addImageUpload(rec);
    }

    @Test
    public void staleTokenAsksForLoginAndTheNewLoginReloadsTheList() throws Exception {
        // logIn sets the security client first, and only the token is then made stale.
        logIn("server1", 1);
        ProcessOrganizerApplication.setToken("stale");
        JobListActivity activity = open();
        waitFor(() -> loginDialog() != null);
        typeLogin(loginDialog(), "server1", "secret");
        MBJobListFragment list = (MBJobListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentJobList);
        // The reloaded list holds three jobs, and the login dialog must be gone by then.
        waitFor(() -> list.getListAdapter().getCount() == 3);
        assertEquals(null, loginDialog());
    }

    @Test
    public void upgradeRequiredEndsTheScreen() throws Exception {
        logIn("server1", 1);
        // Raising the minimum to 31 makes the list's load answer Upgrade Required, and that
        // dialog's positive button ends the screen.
        server.minAppVersion = 31;
        JobListActivity activity = open();
        waitFor(() -> dialogTitled("Upgrade Required") != null);
        click(dialogTitled("Upgrade Required"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("exitout", shadowOf(activity).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void networkErrorRetriesAndQuits() throws Exception {
        logIn("server1", 1);
        // With the server down the load fails; the positive button retries, which has to fail
        // again and show a second, different dialog.
        server.stop();
        JobListActivity activity = open();
        waitFor(() -> dialogTitled("Network Error") != null);
        AlertDialog first = dialogTitled("Network Error");
        click(first, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogTitled("Network Error") != null && dialogTitled("Network Error") != first);
        click(dialogTitled("Network Error"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals("exitout", shadowOf(activity).getResultIntent().getStringExtra("action"));
        server.restart();
    }

    @Test
    public void menuLogsOffRefreshesOpensSettingsAndPrivacyPolicy() throws Exception {
        logIn("server1", 1);
        JobListActivity activity = open();
        // Settings and the privacy policy open other screens; refresh starts a new JobListActivity
        // with FLAG_ACTIVITY_FORWARD_RESULT, so its result goes back to whoever started this one.
        shadowOf(activity).clickMenuItem(R.id.action_config_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_privacypolicy);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().contains("privacy-policy"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Intent refreshed = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobListActivity.class.getName(), refreshed.getComponent().getClassName());
        assertTrue((refreshed.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        // Log off is tried on a second screen and finishes it with wipetoken set to true.
        JobListActivity other = open();
        shadowOf(other).clickMenuItem(R.id.action_logoff);
        assertTrue(other.isFinishing());
        assertTrue(shadowOf(other).getResultIntent().getBooleanExtra("wipetoken", false));
    }

    @Test
    public void imagesShowsCountsWithErrorDetailsAndResetKeepsQueuedOnes() throws Exception {
        logIn("server1", 1);
        MBServiceDatabase db = new MBServiceDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        // The status text counts the two READY records as waiting, NEEDSFILE as uploading, and
        // BROKEN and ERROR once each; the DONE record does not appear in it.
        for (String status : new String[] {"READY", "READY", "NEEDSFILE", "BROKEN", "ERROR", "DONE"}) {
            queue(db, status);
        }
        JobListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_images);
        AlertDialog status = dialogTitled("IMAGE/VIDEO STATUS");
        assertEquals("2 images/videos are waiting to upload.\n1 image/video is uploading.\n"
                + "1 image/video is broken.\n1 image/video had an error.", shadowOf(status).getMessage().toString());
        // The neutral button opens the error list, which has one row for the ERROR record; its
        // path names no file, hence NOT FOUND, and WO:5001 is its work order number.
        click(status, AlertDialog.BUTTON_NEUTRAL);
        android.widget.ListView gridView = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter grid = gridView.getAdapter();
        waitFor(() -> grid.getCount() == 1);
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) grid.getView(0, null, gridView)).getChildAt(0);
        assertEquals("#0 - NOT FOUND - WO:5001", ((android.widget.TextView) row.getChildAt(0)).getText().toString());

        // Reset keeps the READY and NEEDSFILE records and deletes the ERROR, BROKEN and DONE ones.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertEquals(2, db.getImagesToUpload("READY").size());
        assertEquals(1, db.getImagesToUpload("NEEDSFILE").size());
        assertEquals(0, db.getImagesToUpload("ERROR").size() + db.getImagesToUpload("BROKEN").size() + db.getImagesToUpload("DONE").size());
    }
}
