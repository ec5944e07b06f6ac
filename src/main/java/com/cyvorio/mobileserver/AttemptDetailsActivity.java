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
import android.support.annotation.NonNull;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.data.MBLookupOptionText;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.fragments.DatePickerFragment;
import com.cyvorio.mobileserver.fragments.TimePickerFragment;
import com.cyvorio.mobileserver.listeners.MBJobListResponseErrorListener;
import com.cyvorio.mobileserver.listeners.MBLookupOptionTextListener;
import com.cyvorio.mobileserver.listeners.MBSaveServeListener;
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

/*
This activity uploads the results of an attempt.
The following data is gathered in this program:
    The DOS and time of serve.  Comments (allows text to be entered).  Also, there is the option
    to add "standard text" which contains a list of predefined comments.
 */
public class AttemptDetailsActivity extends AppCompatActivity implements OnLookupOptionsTextChanged, OnSaveData,
        OnNetworkFailure, TimePickerFragment.NoticeTimeUpdate, DatePickerFragment.NoticeDateUpdate {

    private static final String TAG = AttemptDetailsActivity.class.getSimpleName();
    /**
     * Request code for requestPermissions. It is matched in onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_RESULT = 107;

    /**
     * Request code for the caller launching this activity. It is not used inside this class.
     */
    public static final int ATTEMPT_DETAILS_LAUNCH_ID = 300;
    /**
     * Request codes for onActivityResult. Each must stay distinct.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_VIDEO = 3;
    private static final int PICK_FROM_VIDEO_FILE = 4;

    private String mToken = null;
    private Context mContext = null;
    private RequestQueue mRequestQueue;
    private MBStringRequest myRequest = null;
    private Date mServiceDateTime = null;
    private AlertDialog alertDialog = null;
    private Uri mImageCaptureUri;
    private String mImageFilePath;
    private MBHorizontalImageLayout myGallery;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;
    private SharedPreferences sharedPreferences;

    private Button mBtnIncludeStandardText = null;
    private Button mBtnServeDate = null;
    private Button mBtnServeTime = null;
    private EditText mTxtComments = null;
    private MBWorkOrder mWorkOrder = null;
    private MBPersonToServe mPersonToServe = null;
    private List<MBLookupOptionText> mStandardText = null;
    private MBSaveResult mResultAttempt = null;
    private ImageButton mBtnTakePicture = null;
    private ImageButton mBtnTakeVideo = null;
    private ImageButton mBtnExistingVideo = null;
    private ImageButton mBtnExistingPicture = null;
    private Boolean bLoginOk = false;

    /**
     * Sets up the screen from the launching intent, then restores capture and gallery state after
     * recreation, then wires the buttons and asks for runtime permissions.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attempt_details);

        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
        mContext = this;

        //The soft keyboard is by default visible.  Set this to instead show it on click of a field
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mRequestQueue = Volley.newRequestQueue(this); //Create Request Queue

        //Get the intent and any arguments
        Intent intent = getIntent();
        // Must run before the saved state is restored, so a restored service date replaces the DOS
        // extra. It must also run before populateStandardText, which needs mToken.
        getArguments(intent);

        //Image gallery
        myGallery = (MBHorizontalImageLayout)findViewById(R.id.mygallery);

        //If we are resuming, then get values from the saved instance state
        if (savedInstanceState != null) {
            Bundle bundle = new Bundle(savedInstanceState);
            // The value is milliseconds since the epoch, as written by onSaveInstanceState from
            // Date.getTime(). getLong returns 0 when the key is absent.
            long numSeconds = savedInstanceState.getLong("servicedate");
            mServiceDateTime = new Date();
            mServiceDateTime.setTime(numSeconds);

            if (savedInstanceState.containsKey("imagecaptureURL")) {
                mImageCaptureUri = savedInstanceState.getParcelable("imagecaptureURL");
            }

            if (savedInstanceState.containsKey("imagecaptureFilePath")) {
                mImageFilePath = savedInstanceState.getString("imagecaptureFilePath");
            }

            if (savedInstanceState.containsKey("imageupload")) {
                ArrayList<String> myPics;
                myPics = savedInstanceState.getStringArrayList("imageupload");

                if (myPics != null) {
                    for ( String imgsrc : myPics ) {
                        //Add to gallery
                        if (imgsrc != null) {
                            myGallery.add( imgsrc );
                        }
                    }
                }
            }

        }

        /*
        This control(mTxtComments) is in a ScrollView.  Keep the parent view from intercepting
        touch events while the user is touching the control.
         */
        mTxtComments = (EditText) findViewById(R.id.txtComments);
        // Touch handling for the comments field inside a ScrollView.
        mTxtComments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.txtComments) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking strips the pointer-index bits, so the comparison still works for
                    // multi-touch events.
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            // Gives touch events back to the ScrollView once the finger lifts.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText itself still handle the touch for cursor
                // placement and scrolling.
                return false;
            }
        });

        /*
        DOS Button - Display the service date on screen in the button.  The .setOnClickListener
        sets what happens when clicked - pop up the date picker dialog which returns a date entered by the user.
        */
        mBtnServeDate = (Button)findViewById(R.id.btn_setServeDate);
        // mServiceDateTime must be set by now, either from the DOS extra or from saved state. Both
        // buttons are formatted from this Calendar.
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeDate.setText(sDateView);
        mBtnServeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "datePicker");
                mServiceDateTime = newFragment.getMyLocalDate();
            }
        });

        /*
        TOS Button - Display the service time on screen in the button.  The .setOnClickListener
        sets what happens when clicked - pop up the Time picker dialog which returns a time entered by the user.
        */
        mBtnServeTime = (Button)findViewById(R.id.btn_setServeTime);
        // 12-hour clock with marker: 14:05 is shown as "02:05 PM".
        SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a", Locale.US);
        sDateView = sdf1.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);
        mBtnServeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "timePicker");
                mServiceDateTime = newFragment.getMyLocalDate();
            }
        });

        /*--Add button to list of standard text in a dialog box  ---*/
        mBtnIncludeStandardText = (Button)findViewById(R.id.btn_include_std_text);
        // Enabled in onLookupOptionsTextChanged once the list arrives from the server.
        mBtnIncludeStandardText.setEnabled(false);  //this enabled when list retrieved from server
        mBtnIncludeStandardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStandardText();
            }
        });

        //Take picture
        mBtnTakePicture = (ImageButton) findViewById(R.id.btn_take_picture);
        mBtnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        //Take video
        mBtnTakeVideo = (ImageButton) findViewById(R.id.btn_take_video);
        mBtnTakeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakeVideoIntent();
            }
        });

        //Add Existing Picture
        mBtnExistingPicture = (ImageButton) findViewById(R.id.btn_existing_picture);
        mBtnExistingPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelectExistingImage();
            }
        });

        //Add Existing Video
        mBtnExistingVideo = (ImageButton) findViewById(R.id.btn_existing_video);
        mBtnExistingVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelectExistingVideo();
            }
        });

        Button mBtnSave = (Button)findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveAttemptData();
            }
        });

        Button mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must come after mBtnIncludeStandardText is assigned, because the response enables it.
        populateStandardText(); //Retrieve the list of standard text items

        //For version 23 (Marshmallow, ask for permissions)
        //Ask for permission to use the camera and/or video
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            // A preference flag per permission records whether we have asked. Permissions that
            // were asked before and are still not granted are added back, so they are requested
            // again on every creation of this screen.
            permissionsToRequest = findUnAskedPermissions(permissions);
            //get the permissions we have asked for before but are not granted..
            //we will store this in a global list to access later.
            permissionsRejected = findRejectedPermissions(permissions);
            permissionsToRequest.addAll(permissionsRejected);

            // Runtime permissions exist only from API 23, and hasPermission treats anything lower
            // as granted. markAsAsked runs right after the request, whatever the user answers.
            if (permissionsToRequest.size() > 0) {//we need to ask for permissions
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
                for (String perm : permissionsToRequest) {
                    markAsAsked(perm);
                }
            }
        }


    }

    /*
    Tell the media scanner that we have added a file.
    */
    private void addFileToStockGallery(Uri path) {
        // Makes the new file visible in the device gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(path);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri selectedImageVideo;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // mImageCaptureUri and mImageFilePath were set by dispatchTakePictureIntent
                    // before the camera started. They survive the activity being recreated
                    // meanwhile only because onSaveInstanceState stores them.
                    selectedImageVideo = mImageCaptureUri;
                    getContentResolver().notifyChange(selectedImageVideo, null);
                    try {
                        Bitmap bitmap = ProcessOrganizerApplication.getThumbnail(100, mImageFilePath);
                        myGallery.add( mImageFilePath, bitmap);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));  //Add to the phone image gallery
                    }
                    catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case PICK_FROM_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageVideo = data.getData();

                    //Find the path of the image the user selected
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImageVideo,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        Bitmap bm = BitmapFactory.decodeFile(picturePath);
                        cursor.close();
                        // The prefix is added only after decoding, because
                        // BitmapFactory.decodeFile needs a plain path.
                        picturePath = "file://" + picturePath;
                        myGallery.add( picturePath, bm);
                    }
                }
                break;
            //Take a video
            case PICK_FROM_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageVideo = mImageCaptureUri;
                    Bitmap bitmapV;
                    try {
                        bitmapV = ThumbnailUtils.createVideoThumbnail(mImageFilePath,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                        myGallery.add(mImageFilePath, bitmapV);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));  //Add to the phone image gallery
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            //Select an existing video from saved files
            case PICK_FROM_VIDEO_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageVideo = data.getData();
                    //Find the path of the video the user selected
                    String[] filePathCol = {MediaStore.Images.Media.DATA};
                    Cursor cursorV = getContentResolver().query(selectedImageVideo,
                            filePathCol, null, null, null);
                    if (cursorV != null) {
                        cursorV.moveToFirst();

                        int columnIdx = cursorV.getColumnIndex(filePathCol[0]);
                        String videoPath = cursorV.getString(columnIdx);

                        Bitmap bitmapVideo;
                        bitmapVideo = ThumbnailUtils.createVideoThumbnail(videoPath,
                                MediaStore.Images.Thumbnails.MINI_KIND);

                        // A video whose thumbnail can't be made is not added. The cursor is closed
                        // on both branches.
                        if (bitmapVideo != null) {
                            videoPath = "file://" + videoPath;
                            myGallery.add( videoPath, bitmapVideo);
                        } else {
                            Toast.makeText(mContext, "Unable to get video", Toast.LENGTH_SHORT).show();
                        }

                        cursorV.close();
                    }
                }
                break;
        }
    }

    //Select an existing video
    private void dispatchSelectExistingVideo() {
        // Wrapped in a chooser so the user picks the app each time.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_VIDEO_FILE);
    }

    //Select an existing image
    private void dispatchSelectExistingImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
    }

    /*
    Returns true if the action intent passed in exists
    Example: Does the ACTION_IMAGE_CAPTURE exist on this phone 
    */
    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, which are the
        // ones startActivity could launch.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void dispatchTakePictureIntent() {
        //If the ACTION_IMAGE_CAPTURE doesn't exist show a Toast "No camera" 
        if (isIntentAvailable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MBProcessOrganizer");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // Names have one-second resolution, so two captures within the same second get the
            // same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".jpg");
            // The authority must match the FileProvider declared for this app, or getUriForFile
            // throws. The content URI goes to the camera app, and the plain path is kept for
            // thumbnailing and upload.
            mImageCaptureUri = FileProvider.getUriForFile(this, "com.cyvorio.mobileserver.fileprovider", file);
            mImageFilePath = file.getAbsolutePath();   //added this code for file path
            Log.i("Image URI:", mImageCaptureUri.toString());
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, PICK_FROM_CAMERA);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }
    }

    private void dispatchTakeVideoIntent() {

        // Reads the user's video quality preference.
        boolean attemptHQVideo = PreferenceManager.getDefaultSharedPreferences(this)  //GET USER PREFERENCES
                .getBoolean("QUALITY", false);

        //If the ACTION_VIDEO_CAPTURE doesn't exist show a Toast "No camera"
        if (isIntentAvailable(mContext, MediaStore.ACTION_VIDEO_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "MBProcessOrganizer");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".mp4");
            mImageCaptureUri = FileProvider.getUriForFile(this, "com.cyvorio.mobileserver.fileprovider", file);
            mImageFilePath = file.getAbsolutePath();   //added this code for file path
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                if (attemptHQVideo) {
                    // 1 asks the capture app for high quality and 0 for low. The QUALITY
                    // preference defaults to false, so the default is low.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  //Set the video quality to high
                } else {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);  //Set the video quality to low (better for user bandwidth)
                }
                startActivityForResult(intent, PICK_FROM_VIDEO);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }
    }

    private void dispatchTakePictureIntentOriginal() {
        //If the ACTION_IMAGE_CAPTURE doesn't exist show a Toast "No camera"
        if (isIntentAvailable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MBProcessOrganizer");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".jpg");
            mImageCaptureUri = Uri.fromFile(file);
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, PICK_FROM_CAMERA);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }
    }

    private void dispatchTakeVideoIntentOriginal() {

        boolean attemptHQVideo = PreferenceManager.getDefaultSharedPreferences(this)  //GET USER PREFERENCES
                .getBoolean("QUALITY", false);

        //If the ACTION_VIDEO_CAPTURE doesn't exist show a Toast "No camera"
        if (isIntentAvailable(mContext, MediaStore.ACTION_VIDEO_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "MBProcessOrganizer");
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".mp4");
            mImageCaptureUri = Uri.fromFile(file);
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                if (attemptHQVideo) {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  //Set the video quality to high
                } else {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);  //Set the video quality to low (better for user bandwidth)
                }
                startActivityForResult(intent, PICK_FROM_VIDEO);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }
    }

    private void SaveAttemptData() {
        // Posts the attempt as JSON. The outcome comes back through the OnSaveData callbacks.
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/UpdateDemographics";
        HashMap<String, Object> params = new HashMap<>();

        //Fill body of post body with id and serve data information
        params.put("Action", "ATTEMPT");
        params.put("WorkOrderId", mWorkOrder.getWorkorderid());
        params.put("PersonToServeId", mPersonToServe.getPersonToServeId());
        params.put("AttemptId", mResultAttempt.getUniqueId());

        //Set the date of service, create a UTC time zone. Default is local time
        SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTime(mServiceDateTime);
        String data = dfDate.format(c.getTime());
        params.put("ServiceDateTime", data);
        SimpleDateFormat dfDate1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        dfDate1.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = dfDate1.format(c.getTime());
        params.put("ServiceDateTimeUTC", utcTime);

        String sComment = mTxtComments.getText().toString();
        params.put("Comments", sComment);

        JSONObject postParams = new JSONObject(params);
        //Send the request
        MBJsonObjectRequest jsonObjectRequest = new MBJsonObjectRequest(mToken, Request.Method.POST, url, postParams,
                new MBSaveServeListener(this, "ATTEMPT"),
                new MBJobListResponseErrorListener(this, "ATTEMPT"));
        mRequestQueue.add(jsonObjectRequest);
    }

    /*
    Called when the save fails
     */
    @Override
    public void onSaveFailure(String callerName, MBSaveResult results) {
        // The entered data stays on screen so the user can retry.
        Toast.makeText(this, "Save Failed.  Try Again.", Toast.LENGTH_LONG).show();
    }

    /*
    This is called when we have successfully saved new attempt info.
    The method does the following:
    1.  It uploads any images to be saved to files that are waiting to be uploaded
    2.  It creates a Json converter (Gson).  This is used to transform the results object into a string.
    3.  It creates an intent.  This is used pass information to the starting activity.
    4.  It sets the result to -1 which is the OK value and puts information in the intent to send back to the
        starting activity.  The data sent back includes the token, an action string and the updated
        results object as a String.
    5.  The task is closed
    */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onSaveSuccessful(String callerName, MBSaveResult results) {
        //Save the images - and add to a file to be uploaded in the background
        Toast.makeText(this, "Save Successful", Toast.LENGTH_LONG).show();

        // Add images to the file upload queue
        // Get the collection of files to upload        
        if (myGallery.itemList.size() > 0) {
            ArrayList<String> myPics;
            myPics = myGallery.itemList;
            Boolean bAllSaved = true;
            // Records are inserted one at a time. If one insert throws, the earlier ones stay in
            // the database but the upload service is not started. The activity still returns OK
            // below either way.
            try {
                //This is our database helper
                MBServiceDatabase db = new MBServiceDatabase(this);

                //Create a service/db upload record
                for (String sPath : myPics) {
                    MBServiceImageRecord rec = new MBServiceImageRecord();
                    rec.setWorkOrderNumber(mWorkOrder.getWorkordernumber());
                    rec.setToken(mToken);
                    rec.setWorkorderid(mWorkOrder.getWorkorderid());
                    rec.setSecurityclientid(mWorkOrder.getSecurityclientid());
                    rec.setPersontoserveid(mPersonToServe.getPersonToServeId());
                    rec.setPath(sPath);
                    // READY marks the record as waiting for the background upload service.
                    rec.setStatus("READY");
                    rec.setAttemptid(mResultAttempt.getUniqueId());

                    // Local time in 24-hour form with no marker, unlike the AM/PM strings sent in
                    // SaveAttemptData.
                    SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                    Calendar c = Calendar.getInstance();
                    String data = dfDate.format(c.getTime());
                    rec.setLastattempt(data);

                    //Save it to the database
                    db.addImageUpload(rec);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Insert Image Error: " + ex.getMessage());
                bAllSaved = false;
            }

            //Start task in background to upload images (if we could save all records to database)
            if (bAllSaved) {
                Toast.makeText(this, Integer.toString(myGallery.itemList.size()) + " images being uploaded",
                        Toast.LENGTH_LONG).show();
                Intent uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
                startService(uploadServiceIntent);
            }
            else {
                Toast.makeText(this, "Not all images are being uploaded", Toast.LENGTH_LONG).show();
            }
        }

        //Convert the results to a string - once it is a string - pass it back to the calling activity
        Gson gS = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();
        String sResults = gS.toJson(results);

        //Set the return value to be sent back to the calling activity
        Intent resultIntent = new Intent();
        resultIntent.putExtra("token", mToken);
        resultIntent.putExtra("results", sResults);
        // "ok" means a normal save. The error dialogs send "exitout" instead so the caller can end
        // as well.
        resultIntent.putExtra("action", "ok");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();  //finish this activity
    }

    /*
    Retrieve the Work Order, Person to Serve, attempt results and date of service passed into this
    screen from the calling screen.
    */
    private void getArguments(Intent intent) {
        // This must be the same Gson setup the caller used to build the extras. Only fields with
        // @Expose are read. The quoted 'Z' is matched as a literal character, so timestamps are
        // parsed in the device's default time zone, not as UTC. Gson returns null for a missing
        // extra.
        Gson gS = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();

        //Work Order
        String src;
        src = intent.getStringExtra("work_order");
        mWorkOrder = gS.fromJson(src, MBWorkOrder.class);

        //Person to Serve Details
        src = intent.getStringExtra("person_to_serve");
        mPersonToServe = gS.fromJson(src, MBPersonToServe.class);

        //ResultAttempt
        src = intent.getStringExtra("results");
        mResultAttempt = gS.fromJson(src, MBSaveResult.class);

        //Date of serve
        src = intent.getStringExtra("DOS");
        mServiceDateTime = gS.fromJson(src, Date.class);

        //Token
        Bundle myData = intent.getExtras();
        if (myData != null) {
            mToken = myData.getString("token");
        }
    }

    private void populateStandardText() {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ListLookupOptions/STDTEXT";

        //Start with an empty list.  It is only filled when the information comes back
        //from the Volley call
        mStandardText = new ArrayList<MBLookupOptionText>();

        //Prepare to make the web service called
        MBJsonArrayRequest jsonObjectRequest = new MBJsonArrayRequest(mToken, url,
                    new MBLookupOptionTextListener(this, mStandardText, "STDTEXT"),
                    new MBJobListResponseErrorListener(this, "LOOKUP"));

        mRequestQueue.add(jsonObjectRequest);
    }

    /*  SOME NOTES:  The onSaveInstanceState(Bundle savedInstanceState) is called whenever an
        orientation change occurs
        The Android OS tears down the activity if there is an orientation change and builds up another in
        a different orientation. In the process it stops and restores the states of the activity.
    */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        /*
        Calling the superclass method first saves the view hierarchy state and member variable values,
        if we had overridden onSaveInstanceState(Bundle) without calling the superclass method,
        things would be a mess and the app would not function correctly if device configuration changes.
        */
        super.onSaveInstanceState(savedInstanceState);

        if (mImageCaptureUri != null) {
            savedInstanceState.putParcelable("imagecaptureURL", mImageCaptureUri);
        }

        if (mImageFilePath != null) {
            savedInstanceState.putString("imagecaptureFilePath", mImageFilePath);
        }

        //Save the date to pop back
        long numSeconds = mServiceDateTime.getTime();
        savedInstanceState.putLong("servicedate", numSeconds);

        //Gallery items
        if (myGallery.itemList.size() > 0) {
            // itemList is stored only when it is non-empty. onCreate checks containsKey before
            // restoring it.
            savedInstanceState.putStringArrayList("imageupload", myGallery.itemList);
        }
    }

    /*
    Called when the Activity is destroyed.  Dismiss any open alert dialog.
    */
    @Override
    public void onDestroy() {
        // Only the most recently created AlertDialog is tracked. Dismissing it here keeps the
        // window from leaking when the activity is destroyed while it is showing. The login Dialog
        // is not stored in this field.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /*
    Called by OnLookupOptionsTextChanged interface.  This is called when the standard text list
    has been retrieved such as from the Web Service call.
    OnLookupOptionsTextChanged is called by MBLookupOptionTextListener. onResponse which is the
    handler for the LookupOption Text
    */
    @Override
    public void onLookupOptionsTextChanged(List<MBLookupOptionText> optionList, String category) {
        mStandardText = optionList;
        mBtnIncludeStandardText.setEnabled(true);
    }

    /*
    Called by OnNetworkFailure interface.  This is called when an actual failure has occurred
    such as an invalid token or token expiration.
    OnNetworkFailure interface is called by MBJobListResponseErrorListener. onErrorResponse
    which is the handler for a actual network error
    */
    @Override
    public void onNetworkFailure(String callerName, int httpResponseCode) {
        // 401 asks for a new login and 426 forces an exit for an upgrade. Any other code shows the
        // generic network dialog.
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

    //Something went wrong with network - display dialog box and go back to main program
    private void showNetworkError() {
        // No dialog is shown on an activity that is already finishing. Non-cancelable dialogs
        // force one of the buttons.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);
            alertDialogBuilder.setTitle("Network Error");
            alertDialogBuilder.setMessage("There is a problem with network connectivity.  Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        // Retrying reloads only the standard text. A failed save has to be started
                        // again with the Save button.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();  //if this button is clicked close the dialog
                            //Check if we already have the standard text list
                            if ((mStandardText == null)  ||
                                    (mStandardText.size() == 0)) {
                                populateStandardText();  //Retrieve standard text data
                            }
                        }
                    })
                    .setNegativeButton("Quit Application", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Send a message back to the calling activity so that it can end.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("token", mToken);
                            resultIntent.putExtra("action", "exitout");
                            setResult(Activity.RESULT_OK, resultIntent);

                            dialog.dismiss();  //Close the dialog
                            ((Activity) mContext).finish(); //close this activity
                        }
                    });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    //Must Upgrade Application to continue usage - display dialog box and go back to main program
    private void showUpgradeRequired() {
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);
            alertDialogBuilder.setTitle("Upgrade Required");
            alertDialogBuilder.setMessage("This application has been updated.  Please install the new version.  Application will exit.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Send message back to the calling activity so that it can end.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("token", mToken);
                            resultIntent.putExtra("action", "exitout");
                            setResult(Activity.RESULT_OK, resultIntent);
                            dialog.dismiss();  //end this dialog
                            ((Activity) mContext).finish(); //close this activity
                        }
                    });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();
            //show it
            alertDialog.show();
        }
    }

    private void showLoginDialog() {
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this);
            // Reset on each showing and set true only on a 200 response.
            bLoginOk = false;

            dialog.setContentView(R.layout.fragment_logon);
            dialog.setTitle("Login");
            dialog.setCancelable(false);

            //Add EditText and Button Controls
            final EditText editTextUserName = (EditText)dialog.findViewById(R.id.txtUserName);
            final EditText editTextPassword = (EditText)dialog.findViewById(R.id.txtPassword);
            final TextView lblStatus = (TextView) dialog.findViewById(R.id.txtStatus);

            Button btnSignIn = (Button) dialog.findViewById(R.id.btnLogon);
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);

            // if button is clicked, close the custom dialog
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Send a message back to the calling activity so that it can end.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("token", mToken);
                    resultIntent.putExtra("action", "exitout");
                    setResult(Activity.RESULT_OK, resultIntent);

                    dialog.dismiss();
                    ((Activity) mContext).finish();  //finish this activity
                }
            });

            //Sign into site if enter is clicked
            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String sUserName = editTextUserName.getText().toString();
                    final String sPassword = editTextPassword.getText().toString();

                    //Get app client and app version to pass to Web Service
                    String sAppClient = getResources().getString(R.string.APP_CLIENT);
                    // Throws NumberFormatException if the APP_VERSION resource is not an integer.
                    int nAppVersion = Integer.parseInt(getResources().getString(R.string.APP_VERSION));

                    String url = ProcessOrganizerApplication.getBaseURL() + "/users/logon";

                    myRequest = new MBStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The outcome is read from the request's statusCode. A success
                            // callback with any other code leaves the dialog open with no message.
                            if (myRequest.statusCode == POHttpStatusCode.Ok) {
                                mToken = response;
                                SharedPreferences mPrefs = ((AppCompatActivity) mContext).getPreferences(MODE_PRIVATE);
                                SharedPreferences.Editor mEditor = mPrefs.edit();
                                mEditor.commit();

                                //user logged in successfully... lets kill this dialog
                                bLoginOk = true;

                                // After a successful login only the standard text is reloaded. Any
                                // earlier save must be sent again by the user.
                                dialog.dismiss();  //dismiss this dialog

                                //Check if we already have the standard text list
                                if ((mStandardText == null)  ||
                                         (mStandardText.size() == 0)) {
                                    populateStandardText();  //Retrieve standard text data
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lblStatus.setText(("Logon failed. Try again."));
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("username", sUserName);
                            params.put("password", sPassword);
                            params.put("appversion", Integer.toString(nAppVersion));
                            params.put("appclient", sAppClient);
                            return params;
                        }
                    };
                    //Add it to the queue
                    mRequestQueue.add(myRequest);
                }
            });

            dialog.show();
        }
    }

    private void showStandardText() {
        // Does nothing when the list hasn't arrived or is empty. The button is also kept disabled
        // until onLookupOptionsTextChanged runs.
        if ((mStandardText != null)  && (mStandardText.size() != 0)) {
            //Create a multiple choice list dialog box
            int iCount = 0;

            //First prepare an array of items to chose from
            final CharSequence[] items = new CharSequence[mStandardText.size()];
            for (MBLookupOptionText txt : mStandardText) {
                items[iCount] = txt.getLabel();
                iCount++;
            }
            //Now create the dialog.  The "items" is the list of choices.
            final ArrayList<Integer> seletedItems = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set the dialog title
            builder.setTitle("Standard Phrases")
                    .setMultiChoiceItems(items, null,
                            // Specify the list array, the items to be
                            // selected by default (null for none) and the listener
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                                    if (isChecked) {
                                        // If the user checked the item, add it to the selected items
                                        // Note:  indexSelected is an integer and is added to the list as an object
                                        seletedItems.add(indexSelected);
                                    } else if (seletedItems.contains(indexSelected)) {
                                        // Else, if the item is already in the array, remove it
                                        // Note:  indexSelected is an integer - but remove requires an object
                                        seletedItems.remove(Integer.valueOf(indexSelected));
                                    }
                                }
                            })
                    // Set the action buttons
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //dialog ok is clicked - For all items that are marked add their text to mTxtComments
                            StringBuilder sb = new StringBuilder();
                            sb.append(mTxtComments.getText());
                            // Items are appended in the order the user checked them, not in list
                            // order. Each one is followed by a space and is added straight after
                            // the existing text with no separator. With "Knocked" in the box,
                            // checking "No answer" gives "KnockedNo answer ".
                            for (Integer iSelected : seletedItems) {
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

    /*
    Get the time and set it on the display
    */
    @Override
    public void onNoticeTimeUpdate(DialogFragment dialog, Date newTime) {
        // Replaces the whole Date, not just its time fields. Only the time button text is
        // refreshed.
        mServiceDateTime = newTime;
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);
    }

    /*
    Get the date and set it on the display
    */
    @Override
    public void onNoticeDateUpdate(DialogFragment dialog, Date newDate) {
        // Replaces the whole Date. Only the date button text is refreshed.
        mServiceDateTime = newDate;
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeDate.setText(sDateView);
    }

    private boolean shouldWeAsk(String permission) {
        // The key is the permission name itself. The default true means this permission has never
        // been requested from this screen.
        return sharedPreferences.getBoolean(permission, true);
    }

    private void markAsAsked(String permission) {
        // Clears the flag, so findUnAskedPermissions will skip this permission from now on.
        sharedPreferences.edit().putBoolean(permission, false).apply();
    }

    private boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    //Called with the result of the permission request; disable buttons whose permissions are missing
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
        switch (permsRequestCode) {
            case ALL_PERMISSIONS_RESULT: {
                boolean someRejected = false;
                // Grant state is read from the system again rather than from grantResults. Any
                // missing permission from the requested set counts.
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        someRejected = true;
                    }
                }

                if (!someRejected) {
                    mBtnExistingVideo.setEnabled(true);
                    mBtnExistingPicture.setEnabled(true);
                    mBtnTakeVideo.setEnabled(true);
                    mBtnTakePicture.setEnabled(true);
                } else {
                    // Camera controls depend only on CAMERA. The two existing-media buttons are
                    // disabled if either storage permission is missing. This branch only disables
                    // buttons and never re-enables them.
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        mBtnTakePicture.setEnabled(false);
                        mBtnTakeVideo.setEnabled(false);
                    }
                    if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                    if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                }
                break;
            }
        }
    }

    //Find ones previously rejected
    private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();
        for (String perm : wanted) {
            // Asked before (flag cleared) and still not granted.
            if (!hasPermission(perm) && !shouldWeAsk(perm)) { //user rejected with never ask again - but permission not granted
                result.add(perm);
            }
        }

        return result;
    }

    //Find the ones not asked or rejected yet
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : wanted) {
            // Not granted and never asked from this screen.
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm); //permission not computed and want to ask
            }
        }
        return result;
    }

}
