/*
 * Runs the job-list screen, tying a Google API location client, four layout fragments (job list,
 * map, location status, image status) and a local broadcast receiver for image-upload events to
 * one activity. Fused location fixes arrive in onLocationChanged, which filters them and pushes
 * them to the fragments, while job lists arriving through onJobListChanged are cached in
 * mMyWorkOrders and forwarded to the list and map. Location updates are requested only while the
 * client is connected and fine-location permission is granted; they start on connect or resume and
 * stop on pause, stop or suspension. Image records are read from MBServiceDatabase by status
 * (READY, NEEDSFILE, ERROR, BROKEN, DONE) to show counts, clear finished or failed records and
 * start MBServiceImageUpload. Play services connection errors go through a resolution activity or
 * an error dialog, with mResolvingError keeping one attempt at a time.
 */
package com.cyvorio.mobileserver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.cyvorio.mobileserver.JobList.MBJobListFragment;
import com.cyvorio.mobileserver.JobList.MBLocationFragment;
import com.cyvorio.mobileserver.JobList.MBMapFragment;
import com.cyvorio.mobileserver.adapters.ImageListGridAdapter;
import com.cyvorio.mobileserver.adapters.ImageListGridTask;
import com.cyvorio.mobileserver.data.MBFileUploadInfo;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.listeners.OnJobListChangedV2;
import com.cyvorio.mobileserver.listeners.OnNetworkFailure;
import com.cyvorio.mobileserver.listeners.OnNetworkRetry;
import com.cyvorio.mobileserver.services.MBLocationUtils;
import com.cyvorio.mobileserver.services.MBServiceImageUpload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own location listener, Play services callback target and job-list/network callback
 * target, so the fragments and the client report back here rather than to separate objects.
 */
public class JobListActivity extends MBBaseActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnJobListChangedV2,
        OnNetworkFailure,
        OnNetworkRetry {
    // Handles to UI widgets
    private AlertDialog alertDialog = null;
    // Our handle to the fragment
    private MBLocationFragment fragImageStatus = null;
    /**
     * Set to this activity in onCreate; the upload receiver uses it to open the image database,
     * because inside the anonymous receiver "this" is the receiver.
     */
    private Context mContext = null;
    /**
     * Shows the latest accepted fix as text; like the other fragment fields it stays null when the
     * current layout lacks that fragment, so each use is null-checked.
     */
    private MBLocationFragment fragLocation = null;
    private MBJobListFragment fragJobList = null;
    private MBMapFragment fragMap = null;
    // Location stuff
    private LocationRequest mLocationRequest = null;
    /**
     * Built once in onCreate and connected in onStart; onConnected then starts location updates.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Last job list delivered to onJobListChanged; onLocationChanged reads it to push work orders
     * to the map on the first accepted fix after it arrives.
     */
    private List<MBWorkOrder> mMyWorkOrders = null;
    /**
     * True until a fix has been handled while mMyWorkOrders is set; while true, the job-list
     * fragment is told to update from location and the map receives the cached work orders.
     */
    private boolean bUpdateJobListBasedOnLocation = true;
    /**
     * True while a Play services resolution activity or error dialog is outstanding, so
     * onConnectionFailed does not start a second one; it is saved and restored across recreation.
     */
    private boolean mResolvingError = false;
    /**
     * Bundle key under which onSaveInstanceState stores mResolvingError and onCreate reads it
     * back.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String TAG = JobListActivity.class.getSimpleName();
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Request code for the resolution activity; onActivityResult matches it, and
     * ErrorDialogFragment passes it to the Play services error dialog so its result comes back the
     * same way.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Request code handed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSION_ACCESS_FINE_LOCATION = 2020;

    protected void onStart() {
        super.onStart();

        // The client is built in onCreate, which runs before onStart, so this check only skips the
        // call if building it failed to assign it.
        if (null != mGoogleApiClient)
            mGoogleApiClient.connect();

        // Register the receiver for image upload events
        IntentFilter f = new IntentFilter(MBServiceImageUpload.ACTION_COMPLETE);
        // Registered here and again in onResume, and unregistered in both onPause and onStop, so
        // upload events reach the label while the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, f);

    }

    @Override
    protected void onStop() {
        // Updates are removed before disconnecting because stopPeriodicUpdates only acts while the
        // client is still connected.
        stopPeriodicUpdates();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
        super.onStop();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEvent);
        // Location updates stop whenever the activity leaves the foreground; onResume restarts
        // them.
        this.stopPeriodicUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // If the client is not connected yet, nothing is requested here; onConnected starts the
        // updates once the connection completes.
        if (mGoogleApiClient.isConnected()) {
            startPeriodicUpdates();
        }

        IntentFilter f = new IntentFilter(MBServiceImageUpload.ACTION_COMPLETE);
        LocalBroadcastManager.getInstance(this).registerReceiver(onEvent, f);

        Intent uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
        // Each return to the foreground starts the upload service again so any pending images keep
        // sending.
        this.startService(uploadServiceIntent);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preserves the in-progress resolution flag so a recreated activity does not launch a
        // second resolution while the first is still showing.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);

        mContext = this;
        // A fresh launch has no bundle, so the flag starts false; after recreation it takes the
        // saved value.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // If the client has not been created yet
        if (null == mGoogleApiClient) {
            // Create a new location client, using the enclosing class to
            // handle callbacks.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();

        // Set the update interval
        mLocationRequest.setInterval(0);
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the fastest interval to one second
        mLocationRequest.setFastestInterval(1 * 1000);

        // Image Status Fragment
        fragImageStatus = (MBLocationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentImageStatus);

        // Location Status Fragment
        fragLocation = (MBLocationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentLocation);

        // Job List Fragment
        fragJobList = (MBJobListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentJobList);

        // Map Fragment
        fragMap = (MBMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentMap);

        // Styles the image status fragment as a full-width accent bar; skipped when the layout has
        // no such fragment.
        if (null != fragImageStatus) {
            fragImageStatus.SetBackgroundColor(R.color.accent);
            fragImageStatus.SetStatusTextFullWidth();
        }

        Intent uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
        // Starting the service at creation lets uploads begin without waiting for the user to open
        // the image status dialog.
        this.startService(uploadServiceIntent);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Assumed handled unless the default branch asks the base class.
        boolean bHandled = true;

        switch (id) {

            case R.id.action_logoff: {
                // Logging off reuses the launching intent as the result, marked with "wipetoken" =
                // true, and finishes; the caller receives it through its activity result.
                Intent intent = getIntent();
                intent.putExtra("wipetoken", true);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.action_refresh: {
                // Refresh starts a new instance from the same intent, handing it this one's
                // caller for the result, and finishes this one, so fragments and location state
                // begin again.
                startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
                bUpdateJobListBasedOnLocation = true;

            }
            break;
            case R.id.action_config_settings: {
                // Settings open on top of this screen, which stays in the back stack.
                Intent intentConfig = new Intent(this, SettingsActivity.class);
                startActivity(intentConfig);
            }
            break;
            case R.id.action_images:
                showImageStatus();
                break;
            case R.id.action_privacypolicy:
                showPrivacyPolicy();
                break;
            case R.id.action_reset:
                resetImageStatus();
                break;

            default:
                // Items not matched above, including Home/Up, fall through to the base activity.
                bHandled = super.onOptionsItemSelected(item);
                break;

        }

        return bHandled;
    }

    private void showPrivacyPolicy() {
        // Opens the hosted privacy policy in whatever app handles ACTION_VIEW for web links.
        String url = "https://www.policyhost.example/privacy-policy/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    @Override
    public void onDestroy() {

        // Only the most recent status dialog is kept in alertDialog; dismissing it here keeps its
        // window from outliving the activity.
        if (null != alertDialog)
            alertDialog.dismiss();

        alertDialog = null;
        super.onDestroy();
    }


    /**
     * The grid dialog opens with an empty adapter, and ImageListGridTask then fills it with the
     * ERROR records. If the read failed, a toast says so and the task is given a null list.
     */
    private void showImageResendGrid() {

        MBServiceDatabase dbImageRecords = null;

        ArrayList<MBServiceImageRecord> lstRecordsError = null;
        ArrayList<MBServiceImageRecord> lstAllFiles = new ArrayList<MBServiceImageRecord>();

        try {

            dbImageRecords = new MBServiceDatabase(this);
            // The cast is inside the try, so a failed cast lands in the catch like a failed query,
            // leaving lstRecordsError null.
            lstRecordsError = (ArrayList<MBServiceImageRecord>) dbImageRecords.getImagesToUpload("ERROR");

        } catch (Exception e) {
            // The exception text is appended directly after the sentence, with no separator.
            String sMessage = "Unable to determine how many images have been uploaded successfully." + e.getMessage();
            Toast.makeText(this, sMessage, Toast.LENGTH_LONG).show();
        } finally {
            // The database is closed whether the read succeeded or not; the records already read
            // stay in the list.
            if (null != dbImageRecords)
                dbImageRecords.close();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Image Error Status");

        ArrayList<Boolean> selectedList = new ArrayList<Boolean>();
        // The adapter starts on an empty list with an empty selection list; rows are added later
        // by the task, so the dialog can appear before the images load.
        ImageListGridAdapter adapter = new ImageListGridAdapter(lstAllFiles, selectedList);

        // A null click listener means tapping a grid item does not dismiss the dialog.
        builder.setAdapter(adapter, null);
        builder.show();

        // Load the error images into the grid
        ImageListGridTask loadImages = new ImageListGridTask(adapter, lstRecordsError);
        // Runs asynchronously after the dialog is already showing; it receives null when the read
        // failed.
        loadImages.execute();

    }

    /**
     * Maps an upload response to a status label: HTTP OK becomes "CONFIRMED ON-LINE", Not Found
     * becomes "NOT FOUND ON-LINE", and any other code, including a failed send, becomes "ERROR
     * SENDING".
     */
    private void setImageStatusRecord(MBFileUploadInfo data) {
        if (data.getResponseCode() == POHttpStatusCode.Ok) {

            data.setStatus("CONFIRMED ON-LINE");

        } else if (data.getResponseCode() == POHttpStatusCode.NotFound) {

            data.setStatus("NOT FOUND ON-LINE");

        } else {

            data.setStatus("ERROR SENDING");
        }
    }

    /**
     * Counts image records in four statuses, builds a four-line plural-aware summary, starts the
     * upload service when anything is waiting, and shows the result in a dialog that offers "More
     * Info" only when ERROR records exist.
     */
    private void showImageStatus() {

        Intent uploadServiceIntent;
        MBServiceDatabase dbImageRecords = null;

        List<MBServiceImageRecord> lstRecords = null;
        List<MBServiceImageRecord> lstRecordsError = null;
        List<MBServiceImageRecord> lstRecordsBroken = null;
        List<MBServiceImageRecord> lstRecordsPending = null;

        int nImagesWaiting = 0;
        int nImagesWaitingError = 0;
        int nImagesWaitingBroken = 0;
        int nImagesWaitingPending = 0;

        String sMessage;

        try {

            dbImageRecords = new MBServiceDatabase(this);
            // READY and NEEDSFILE both count as still to send; ERROR and BROKEN are reported but
            // never trigger the service.
            lstRecords = dbImageRecords.getImagesToUpload("READY");
            lstRecordsError = dbImageRecords.getImagesToUpload("ERROR");
            lstRecordsBroken = dbImageRecords.getImagesToUpload("BROKEN");
            lstRecordsPending = dbImageRecords.getImagesToUpload("NEEDSFILE");

            // A null list from the database counts as zero rather than failing.
            if(null != lstRecords)
                nImagesWaiting = lstRecords.size();

            if(null != lstRecordsError)
                nImagesWaitingError = lstRecordsError.size();

            if(null != lstRecordsBroken)
                nImagesWaitingBroken = lstRecordsBroken.size();

            if(null != lstRecordsPending)
                nImagesWaitingPending = lstRecordsPending.size();

            // Build the status message
            sMessage = String.format(getResources().getQuantityString(R.plurals.label_image_count, nImagesWaiting), nImagesWaiting);

            sMessage += "\n";
            sMessage += String.format(getResources().getQuantityString(R.plurals.label_image_count_inprogress, nImagesWaitingPending), nImagesWaitingPending);

            sMessage += "\n";
            sMessage += String.format(getResources().getQuantityString(R.plurals.label_image_count_broken, nImagesWaitingBroken), nImagesWaitingBroken);

            sMessage += "\n";
            // The ERROR count uses the label_image_count_deleted_success plural, and it is this
            // count that decides whether "More Info" is offered below.
            sMessage += String.format(getResources().getQuantityString(R.plurals.label_image_count_deleted_success, nImagesWaitingError), nImagesWaitingError);

            // If we have images waiting to send
            if(nImagesWaiting + nImagesWaitingPending > 0) {

                // Start the service
                uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
                this.startService(uploadServiceIntent);

            }

        } catch (Exception e) {
            // On failure the summary is replaced by this text, but any counts already assigned
            // before the exception still decide which buttons appear.
            sMessage = "Unable to determine how many images are waiting to upload." + e.getMessage();
        } finally {
            if (null != dbImageRecords)
                dbImageRecords.close();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title
        alertDialogBuilder.setTitle("IMAGE/VIDEO STATUS");

        // With errors present, "More Info" closes this dialog and opens the resend grid of ERROR
        // records.
        if (nImagesWaitingError > 0) {

            // set dialog message
            alertDialogBuilder
                    .setMessage(sMessage)
                    .setCancelable(true)
                    .setNeutralButton("More Info", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    showImageResendGrid();
                                }

                            })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
        } else {

            // set dialog message
            alertDialogBuilder
                    .setMessage(sMessage)
                    .setCancelable(true)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
        }

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Deletes every DONE, ERROR and BROKEN record, leaves READY and NEEDSFILE records in place,
     * restarts the upload service if any of those remain, and then always shows a confirmation
     * dialog.
     */
    private void resetImageStatus() {

        Intent uploadServiceIntent;
        MBServiceDatabase dbImageRecords = null;

        List<MBServiceImageRecord> lstRecords = null;
        List<MBServiceImageRecord> lstRecordsError = null;
        List<MBServiceImageRecord> lstRecordsBroken = null;
        List<MBServiceImageRecord> lstRecordsPending = null;
        List<MBServiceImageRecord> lstRecordsDone = null;

        int nImagesWaiting = 0;
        int nImagesWaitingPending = 0;

        try {

            dbImageRecords = new MBServiceDatabase(this);

            lstRecords = dbImageRecords.getImagesToUpload("READY");
            lstRecordsError = dbImageRecords.getImagesToUpload("ERROR");
            lstRecordsBroken = dbImageRecords.getImagesToUpload("BROKEN");
            lstRecordsPending = dbImageRecords.getImagesToUpload("NEEDSFILE");
            // DONE is read only here; showImageStatus does not count it.
            lstRecordsDone = dbImageRecords.getImagesToUpload("DONE");

            // Only the waiting counts are kept, since they decide whether the service must keep
            // running after the cleanup.
            if(null != lstRecords)
                nImagesWaiting = lstRecords.size();

            if(null != lstRecordsPending)
                nImagesWaitingPending = lstRecordsPending.size();

            // Each record is deleted one at a time while the database is still open; a null list
            // skips that status.
            if(null!=lstRecordsDone){
                for(MBServiceImageRecord rec: lstRecordsDone){
                    dbImageRecords.deleteImageUpload(rec);
                }
            }

            if(null!=lstRecordsError){
                for(MBServiceImageRecord rec: lstRecordsError){
                    dbImageRecords.deleteImageUpload(rec);
                }
            }

            if(null!=lstRecordsBroken){
                for(MBServiceImageRecord rec: lstRecordsBroken){
                    dbImageRecords.deleteImageUpload(rec);
                }
            }

            // Start the service if there are images to send
            if(nImagesWaiting + nImagesWaitingPending > 0) {
                // Start the service
                uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
                this.startService(uploadServiceIntent);
            }

        } catch (Exception e) {
            // Errors are only logged under a fixed tag, with "Unknown" when the exception has no
            // message, so the user still sees the confirmation dialog below even if the reset
            // stopped partway.
            Log.e("SERVICE IMAGE UPLOAD", (null == e.getMessage()) ? "Unknown" : e.getMessage());
        } finally {
            // Closed on both paths; any deletions done before a failure are not undone here.
            if (null != dbImageRecords)
                dbImageRecords.close();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title
        alertDialogBuilder.setTitle("IMAGE/VIDEO STATUS");

        // set dialog message
        alertDialogBuilder
                    .setMessage("Deleted and Broken counts have been cleared.")
                    .setCancelable(true)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Handles MBServiceImageUpload.ACTION_COMPLETE broadcasts by recounting the NEEDSFILE and
     * READY records and rewriting the image status label.
     */
    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {

            MBServiceDatabase dbImageRecords = null;

            // Defaults to false when the broadcast does not say whether WIFI is needed.
            boolean bNeedsWIFI = false;

            Bundle extra = i.getExtras();

            // A broadcast with no extras clears the label without querying the database.
            if (null != extra) {

                if (extra.containsKey("needswifi")) {
                    bNeedsWIFI = extra.getBoolean("needswifi");
                }

                if (extra.containsKey("partsSent")) {
                    extra.getInt("partsSent");
                }

                if (extra.containsKey("partsTotal")) {
                    extra.getInt("partsTotal");
                }

                try {

                    dbImageRecords = new MBServiceDatabase(mContext);
                    List<MBServiceImageRecord> lstRecords = dbImageRecords.getImagesToUpload("NEEDSFILE");
                    // If either query returns null, size() throws, and the catch below shows the
                    // error label.
                    int nImageCount = lstRecords.size();

                    lstRecords = dbImageRecords.getImagesToUpload("READY");
                    nImageCount += lstRecords.size();

                    // Zero pending images clears the label rather than showing a count.
                    if (nImageCount == 0) {
                        UpdateImageCountLabel("");
                    }
                    else {
                        // If we have only (1) Image to upload
                        if (nImageCount == 1) {
                            if (bNeedsWIFI) {
                                UpdateImageCountLabel("Image/Video is available.  Needs WIFI");
                            } else {
                                UpdateImageCountLabel("Image/Video is sending.");
                            }
                        }

                        // If we have more than (1) Image to upload
                        if (nImageCount > 1) {
                            if (bNeedsWIFI) {
                                UpdateImageCountLabel(String.format(Locale.US, "%d Image/Video are available.  Needs WIFI", nImageCount));
                            } else {
                                UpdateImageCountLabel(String.format(Locale.US, "%d Images/Videos are sending.", nImageCount));
                            }
                        }
                    }

                } catch (Exception e) {
                    UpdateImageCountLabel("Error checking for images");
                } finally {
                    // Closed even when a query fails, after the error label has been set.
                    if (null != dbImageRecords)
                        dbImageRecords.close();
                }

            }
            else {
                UpdateImageCountLabel("");
            }
        }
    };

    /**
     * Does nothing when the layout has no image status fragment, so the receiver and dialogs can
     * call it without checks.
     */
    private void UpdateImageCountLabel(String message) {
        if (null != fragImageStatus) {
            fragImageStatus.SetStatusText(message);
        }
    }


    /**
     * Static, so it is shared by every instance of this activity; after a refresh the new instance
     * compares its first fix with the last one accepted before.
     */
    static Location previousLocation = null;

    /**
     * Only fixes that MBLocationUtils.isBetterLocation accepts over previousLocation are shown and
     * passed on; rejected fixes change nothing.
     */
    public void onLocationChanged(Location location) {
        // Update the location display, job list and map

        if (MBLocationUtils.isBetterLocation(location, previousLocation)) {

            previousLocation = location;

            if (null != fragLocation) {
                // The raw latitude, longitude and accuracy values are shown unformatted, as Java
                // prints the doubles and float.
                String msg = "Lat: " + location.getLatitude() + " Lon: " + location.getLongitude() + " Acc: " + location.getAccuracy();
                fragLocation.SetStatusText(msg);
            }

            // The job-list fragment receives every accepted fix and is told by the flag whether to
            // update its list from it.
            if (null != fragJobList) {
                // Update the job list
                fragJobList.onLocationChange(location, bUpdateJobListBasedOnLocation);
            }

            if (null != fragMap) {
                fragMap.onLocationChange(location);
                // The cached work orders go to the map only on the first accepted fix after a list
                // has arrived; later fixes just move the map.
                if (bUpdateJobListBasedOnLocation && null != mMyWorkOrders) {
                    fragMap.onJobListChange(mMyWorkOrders);
                }
            }

            // Cleared only once work orders exist, so fixes that arrive before the first job list
            // keep the flag on for when the list appears.
            if (bUpdateJobListBasedOnLocation && null != mMyWorkOrders) {
                bUpdateJobListBasedOnLocation = false;
            }
        }
    }

    @Override
    protected void
    onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Decide what to do based on the original request code
        switch (requestCode) {

            // The resolution activity has returned, so a new failure may be resolved again.
            case REQUEST_RESOLVE_ERROR:
                mResolvingError = false;
                   /*
                    * If the result code is Activity.RESULT_OK, try
                    * to connect again
                    */
                if (resultCode == RESULT_OK
                        && !mGoogleApiClient.isConnecting()
                        && !mGoogleApiClient.isConnected()) {
                    // Reconnects only on success and only if no connection is already under way or
                    // complete, avoiding a duplicate connect.
                    mGoogleApiClient.connect();
                }
                break;

            // Results for any other request code are left to the base activity.
            default:
               /*
                * If any other request code was received
                */
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Check whether the Google API client is connected.
     *
     * @return true if the client is connected, otherwise false
     */
    private boolean servicesConnected() {
        // Both start and stop of updates depend on this, so neither touches the fused provider
        // while disconnected.
        return mGoogleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Covers the case where onResume ran before the connection finished.
        this.startPeriodicUpdates();
    }


    @Override
    public void onConnectionSuspended(int cause) {

        // Updates are removed while suspended; once the client reconnects, onConnected requests
        // them again.
        this.stopPeriodicUpdates();
    }


    /**
     * Ignores the failure while mResolvingError is set; otherwise either launches the Play
     * services resolution or shows an error dialog, and in both cases leaves the flag set until a
     * result or dismissal clears it.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Only handle the failure if not already resolving an error
        if (!mResolvingError) {
            /*
             * Google Play services can resolve some errors it detects. If the
             * error has a resolution, try sending an Intent to start a Google
             * Play services activity that can resolve error.
             */
            if (result.hasResolution()) {
                try {
                    // The flag is set before launching so any further failure reported meanwhile
                    // is ignored.
                    mResolvingError = true;
                    result.startResolutionForResult(this,
                            REQUEST_RESOLVE_ERROR);
                   /*
                    * Thrown if Google Play services canceled the original
                    * PendingIntent or there was an issue with the intent.
                    */
                } catch (IntentSender.SendIntentException e) {

                   /*
                     * Try connecting again
                     */
                    mGoogleApiClient.connect();
                }

            } else {

                // Show the error code to the user
                showErrorDialog(result.getErrorCode());
                // Stays set until ErrorDialogFragment is dismissed and calls onDialogDismissed.
                mResolvingError = true;
            }

        }
    }


    /**
     * Requests updates from the fused provider with the settings built in onCreate; without
     * fine-location permission it asks for it instead, and the permission result calls back into
     * this method.
     */
    private void startPeriodicUpdates() {

        if (servicesConnected()) {
            // If Android M or higher, we need to get the permission manually
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
            } else {
                // Requesting again with the same listener happens on every resume or reconnect;
                // stopPeriodicUpdates removes this listener on pause, stop or suspension.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Other request codes are ignored here and not passed to the base class.
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted
                    startPeriodicUpdates();

                }
                // A denial or cancelled request leaves location updates off until the next resume
                // or connect asks again.
                return;
            }

        }
    }




    private void stopPeriodicUpdates() {
        if (servicesConnected()) {

            // Removes this activity as listener; after this no further fixes reach
            // onLocationChanged.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Hands the Play services error code to ErrorDialogFragment, which builds the platform error
     * dialog; nothing is shown once the activity is finishing.
     */
    private void showErrorDialog(int errorCode) {

        // If the Activity for the dialog hasn't finished, show it
        // Be sure that this method is called from the main thread

        if (!this.isFinishing()) {
            // Show the error dialog in the DialogFragment
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();

            // The key matches what ErrorDialogFragment reads back in onCreateDialog.
            args.putInt("dialog_error",errorCode);
            dialogFragment.setArguments(args);
            // Shown through the fragment manager under the "errordialog" tag, so the dialog is
            // managed by the fragment manager instead of being shown directly by this activity.
            dialogFragment.show(getSupportFragmentManager(), "errordialog");
        }
    }

    @Override
    public void onNetworkRetry(String callerName) {
        // Only a retry from the job list is acted on; other callers are ignored.
        if ("JOBLIST".equals(callerName)) {
            // The fragment is looked up afresh from the fragment manager rather than taken from
            // the field set in onCreate.
            MBJobListFragment fragList = (MBJobListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentJobList);
            fragList.PopulateJobList();
        }
    }

    /**
     * The base class handles the failure first, then the job-list fragment is told under the
     * caller name "LOGON" so it can show the failure.
     */
    @Override
    public void onLogonFailure(int httpStatusCode, String reason) {

        // Call the base class first
        super.onLogonFailure(httpStatusCode, reason);

        MBJobListFragment fragJobList = (MBJobListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentJobList);

        if (null != fragJobList) {

            fragJobList.onNetworkFailure("LOGON", httpStatusCode);

        }

    }

    @Override
    public void onLogonSuccess(String securityTokenID) {

        // The base class handles the new token first; the job-list fragment then receives the same
        // token.
        super.onLogonSuccess(securityTokenID);

        MBJobListFragment fragJobList = (MBJobListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentJobList);

        if (null != fragJobList) {

            fragJobList.onLogonSuccess(securityTokenID);

        }
    }

    /**
     * Called from ErrorDialogFragment.onDismiss, this lets a later connection failure be resolved
     * again.
     */
    private void onDialogDismissed() {
        mResolvingError = false;
    }

    @Override
    public void onJobListChanged(List<MBWorkOrder> lstWorkOrders) {

        // Cached for onLocationChanged, which sends it to the map on the first accepted fix
        // afterwards.
        mMyWorkOrders = lstWorkOrders;

        // Job list fragment
        MBJobListFragment fragList = (MBJobListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentJobList);
        if (null != fragList) {
            // The first argument is passed as true every time a new list arrives here.
            fragList.UpdateJobList(true, mMyWorkOrders);
        }

        // Map fragment
        MBMapFragment fragMap = (MBMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentMap);
        if (null != fragMap) {
            fragMap.onJobListChange(lstWorkOrders);
        }
    }

    // This is the passed in error callback
    @Override
    public void onNetworkFailure(String callerName, int httpResponseCode) {

        // Failures from any caller are forwarded unchanged to the job-list fragment, if one is
        // attached.
        MBJobListFragment fragJobList = (MBJobListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentJobList);
        if (null != fragJobList) {
            fragJobList.onNetworkFailure(callerName, httpResponseCode);
        }

    }

    /**
     * Define a DialogFragment to display the Google Play services error
     * dialog requested in showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        /**
         * Declared public static so the framework can recreate the fragment on its own, without an
         * enclosing activity instance.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the code stored by showErrorDialog; REQUEST_RESOLVE_ERROR routes any
            // resolution started from this dialog back to onActivityResult.
            int errorCode = getArguments().getInt("dialog_error");
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),errorCode,REQUEST_RESOLVE_ERROR);
        }

        /**
         * Assumes the host is a JobListActivity, and clears its resolving flag whenever the dialog
         * goes away.
         */
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((JobListActivity) getActivity()).onDialogDismissed();
        }

    }


}
