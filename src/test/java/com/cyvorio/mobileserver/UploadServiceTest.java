/*
 * Tests the image upload service end to end against the stub server. Each test queues capture
 * records in the app's upload database and starts MBServiceImageUpload by hand. It then waits for
 * a file to be renamed, records to change status or a completion broadcast to arrive. The server's
 * uploads map shows what arrived, chunk by chunk. Stopping and restarting the server makes it
 * unreachable for a run, and renamed files show the outcome: SENT- for delivered, NOTSENT- for
 * refused.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.services.MBServiceImageUpload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

public class UploadServiceTest extends AppTestBase {

    /**
     * Opens the same database the service reads, so records queued here are the ones the service
     * picks up.
     */
    private final MBServiceDatabase db = new MBServiceDatabase(RuntimeEnvironment.getApplication());

    private File capture(int size) throws Exception {
        // Turning a unique temp file name into a directory gives each capture its own folder, so
        // two captures with the same fixed name in one test don't overwrite each other.
        File dir = File.createTempFile("captures", "");
        dir.delete();
        dir.mkdirs();
        File file = new File(dir, "mb_ps_20261217_101010.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zero bytes, since only the size matters to the upload.
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Every record shares work order id 101, person id 11 and client 1. Only the path, work order
     * number and token vary, and the status starts as READY.
     */
    private void queue(String path, int workOrderNumber, String token) {
        MBServiceImageRecord rec = new MBServiceImageRecord();
        rec.setPath(path);
        rec.setWorkorderid(101);
        rec.setWorkOrderNumber(workOrderNumber);
        rec.setSecurityclientid(1);
        rec.setPersontoserveid(11);
        rec.setToken(token);
        rec.setStatus("READY");
        rec.setLastattempt("12/17/2026 10:10:10");
        db.addImageUpload(rec);
    }

    private static void runService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(MBServiceImageUpload.class, new Intent()).create().startCommand(0, 1);
    }

    private int count(String status) {
        // Counts the queued records currently in the given status.
        return db.getImagesToUpload(status).size();
    }

    @Test
    public void readyFileIsSentInChunksCheckedOnlineAndRenamed() throws Exception {
        File file = capture(2500000);
        queue(file.getPath(), 5001, logIn("server1", 1));
        runService();
        // The sent name replaces the mb_ps prefix with SENT, the work order number 5001 and person
        // id 11, and keeps the capture's timestamp part.
        File sent = new File(file.getParent(), "SENT-5001-11-20261217_101010.jpg");
        waitFor(() -> sent.exists());
        StubServer.Upload upload = server.uploads.values().iterator().next();
        // The 2,500,000 bytes arrived whole in three non-empty PUTs, because the stub counts a
        // chunk only when its body has bytes.
        assertEquals(3, upload.chunks);
        assertEquals(2500000, upload.held);
        // A sent record is left in none of these four statuses.
        assertEquals(0, count("READY") + count("NEEDSFILE") + count("DONE") + count("ERROR"));
    }

    @Test
    public void refusedOrStaleUploadEndsAsErrorAndUnreadableFileAsBroken() throws Exception {
        String token = logIn("server1", 1);
        File refused = capture(1000);
        // Other tests send work order 101 as number 5001 and succeed, so 9999 fails the stub
        // server's number check and gets a 400.
        queue(refused.getPath(), 9999, token);
        // A path with no file behind it is the record that ends as BROKEN.
        queue("/nowhere/mb_ps_missing.jpg", 5001, token);
        // An unknown token gets a 401 from the stub server, and with the refused record this makes
        // the two ERROR records.
        queue(capture(1000).getPath(), 5001, "stale");
        runService();
        waitFor(() -> count("ERROR") == 2 && count("BROKEN") == 1);
        // A refused file is renamed with NOTSENT and its own work order number, 9999.
        assertTrue(new File(refused.getParent(), "NOTSENT-9999-11-20261217_101010.jpg").exists());
    }

    @Test
    public void needsWifiStopsTheServiceAndTheJobListSaysSo() throws Exception {
        logIn("server1", 1);
        JobListActivity activity = Robolectric.buildActivity(JobListActivity.class).setup().get();
        queue(capture(1000).getPath(), 5001, ProcessOrganizerApplication.getToken());
        // commit writes synchronously, so the preference is in place before the service starts.
        // With the active network set to mobile, the service must not send.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("NEEDSWIFI", true).commit();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        runService();
        // The image-status fragment reuses the txtLocationStatus id for its label.
        TextView label = activity.findViewById(R.id.fragmentImageStatus).findViewById(R.id.txtLocationStatus);
        waitFor(() -> "Image/Video is available.  Needs WIFI".equals(label.getText().toString()));
        assertEquals(1, count("READY"));
        // An empty uploads map shows that not even the announcement reached the server.
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void captureUnderAContentUriIsCopiedWholeToItsSentName() throws Exception {
        Uri uri = Uri.parse("content://com.example.camera/mb_ps_20261217_101010.jpg");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each open of the URI yields a fresh stream of 3,000,000 zero bytes.
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[3000000]));
        // The test looks for the copy in MBProcessOrganizer under the public Pictures folder, so
        // it creates that folder first.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MBProcessOrganizer");
        dir.mkdirs();
        queue(uri.toString(), 5001, logIn("server1", 1));
        runService();
        // The test waits for the service to delete the source URI before it looks for the copy.
        waitFor(() -> resolver.getDeletedUris().contains(uri));
        File[] sent = dir.listFiles((d, name) -> name.startsWith("SENT-5001-11-"));
        assertEquals(1, sent.length);
        // The copy's full length of 3,000,000 bytes shows that the whole stream was saved.
        assertEquals(3000000, sent[0].length());
    }

    @Test
    public void unreachableServerEndsTheRunAndTheNextRunSendsTheRecord() throws Exception {
        File file = capture(1000);
        queue(file.getPath(), 5001, logIn("server1", 1));
        // Stopping the server makes the host unreachable, and restart later listens again on the
        // same port with its state kept.
        server.stop();
        boolean[] ended = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completion broadcast without extras marks the end of the run, and |= keeps the
                // flag set once it has been seen.
                ended[0] |= intent.getExtras() == null;
            }
        }, new IntentFilter(MBServiceImageUpload.ACTION_COMPLETE));
        runService();
        waitFor(() -> ended[0]);
        // The failed run leaves the record READY, so the next run after the restart sends it.
        assertEquals(1, count("READY"));
        server.restart();
        runService();
        waitFor(() -> new File(file.getParent(), "SENT-5001-11-20261217_101010.jpg").exists());
    }
}
