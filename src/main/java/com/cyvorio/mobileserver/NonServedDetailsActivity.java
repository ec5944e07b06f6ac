/*
 * Records a non-serve attempt for one person on a work order and sends it to the server. The
 * launching intent supplies the work order, the person, the date of service and an auth token. The
 * user sets the date and time, a premise type and comments, and can attach photos or videos.
 * Saving POSTs a NONSERVE update; on success the attached media paths are queued in a local
 * database for an upload service, and a result is returned to the caller. Premise options and
 * standard phrases load asynchronously through Volley and come back through the callback methods.
 * Network failures lead to a login, upgrade or retry dialog, and a successful login reloads any
 * lookups that are still empty.
 */
package com.cyvorio.mobileserver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.adapters.MBLookupOptionAdapter;
import com.cyvorio.mobileserver.data.MBLookupOption;
import com.cyvorio.mobileserver.data.MBLookupOptionText;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.fragments.DatePickerFragment;
import com.cyvorio.mobileserver.fragments.TimePickerFragment;
import com.cyvorio.mobileserver.listeners.MBJobListResponseErrorListener;
import com.cyvorio.mobileserver.listeners.MBLookupOptionListener;
import com.cyvorio.mobileserver.listeners.MBLookupOptionTextListener;
import com.cyvorio.mobileserver.listeners.MBSaveServeListener;
import com.cyvorio.mobileserver.listeners.MBStandardDemographicListener;
import com.cyvorio.mobileserver.listeners.OnLookupOptionsChanged;
import com.cyvorio.mobileserver.listeners.OnLookupOptionsTextChanged;
import com.cyvorio.mobileserver.listeners.OnNetworkFailure;
import com.cyvorio.mobileserver.listeners.OnSaveData;
import com.cyvorio.mobileserver.network.MBJsonArrayRequest;
import com.cyvorio.mobileserver.network.MBJsonObjectRequest;
import com.cyvorio.mobileserver.network.MBStringRequest;
import com.cyvorio.mobileserver.services.MBHorizontalImageLayout;
import com.cyvorio.mobileserver.services.MBServiceImageUpload;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The interface methods below are how lookup results, save results, HTTP failures and picker
 * choices reach this activity. The listener and fragment objects built here are given this
 * activity for that purpose.
 */
public class NonServedDetailsActivity extends AppCompatActivity
        implements OnLookupOptionsTextChanged, OnLookupOptionsChanged, OnSaveData, OnNetworkFailure,
        TimePickerFragment.NoticeTimeUpdate, DatePickerFragment.NoticeDateUpdate {
    /**
     * Public request code for screens that start this activity for a result; nothing in this class
     * reads it.
     */
    public static final int NONSERVED_DETAILS_LAUNCH_ID = 400;

    private static final String TAG = NonServedDetailsActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell the four media flows apart: camera photo,
     * picked image, camera video and picked video.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_VIDEO = 3;
    private static final int PICK_FROM_VIDEO_FILE = 4;
    /**
     * Request code for the single runtime-permission prompt raised in onCreate and matched in
     * onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_RESULT = 107;
    private RequestQueue mRequestQueue;
    /**
     * Set just before the camera or video app is launched and read when its result returns.
     * Together with mImageFilePath it is saved in instance state, so it survives if the activity
     * is recreated while the capture app is in front.
     */
    private Uri mImageCaptureUri;
    /**
     * Absolute file path of the pending capture. It is used to build the thumbnail and to notify
     * the media scanner, since the content URI alone is not a file path.
     */
    private String mImageFilePath;

    /**
     * Holds every attached media path in itemList. Save and instance-state code both read that
     * list.
     */
    private MBHorizontalImageLayout myGallery;
    /**
     * Auth token taken from the intent extras, replaced after a successful re-login. It is passed
     * to every request and returned in each result intent.
     */
    private String mToken = null;
    private Context mContext = null;
    /**
     * Kept as a field so the response listener can read the HTTP status code from the request
     * object.
     */
    private MBStringRequest myRequest = null;
    /**
     * A single Date that carries both the service date and the time. Each picker callback replaces
     * it, and saving formats it in local time and in UTC.
     */
    private Date mServiceDateTime = null;


    private Spinner mDdlPremise = null;
    private Button mBtnIncludeStandardText = null;
    private Button mBtnServeDate = null;
    private Button mBtnServeTime = null;
    private EditText mTxtComments = null;
    private MBWorkOrder mWorkOrder = null;
    /**
     * Standard phrases for the comments box. The include button stays disabled until
     * onLookupOptionsTextChanged fills this list.
     */
    private List<MBLookupOptionText> mStandardText = null;
    private MBPersonToServe mPersonToServe = null;
    /**
     * Copy of the saved state, kept because the premise options arrive later and the saved
     * selection can only be applied then.
     */
    private Bundle mySavedBundle = null;
    /**
     * The most recent alert dialog, dismissed in onDestroy.
     */
    private AlertDialog alertDialog = null;
    private ImageButton mBtnTakePicture = null;
    private ImageButton mBtnTakeVideo = null;
    private ImageButton mBtnExistingVideo = null;
    private ImageButton mBtnExistingPicture = null;
    /**
     * Set false when the login dialog opens and true after a login returns OK.
     */
    private Boolean bLoginOk = false;
    private ArrayList<String> permissionsRejected;
    private ArrayList<String> permissionsToRequest;
    /**
     * Default shared preferences. They also hold one boolean per permission name recording whether
     * that permission has already been requested.
     */
    private SharedPreferences sharedPreferences;


    @Override
    public void onDestroy() {
        // Dismisses any open dialog before the window goes away, so a dialog is not left attached
        // to a destroyed activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nonserved_details);

        this.mContext = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the soft keyboard hidden when the screen opens, even though the comments box can
        // take focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // One queue serves all requests from this screen: lookups, the save and login.
        mRequestQueue = Volley.newRequestQueue(this);
        Intent intent = getIntent();
        // Must run before the date buttons are labelled, because it sets mServiceDateTime and
        // mToken from the extras.
        getArguments(intent);
        myGallery = (MBHorizontalImageLayout) findViewById(R.id.mygallery);

        // On recreation the saved service time overrides the value from the intent, so edits made
        // before rotation are kept.
        if (savedInstanceState != null) {
            mySavedBundle = new Bundle(savedInstanceState);
            // The stored value is milliseconds since the epoch, as written by onSaveInstanceState
            // from Date.getTime.
            long numSeconds = savedInstanceState.getLong("servicedate");
            mServiceDateTime = new Date();
            mServiceDateTime.setTime(numSeconds);
            // The capture URI and path must be restored before onActivityResult runs, or a photo
            // taken across recreation could not be located.
            if (savedInstanceState.containsKey("imagecaptureURL")) {
                mImageCaptureUri = savedInstanceState.getParcelable("imagecaptureURL");
            }
            if (savedInstanceState.containsKey("imagecaptureFilePath")) {
                mImageFilePath = savedInstanceState.getString("imagecaptureFilePath");
            }
            // Re-adds each saved media path to the gallery, skipping null entries.
            if (savedInstanceState.containsKey("imageupload")) {
                ArrayList<String> myPics = savedInstanceState.getStringArrayList("imageupload");
                if (myPics != null) {
                    for (String imgsrc : myPics) {
                        if (imgsrc != null) {
                            myGallery.add(imgsrc);
                        }
                    }
                }
            }
        }

        mTxtComments = (EditText) findViewById(R.id.txtComments);
        mTxtComments = (EditText) findViewById(R.id.txtComments);
        // While a finger is down on the comments box, the parent is told not to intercept touches,
        // so the box scrolls its own text. The flag is cleared again on ACTION_UP.
        mTxtComments.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.txtComments) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText go on handling the event normally, so cursor
                // placement and scrolling still work.
                return false;
            }
        });

        mBtnServeDate = (Button) findViewById(R.id.btn_setServeDate);

        // Both buttons are labelled from the same instant. For example, a service time of 14:05
        // shows as 02:05 PM on the time button.
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeDate.setText(sDateView);

        // The picker opens on the current value. The chosen date comes back through
        // onNoticeDateUpdate, which also relabels the button.
        mBtnServeDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                ((DatePickerFragment) newFragment).setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "datePicker");
                mServiceDateTime = ((DatePickerFragment) newFragment).getMyLocalDate();
            }
        });

        mBtnServeTime = (Button) findViewById(R.id.btn_setServeTime);
        SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a", Locale.US);
        sDateView = sdf1.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);
        mBtnServeTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new TimePickerFragment();
                ((TimePickerFragment) newFragment).setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "timePicker");
                mServiceDateTime = ((TimePickerFragment) newFragment).getMyLocalDate();
            }
        });

        mBtnIncludeStandardText = (Button) findViewById(R.id.btn_include_std_text);
        // Disabled until the standard-phrase lookup completes; onLookupOptionsTextChanged enables
        // it.
        mBtnIncludeStandardText.setEnabled(false);
        mBtnIncludeStandardText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStandardText();
            }
        });

        this.mBtnTakePicture = (ImageButton) findViewById(R.id.btn_take_picture);
        this.mBtnTakePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        this.mBtnTakeVideo = (ImageButton) findViewById(R.id.btn_take_video);
        this.mBtnTakeVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dispatchTakeVideoIntent();
            }
        });

        this.mBtnExistingPicture = (ImageButton) findViewById(R.id.btn_existing_picture);
        this.mBtnExistingPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dispatchSelectExistingImage();
            }
        });

        this.mBtnExistingVideo = (ImageButton) findViewById(R.id.btn_existing_video);
        this.mBtnExistingVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dispatchSelectExistingVideo();
            }
        });


        Button mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveNonServedData();
            }
        }); // end of onClickListener

        // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
        Button mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }); // end of onClickListener


        mDdlPremise = (Spinner) findViewById(R.id.ddlPremise);
        mDdlPremise.setOnItemSelectedListener(new MBStandardDemographicListener());


        // Both lookups are asynchronous, so the premise spinner starts out empty. Its restored
        // selection is applied in onLookupOptionsChanged.
        populateDropDown("PREMISE",mDdlPremise);
        populateStandardText("STDTEXT");


        // On API 23 and above, permissions never asked for and permissions asked for before but
        // still denied are merged and requested together. Each one is then flagged as asked. The
        // outcome is handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsToRequest = findUnAskedPermissions(permissions);
            //get the permissions we have asked for before but are not granted..
            //we will store this in a global list to access later.
            permissionsRejected = findRejectedPermissions(permissions);
            //Searching new permission list to get access
            permissionsToRequest.addAll(permissionsRejected);

            if (permissionsToRequest.size() > 0) {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                for (String perm : permissionsToRequest) {
                    markAsAsked(perm);
                }
            }
        }

    }

    /**
     * A fresh empty list is handed to the listener. The loaded phrases come back through
     * onLookupOptionsTextChanged, which replaces mStandardText with the delivered list.
     */
    private void populateStandardText(String sAttribute) {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ListLookupOptions/" + sAttribute;
        mStandardText = new ArrayList<MBLookupOptionText>();
        MBJsonArrayRequest jsonObjectRequest =
                new MBJsonArrayRequest(mToken, url,
                        new MBLookupOptionTextListener(this, mStandardText, sAttribute),
                        new MBJobListResponseErrorListener(this, "LOOKUP"));
        mRequestQueue.add(jsonObjectRequest);
    }


    /**
     * Broadcasts a media-scan request so that a newly captured file appears in the device's media
     * gallery.
     */
    private void addFileToStockGallery(Uri path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(path);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * A result that is not RESULT_OK is ignored for all four request codes, and unknown request
     * codes fall through without action.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri selectedImageVideo;
        switch (requestCode) {
            // The camera wrote to the file chosen before launch, so the result intent is not read.
            // Any failure while building the thumbnail or adding the item shows a toast instead.
            case PICK_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = mImageCaptureUri;
                    getContentResolver().notifyChange(selectedImageVideo, null);
                    try {
                        Bitmap bitmap = ProcessOrganizerApplication.getThumbnail(100,mImageFilePath);
                        myGallery.add(mImageFilePath, bitmap);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case PICK_FROM_FILE:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImageVideo, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        // The full-size image is decoded and passed to the gallery as its bitmap.
                        Bitmap bm = BitmapFactory.decodeFile(picturePath);
                        cursor.close();
                        picturePath = "file://" + picturePath;
                        myGallery.add(picturePath, bm);
                    }
                }
                break;
            // Same flow as a camera photo, but the thumbnail is taken from a frame of the recorded
            // video at MINI_KIND size.
            case PICK_FROM_VIDEO:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = mImageCaptureUri;
                    try {
                        Bitmap bitmapV = ThumbnailUtils.createVideoThumbnail(mImageFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        myGallery.add(mImageFilePath,bitmapV);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            // If no video thumbnail can be made, the item is not added and the user sees a toast.
            // The cursor is closed either way.
            case PICK_FROM_VIDEO_FILE:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = data.getData();
                    String[] filePathCol = { MediaStore.Video.Media.DATA };
                    Cursor cursorV = getContentResolver().query(selectedImageVideo, filePathCol, null, null, null);
                    if (cursorV != null) {
                        cursorV.moveToFirst();
                        int columnIdx = cursorV.getColumnIndex(filePathCol[0]);
                        String videoPath = cursorV.getString(columnIdx);
                        Bitmap bitmapVideo = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bitmapVideo != null) {
                            videoPath = "file://" + videoPath;
                            myGallery.add(videoPath,bitmapVideo);
                        } else {
                            Toast.makeText(mContext, "Unable to get video", Toast.LENGTH_SHORT).show();
                        }
                        cursorV.close();
                    }
                }
                break;
        }

    }

    /**
     * Wrapped in a chooser so the user picks which app supplies the video.
     */
    private void dispatchSelectExistingVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_VIDEO_FILE);
    }

    private void dispatchSelectExistingImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Complete action using"),
                PICK_FROM_FILE);
    }

    /**
     * Returns true when at least one activity handles the action. The capture methods use this so
     * they never start an intent that nothing can receive.
     */
    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Creates a timestamped .jpg in an app subfolder of the public Pictures directory. The name
     * pattern is yyyyMMdd_HHmmss, so two captures in the same second get the same name.
     */
    private void dispatchTakePictureIntent() {
        if (isIntentAvailable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MBProcessOrganizer");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator
                    + "mb_ps_" + timeStamp + ".jpg");

            // The FileProvider content URI is what the camera app writes to through EXTRA_OUTPUT.
            // The authority string must match a provider declared for this app. The absolute path
            // is kept separately for thumbnail and scan work.
            mImageCaptureUri = FileProvider.getUriForFile(
                    this,
                    "com.cyvorio.mobileserver.fileprovider",
                    file);
            mImageFilePath = file.getAbsolutePath();
            Log.i("Image URI:", mImageCaptureUri.toString());

            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, PICK_FROM_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors dispatchTakePictureIntent for .mp4 files under the public Movies directory. The
     * QUALITY preference, which defaults to false, selects EXTRA_VIDEO_QUALITY 1 for high quality
     * or 0 for low.
     */
    private void dispatchTakeVideoIntent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean attemptHQVideo = preferences.getBoolean("QUALITY", false);
        if (isIntentAvailable(mContext, MediaStore.ACTION_VIDEO_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "MBProcessOrganizer");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator
                    + "mb_ps_" + timeStamp + ".mp4");
            mImageCaptureUri = FileProvider.getUriForFile(this,
                    "com.cyvorio.mobileserver.fileprovider",
                    file);
            mImageFilePath = file.getAbsolutePath();
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                if (attemptHQVideo) {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                } else {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                }
                startActivityForResult(intent, PICK_FROM_VIDEO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the JSON body for the NONSERVE action. The service time is sent twice, once as local
     * time and once as UTC. The response is handled by onSaveSuccessful or onSaveFailure, and HTTP
     * errors go to onNetworkFailure.
     */
    private void SaveNonServedData() {

        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/UpdateDemographics";


        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Action", "NONSERVE");
        params.put("WorkOrderId", mWorkOrder.getWorkorderid());
        params.put("PersonToServeId", mPersonToServe.getPersonToServeId());

        // hh is the 12-hour field followed by an AM/PM marker, so 2:05:09 PM gives a time part of
        // "02:05:09 PM".
        SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTime(mServiceDateTime);
        String data = dfDate.format(c.getTime());
        params.put("ServiceDateTime", data);

        // Same instant rendered in UTC. In a zone five hours behind UTC, a local "02:05:09 PM" is
        // sent here as "07:05:09 PM".
        SimpleDateFormat dfDate1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US); // same time in UTC
        dfDate1.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = dfDate1.format(c.getTime());
        params.put("ServiceDateTimeUTC", utcTime);

        // getItemAtPosition returns null when nothing is selected (position -1), for example while
        // the options are still loading. In that case PremiseTypeId is left out.
        MBLookupOption optNItem = (MBLookupOption) mDdlPremise.getItemAtPosition(mDdlPremise.getSelectedItemPosition());
        if (optNItem != null) {
            // An option with id -1 is treated as "no choice", so the key is omitted rather than
            // sent as -1.
            if (optNItem.getId() != -1) {
                params.put("PremiseTypeId", optNItem.getId());
            }
        }
        // Comments are sent whenever the editable is non-null, so an empty box sends an empty
        // string.
        if (mTxtComments.getText() != null) {
            params.put("Comments", mTxtComments.getText().toString());
        }


        JSONObject postParams = new JSONObject(params);

        MBJsonObjectRequest jsonObjectRequest =
                new MBJsonObjectRequest(mToken, Request.Method.POST, url, postParams,
                        new MBSaveServeListener(this, "NONSERVED"),
                        new MBJobListResponseErrorListener(this, "NONSERVED"));

        mRequestQueue.add(jsonObjectRequest);

    }

    /**
     * Only tells the user. The screen stays open with all inputs intact, so Save can be pressed
     * again.
     */
    public void onSaveFailure(String callerName, MBSaveResult results) {
        Toast.makeText(this, "Save Failed.  Try Again.", Toast.LENGTH_LONG).show();

    }

    /**
     * Runs after the server accepts the save. The success toast, result intent and finish happen
     * whether or not media queuing succeeds.
     */
    public void onSaveSuccessful(String callerName, MBSaveResult results) {
        Toast.makeText(this, "Save Successful", Toast.LENGTH_LONG).show();

        // One READY record is written per gallery path, carrying the work order and person ids and
        // the token, so the upload service can send each item later.
        if (myGallery.itemList.size() > 0) {
            ArrayList<String> myPics = myGallery.itemList;
            Boolean bAllSaved = true;
            try {
                MBServiceDatabase db = new MBServiceDatabase(this);
                for (String sPath : myPics) {
                    MBServiceImageRecord rec = new MBServiceImageRecord();
                    rec.setWorkOrderNumber(mWorkOrder.getWorkordernumber());
                    rec.setToken(mToken);
                    rec.setWorkorderid(mWorkOrder.getWorkorderid());
                    rec.setSecurityclientid(mWorkOrder.getSecurityclientid());
                    rec.setPersontoserveid(mPersonToServe.getPersonToServeId());
                    rec.setPath(sPath);
                    rec.setStatus("READY");
                    // The last-attempt time uses the 24-hour HH field, unlike the 12-hour form
                    // sent to the server. For example, 2:05:09 PM is stored as "14:05:09".
                    SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                    Calendar c = Calendar.getInstance();
                    String data = dfDate.format(c.getTime());
                    rec.setLastattempt(data);
                    db.addImageUpload(rec);
                }
            } catch (Exception e) {
                bAllSaved = false;
            }
            if (bAllSaved) {
                Toast.makeText(this, Integer.toString(myGallery.itemList.size()) + " images being uploaded", Toast.LENGTH_LONG).show();
                Intent uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
                startService(uploadServiceIntent);
            } else {
                Toast.makeText(this, "Not all images are being uploaded", Toast.LENGTH_LONG).show();
            }
        }

        // Same Gson configuration as getArguments, so only @Expose fields of the result are
        // serialized for the caller.
        Gson gS = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        String sResults = gS.toJson(results);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("token", mToken);
        resultIntent.putExtra("results", sResults);
        resultIntent.putExtra("action", "ok");
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    /**
     * Linear search for the first option whose id equals value. If none matches, the current
     * selection is left unchanged.
     */
    private static void SelectSpinnerItemByValue(Spinner spnr, int value) {
        MBLookupOptionAdapter adapter = (MBLookupOptionAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            MBLookupOption opt = adapter.getItem(position);
            if (opt.getId() == value) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * The work_order, person_to_serve and DOS extras are JSON strings. Gson returns null for a
     * missing extra, so the matching field becomes null. DOS is parsed with the same date pattern
     * that the caller's Gson uses.
     */
    private void getArguments(Intent intent) {
        Gson gS = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        String src = intent.getStringExtra("work_order");
        mWorkOrder = gS.fromJson(src, MBWorkOrder.class);
        src = intent.getStringExtra("person_to_serve");
        mPersonToServe = gS.fromJson(src, MBPersonToServe.class);
        src = intent.getStringExtra("DOS");
        mServiceDateTime = gS.fromJson(src, Date.class);
        Bundle myData = intent.getExtras();
        if (myData != null) mToken = myData.getString("token");

    }

    /**
     * An empty list is bound to the spinner's adapter right away, so the spinner always has an
     * adapter. The listener fills that same list and adapter when the response arrives.
     */
    private void populateDropDown(String sAttribute, Spinner ddlSpinner) {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ListLookupOptions/" + sAttribute;
        List<MBLookupOption> options = new ArrayList<MBLookupOption>();
        MBLookupOptionAdapter mOptionAdapter = new MBLookupOptionAdapter(this, android.R.layout.simple_list_item_1, options);
        ddlSpinner.setAdapter(mOptionAdapter);

        MBJsonArrayRequest jsonObjectRequest =
                new MBJsonArrayRequest(mToken, url,
                        new MBLookupOptionListener(this, mOptionAdapter, options, sAttribute, true),
                        new MBJobListResponseErrorListener(this, "LOOKUPSTRING"));
        mRequestQueue.add(jsonObjectRequest);

    }

    /**
     * The premise id is saved under "PREMISE", the same string as the lookup category, so
     * onLookupOptionsChanged can find it by category. The gallery list is saved only when it is
     * not empty.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mImageCaptureUri != null) {
            savedInstanceState.putParcelable("imagecaptureURL", mImageCaptureUri);
        }
        if (mImageFilePath != null) {
            savedInstanceState.putString("imagecaptureFilePath", mImageFilePath);
        }

        MBLookupOption optNItem = (MBLookupOption) mDdlPremise.getItemAtPosition(mDdlPremise.getSelectedItemPosition());
        if (optNItem != null) {
            savedInstanceState.putInt("PREMISE", optNItem.getId());
        }

        long numSeconds = mServiceDateTime.getTime();
        savedInstanceState.putLong("servicedate", numSeconds);

        if (myGallery.itemList.size() > 0) {
            savedInstanceState.putStringArrayList("imageupload", myGallery.itemList);
        }
    }

    /**
     * Replaces the phrase list with the one delivered and enables the include button.
     */
    public void onLookupOptionsTextChanged(List<MBLookupOptionText> optionList, String category) {
        mStandardText = optionList;
        mBtnIncludeStandardText.setEnabled(true);
    }

    /**
     * Acts only on a recreated activity. Bundle.getInt returns 0 for a missing key, so if the
     * premise id was not saved, the option with id 0 is selected when one exists. Only the PREMISE
     * category maps to a spinner.
     */
    public void onLookupOptionsChanged(List<MBLookupOption> optionList, String category) {
        if (mySavedBundle != null) {
            Integer iOption = mySavedBundle.getInt(category);
            Spinner ddlItem = null;
            if ("PREMISE".equalsIgnoreCase(category)) {
                ddlItem = mDdlPremise;
            }
            if (ddlItem != null) {
                SelectSpinnerItemByValue(ddlItem, iOption);
            }
        }
    }


    /**
     * Routes by HTTP status: not authorized opens the login dialog, upgrade required forces an
     * exit, and any other code offers a retry.
     */
    public void onNetworkFailure(String callerName, int httpResponseCode) {
        switch (httpResponseCode) {
            case POHttpStatusCode.NotAuthorized:
                showLoginDialog();
                break;
            case POHttpStatusCode.UpgradeRequired:
                showUpgradeRequired();
                break;
            default:
                showNetworkError();
                break;
        }
    }

    /**
     * Skipped when the activity is finishing, since a dialog cannot be shown then. Try Again
     * reloads only lookups that are still empty and does not resend a save. Quit returns action
     * "exitout" to the caller.
     */
    private void showNetworkError() {
        if (!this.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);
            alertDialogBuilder.setTitle("Network Error");
            alertDialogBuilder
                    .setMessage("There is a problem with network connectivity.  Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            checkDropDowns();
                        }//onClick
                    })
                    .setNegativeButton("Quit Application", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("token", mToken);
                            resultIntent.putExtra("action", "exitout");
                            setResult(RESULT_OK, resultIntent);
                            dialog.dismiss();
                            ((Activity) mContext).finish();
                        }//onClick
                    }); // end of alert
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * The only button ends this screen with action "exitout". The dialog cannot be cancelled, so
     * the user must press it.
     */
    private void showUpgradeRequired() {
        if (!this.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);
            alertDialogBuilder.setTitle("Upgrade Required");
            alertDialogBuilder
                    .setMessage("This application has been updated.  Please install the new version.  Application will exit.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("token", mToken);
                            resultIntent.putExtra("action", "exitout");
                            setResult(RESULT_OK, resultIntent);
                            dialog.dismiss();
                            ((Activity) mContext).finish();
                        }//onClick
                    }); // end of alert
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Login prompt that cannot be cancelled. Cancel ends the screen with action "exitout"; Sign In
     * posts the credentials and stays open until a login succeeds.
     */
    private void showLoginDialog() {
        if (!this.isFinishing()) {

            final Dialog dialog = new Dialog(this);
            bLoginOk = false;
            dialog.setContentView(R.layout.fragment_logon);
            dialog.setTitle("Login");
            dialog.setCancelable(false);

            final EditText editTextUserName = (EditText) dialog.findViewById(R.id.txtUserName);
            final EditText editTextPassword = (EditText) dialog.findViewById(R.id.txtPassword);
            final TextView lblStatus = (TextView) dialog.findViewById(R.id.txtStatus);
            Button btnSignIn = (Button) dialog.findViewById(R.id.btnLogon);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("token", mToken);
                    resultIntent.putExtra("action", "exitout");
                    setResult(RESULT_OK, resultIntent);
                    dialog.dismiss();
                    ((Activity) mContext).finish();
                }
            });


            btnSignIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String sUserName = editTextUserName.getText().toString();
                    final String sPassword = editTextPassword.getText().toString();
                    final String sAppClient = getResources().getString(R.string.APP_CLIENT);
                    // Requires the APP_VERSION string resource to parse as an integer; otherwise
                    // parseInt throws.
                    final int nAppVersion = Integer.parseInt(getResources().getString(R.string.APP_VERSION));

                    String url = ProcessOrganizerApplication.getBaseURL() + "/users/logon";
                    myRequest = new MBStringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Only an Ok status is accepted. The response body becomes the
                                    // new token, and any empty lookups are requested again with
                                    // it. Any other success status leaves the dialog open with no
                                    // message.
                                    if (myRequest.statusCode == POHttpStatusCode.Ok) {
                                        mToken = response;
                                        SharedPreferences mPrefs = ((AppCompatActivity) mContext).getPreferences(MODE_PRIVATE);
                                        SharedPreferences.Editor mEditor = mPrefs.edit();
                                        mEditor.commit();
                                        bLoginOk = true;

                                        dialog.dismiss();
                                        checkDropDowns();

                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Errors keep the dialog open and show a status line so the
                                    // user can retry.
                                    lblStatus.setText("Logon failed. Try again.");
                                }
                            }) {
                        // add parameters for user
                        @Override
                        protected Map<String, String> getParams()
                        {
                            // Volley sends these fields as the form-encoded POST body of the
                            // string request.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("username", sUserName);
                            params.put("password", sPassword);
                            params.put("appversion", Integer.toString(nAppVersion));
                            params.put("appclient", sAppClient);
                            return params;
                        }
                    };

                    mRequestQueue.add(myRequest);
                }
            });


            dialog.show();

        }
    }

    /**
     * Does nothing until phrases have loaded. The labels become a multi-choice list, and on OK
     * each chosen label, followed by a space, is appended to the current comments in the order it
     * was checked. For example, "Gate locked." plus "No answer" becomes "Gate locked.No answer ".
     */
    private void showStandardText() {
        if (mStandardText != null) {
            if (mStandardText.size() != 0) {
                CharSequence[] items = new CharSequence[mStandardText.size()];
                int iCount = 0;
                for (MBLookupOptionText txt : mStandardText) {
                    items[iCount] = txt.getLabel();
                    iCount++;
                }
                final ArrayList seletedItems = new ArrayList();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Standard Phrases")
                        .setMultiChoiceItems(items, null,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        if (isChecked) {
                                            // Indices are stored boxed. The remove call passes an
                                            // Integer so it removes that value, not the element at
                                            // that position.
                                            seletedItems.add(indexSelected);
                                        } else if (seletedItems.contains(indexSelected)) {
                                            seletedItems.remove(Integer.valueOf(indexSelected));
                                        }
                                    }
                                })
                        // Set the action buttons
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(mTxtComments.getText());
                                for (Integer iSelected : (ArrayList<Integer>) seletedItems) {
                                    sb.append(items[iSelected]).append(" ");
                                }
                                mTxtComments.setText(sb.toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                alertDialog = builder.create();
                alertDialog.show();
            }
        }

    }

    /**
     * Re-requests only the lookups that have not loaded, so a retry does not reset a spinner that
     * already has options.
     */
    private void checkDropDowns() {
        if (mDdlPremise.getAdapter() == null || mDdlPremise.getAdapter().getCount() == 0)
                populateDropDown("PREMISE", mDdlPremise);
        if (mStandardText == null || mStandardText.size() == 0) populateStandardText("STDTEXT");
    }

    @Override
    public void onNoticeTimeUpdate(DialogFragment dialog, Date newTime) {
        // The picker's Date replaces the whole service instant. Only the time button is
        // relabelled, for example 14:05 shows as 02:05 PM.
        mServiceDateTime = newTime;
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);
    }

    @Override
    public void onNoticeDateUpdate(DialogFragment dialog, Date newDate) {
        // Replaces the service instant with the picker's Date and relabels only the date button in
        // MM/dd/yyyy form.
        mServiceDateTime = newDate;

        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeDate.setText(sDateView);
    }

    private boolean shouldWeAsk(String permission) {
        // Defaults to true for a permission never recorded; markAsAsked stores false after the
        // first request.
        return (sharedPreferences.getBoolean(permission, true));
    }

    private void markAsAsked(String permission) {
        sharedPreferences.edit().putBoolean(permission, false).apply();
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so the check always passes there.
        return Build.VERSION.SDK_INT < 23 ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions, int[] grantResults) {
        // Rechecks each requested permission with hasPermission rather than reading grantResults.
        // If any is missing, the camera buttons are disabled without CAMERA and the picker buttons
        // without either storage permission. Otherwise all four buttons are enabled.
        switch (permsRequestCode) {

            case ALL_PERMISSIONS_RESULT:
                boolean someRejected = false;
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        someRejected = true;
                    }
                }
                if (someRejected) {
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        // no camera
                        mBtnTakePicture.setEnabled(false);
                        mBtnTakeVideo.setEnabled(false);
                    }
                    if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                    if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                } else {
                    mBtnExistingVideo.setEnabled(true);
                    mBtnExistingPicture.setEnabled(true);
                    mBtnTakeVideo.setEnabled(true);
                    mBtnTakePicture.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Permissions that are not granted and are already flagged as asked, meaning they were denied
     * at least once.
     */
    private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
            if (!hasPermission(perm) && !shouldWeAsk(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    /**
     * Permissions that are not granted and have never been requested, according to the
     * per-permission preference flag.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

}
