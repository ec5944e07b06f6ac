/*
 * Records the outcome of serving one person on a work order. The work order, person, service type
 * and service date arrive as JSON string extras. Eight lookup spinners are filled from the server,
 * and the user sets the date and time, describes the person served and attaches photos or videos.
 * Save posts the form as JSON; on success the attached media paths are queued in a local database,
 * an upload service is started and the serialized result is returned to the caller. Network errors
 * lead to a login, upgrade or retry dialog. Spinner choices survive recreation because the saved
 * bundle is replayed as each lookup list arrives.
 */
package com.cyvorio.mobileserver;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.adapters.MBLookupOptionAdapter;
import com.cyvorio.mobileserver.adapters.MBLookupOptionTextAdapter;
import com.cyvorio.mobileserver.data.MBLookupOption;
import com.cyvorio.mobileserver.data.MBLookupOptionText;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.data.MBServiceType;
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
 * The activity is the callback target for several listeners. Lookup listeners report loaded lists,
 * the save listener reports success or failure, error listeners report HTTP failures, and the date
 * and time picker fragments report new values. Each listener receives this activity, so the
 * callback methods below run on the activity's own fields.
 */
public class ServedDetailsActivity extends AppCompatActivity implements OnLookupOptionsChanged, OnLookupOptionsTextChanged, OnSaveData, OnNetworkFailure, TimePickerFragment.NoticeTimeUpdate, DatePickerFragment.NoticeDateUpdate {

    public static final int SERVED_DETAILS_LAUNCH_ID = 200;
    private static final String TAG = ServedDetailsActivity.class.getSimpleName();

    /**
     * Auth token read from the launch intent's extras. It is sent with every lookup and save
     * request, replaced by the body of a successful re-login reply, and put into every result
     * intent this activity returns.
     */
    private String mToken = null;
    private Context mContext = null;
    /**
     * Kept in a field so the login response callback can read the statusCode of the request after
     * the reply arrives.
     */
    private MBStringRequest myRequest = null;
    /**
     * Service date and time. It is set from the DOS extra, replaced by restored state and by the
     * picker callbacks, and formatted in both local time and UTC on save. onCreate formats it for
     * the buttons, so it must be non-null by then.
     */
    private Date mServiceDateTime = null;

    private Spinner mDdlAge = null;
    private Spinner mDdlSex = null;
    private Spinner mDdlRace = null;
    private Spinner mDdlHeight = null;
    private Spinner mDdlBuild = null;
    private Spinner mDdlHairColor = null;
    private Spinner mDdlPremise = null;
    private DatePicker mDateAbode = null;
    /**
     * True when the service type attribute is ABODE or SUBSTITUTE. It decides whether the abode
     * date picker is shown, whether save sends AbodeMail and whether state saving stores the abode
     * date.
     */
    private Boolean mShowAbode = false;
    private Button mBtnServeDate = null;
    private Button mBtnServeTime = null;
    private EditText mTxtPersonServed = null;
    private Spinner mDdlRelationship = null;
    private EditText mTxtComments = null;

    private MBWorkOrder mWorkOrder = null;
    private MBServiceType mServiceType = null;
    private MBPersonToServe mPersonToServe = null;
    /**
     * Copy of the restored state, kept for later. A spinner selection can only be restored after
     * its adapter holds items, which happens when each lookup reply arrives.
     */
    private Bundle mySavedBundle = null;
    /**
     * Most recent network or upgrade dialog. onDestroy dismisses it so the dialog does not outlive
     * the activity window.
     */
    private AlertDialog alertDialog = null;
    private RequestQueue mRequestQueue;

    private ImageButton mBtnTakePicture = null;
    private ImageButton mBtnTakeVideo = null;
    private ImageButton mBtnExistingVideo = null;
    private ImageButton mBtnExistingPicture = null;

    /**
     * Holds the attached media. Its itemList of paths is what gets saved in instance state and
     * queued for upload after a successful save.
     */
    private MBHorizontalImageLayout myGallery;

    /**
     * Target of the current camera capture: the content URI given to the camera app and the
     * matching absolute path read back in onActivityResult. Both go into instance state because
     * the activity can be recreated while the camera app is in front.
     */
    private Uri mImageCaptureUri;
    private String mImageFilePath;

    /**
     * Request codes passed to startActivityForResult by the four dispatch methods and matched in
     * onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private static final int PICK_FROM_VIDEO = 3;
    private static final int PICK_FROM_VIDEO_FILE = 4;

    /**
     * Set to false when the login dialog opens and to true when a login reply comes back with
     * status Ok.
     */
    private Boolean bLoginOk = false;

    // Permission Request Code
    private static final int ALL_PERMISSIONS_RESULT = 107;

    /**
     * Default preferences. Here they record, under each permission name, whether that permission
     * has been requested before.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Permissions requested in onCreate. onRequestPermissionsResult checks these again to decide
     * which media buttons stay enabled.
     */
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected;

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so that a dialog still showing when the
        // activity is destroyed does not leak its window.
        if(alertDialog!=null)
            alertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_served_details);

        // Kept for the anonymous listeners below, which build dialogs and toasts and call finish
        // through this reference.
        mContext = this;

        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // One queue per activity instance carries every lookup, save and login request made here.
        mRequestQueue = Volley.newRequestQueue(this);
        Intent intent = getIntent();
        // Must run before anything below: the saved-state block, the date buttons and the
        // service-type checks all read the fields this fills.
        getArguments(intent);

        myGallery = (MBHorizontalImageLayout) findViewById(R.id.mygallery);

        // On recreation, the restored values override what getArguments just read from the intent,
        // for example the service date.
        if(savedInstanceState!=null) {
            mySavedBundle = new Bundle(savedInstanceState);

            // The stored long is milliseconds since the epoch, written by onSaveInstanceState from
            // getTime and restored here with setTime.
            long numSeconds = savedInstanceState.getLong("servicedate");
            mServiceDateTime = new Date();
            mServiceDateTime.setTime(numSeconds);
            // The capture target is restored so that onActivityResult can still find the file if
            // the activity was recreated while the camera app ran.
            if(savedInstanceState.containsKey("imagecaptureURL"))
                mImageCaptureUri = (Uri)savedInstanceState.getParcelable("imagecaptureURL");
            if(savedInstanceState.containsKey("imagecaptureFilePath"))
                mImageFilePath = savedInstanceState.getString("imagecaptureFilePath");
            if(savedInstanceState.containsKey("imageupload")) {
                // Saved media paths are re-added to the gallery by path only, through the
                // one-argument add, skipping null entries.
                ArrayList<String> myPics = savedInstanceState.getStringArrayList("imageupload");
                if(myPics != null) {
                    for(String imgsrc : myPics) {
                        if(imgsrc != null) {
                            myGallery.add(imgsrc);
                        }
                    }
                }
            }
        }


        mTxtPersonServed = (EditText)findViewById(R.id.txtPersonServed);
        mTxtComments = (EditText)findViewById(R.id.txtComments);
        // While a finger is down on the comments box, the parent is told not to intercept touches,
        // so the box can scroll inside a scrolling parent. ACTION_UP hands interception back.
        // Returning false lets the EditText still handle the event itself.
        mTxtComments.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == R.id.txtComments) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        mDateAbode = (DatePicker)findViewById(R.id.dateAbode);
        TextView mLabelAbode = (TextView)findViewById(R.id.lblAbode);

        mBtnServeDate = (Button)findViewById(R.id.btn_setServeDate);
        // Both buttons are labelled from mServiceDateTime in US patterns. The date is zero-padded
        // MM/dd/yyyy, so the 7th of March shows as 03/07 followed by the year. The time is 12-hour
        // with a marker, so 14:05 shows as 02:05 PM.
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US);
        String sDateView = sdf.format(myDate.getTime());

        mBtnServeDate.setText(sDateView);
        // The picker opens on the current value. The field and the button text are refreshed when
        // the fragment calls onNoticeDateUpdate with the chosen date.
        mBtnServeDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "datePicker");
                mServiceDateTime = newFragment.getMyLocalDate();

            }
        });

        mBtnServeTime = (Button)findViewById(R.id.btn_setServeTime);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
        sDateView = timeFormat.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);
        // Works like the date button. The chosen value comes back through onNoticeTimeUpdate,
        // which relabels only this button.
        mBtnServeTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.setParameters(mServiceDateTime);
                newFragment.show(getSupportFragmentManager(), "timePicker");
                mServiceDateTime = newFragment.getMyLocalDate();
            }
        });

        mBtnTakePicture = (ImageButton)findViewById(R.id.btn_take_picture);
        mBtnTakePicture.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        mBtnTakeVideo = (ImageButton)findViewById(R.id.btn_take_video);
        mBtnTakeVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dispatchTakeVideoIntent();
            }
        });

        mBtnExistingPicture = (ImageButton)findViewById(R.id.btn_existing_picture);
        mBtnExistingPicture.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dispatchSelectExistingImage();
            }
        });

        mBtnExistingVideo = (ImageButton)findViewById(R.id.btn_existing_video);
        mBtnExistingVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dispatchSelectExistingVideo();
            }
        });


        final Button mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                SaveServedData();
            }
        });

        // Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED with
        // no data.
        final Button mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Every spinner gets its own MBStandardDemographicListener. The selection itself is read
        // later, when the form is saved or state is stored.
        mDdlRelationship = (Spinner)findViewById(R.id.ddlRelationship);
        mDdlRelationship.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlAge = (Spinner)findViewById(R.id.ddlAge);
        mDdlAge.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlSex = (Spinner)findViewById(R.id.ddlSex);
        mDdlSex.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlRace = (Spinner)findViewById(R.id.ddlRace);
        mDdlRace.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlHeight = (Spinner)findViewById(R.id.ddlHeight);
        mDdlHeight.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlBuild = (Spinner)findViewById(R.id.ddlBuild);
        mDdlBuild.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlHairColor = (Spinner)findViewById(R.id.ddlHairColor);
        mDdlHairColor.setOnItemSelectedListener(new MBStandardDemographicListener());
        mDdlPremise = (Spinner)findViewById(R.id.ddlPremise);
        mDdlPremise.setOnItemSelectedListener(new MBStandardDemographicListener());

        // Requires the service_type extra to have been parsed into mServiceType by getArguments. A
        // null attribute leaves the abode picker hidden.
        String sAttribute = mServiceType.getAttribute();
        if(sAttribute != null) {
            // The match ignores case, so abode, Abode and SUBSTITUTE all turn the abode date on.
            if(sAttribute.equalsIgnoreCase("ABODE") || sAttribute.equalsIgnoreCase("SUBSTITUTE")) {
                mShowAbode = true;
            }
        }

        String sServiceType = mServiceType.getServiceType();
        if(sServiceType != null) {
            // Any service type starting with PERSONAL, in any case, prefills the person-served box
            // with the person to serve. This happens only when the box is empty or whitespace, so
            // typed text is never overwritten.
            if(sServiceType.toUpperCase().startsWith("PERSONAL")) {
                String personServed = mTxtPersonServed.getText().toString();
                if(personServed == null || personServed.trim().length() == 0) {
                    mTxtPersonServed.setText(mPersonToServe.getPersonToServe());
                }
            }
        }

        if(mShowAbode) {
            mLabelAbode.setVisibility(View.VISIBLE);
            mDateAbode.setVisibility(View.VISIBLE);
            // The picker starts on today. If saved state holds an abode string in MM/dd/yyyy, that
            // date is used instead. A string that fails to parse is ignored and today stays.
            Calendar c = Calendar.getInstance();

            // Otherwise, use current date
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("abode")) {
               String sDateSet = savedInstanceState.getString("abode");
               try {
                   Date dtDateSet = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(sDateSet);
                   c.setTime(dtDateSet);
               } catch (Exception ex) {

               }
                }
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is zero-based, as DatePicker.init expects, so no adjustment is
            // needed. The null listener means date changes are only read when saving.
            mDateAbode.init(year, month, day, null);


        }else {
            mLabelAbode.setVisibility(View.GONE);
            mDateAbode.setVisibility(View.GONE);
        }

        // Each call installs an empty adapter at once and fills it when the server replies. AGE
        // and HEIGHT use text ids, the others integer ids, which is why they go through the Text
        // variant and a different adapter type.
        populateDropDown("RELATIONSP", mDdlRelationship);
        populateDropDownText("AGE", mDdlAge);
        populateDropDown("SEX", mDdlSex);
        populateDropDown("RACE", mDdlRace);
        populateDropDownText("HEIGHT", mDdlHeight);
        populateDropDown("BUILD", mDdlBuild);
        populateDropDown("HAIR", mDdlHairColor);
        populateDropDown("PREMISE", mDdlPremise);

        // Runtime permissions exist only from API 23. Unasked permissions plus those asked before
        // but still denied together make up every permission not yet granted, so all missing ones
        // are requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(android.Manifest.permission.CAMERA);
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsToRequest = findUnAskedPermissions(permissions);
            //get the permissions we have asked for before but are not granted..
            //we will store this in a global list to access later.
            permissionsRejected = findRejectedPermissions(permissions);
            permissionsToRequest.addAll(permissionsRejected);


            if (permissionsToRequest.size() > 0) {
                // The request is asynchronous; the outcome arrives in onRequestPermissionsResult
                // under ALL_PERMISSIONS_RESULT. Each permission is then recorded as asked, which
                // moves it from the unasked list to the rejected list on later checks.
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);

                for (String perm : permissionsToRequest) {
                    markAsAsked(perm);
                }
            }
        }
        
    }

    /**
     * Broadcasts a media scan for the given file URI so gallery apps list the new file. It is
     * called only after camera captures, whose files this activity created itself.
     */
    private void addFileToStockGallery(Uri path) {
        // Tell the media scanner about the new file so that it is immediately available to the user.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(path);
        this.sendBroadcast(mediaScanIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageVideo;
        switch (requestCode) {
            case PICK_FROM_CAMERA:
                if (resultCode == RESULT_OK) {

                    selectedImageVideo = mImageCaptureUri;
                    getContentResolver().notifyChange(selectedImageVideo, null);

                    try {
                        Bitmap bitmap = ProcessOrganizerApplication.getThumbnail(100, mImageFilePath);
                        myGallery.add(mImageFilePath, bitmap);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));
                    }catch(Exception ex) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }

                break;


            case PICK_FROM_FILE:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(
                            selectedImageVideo, filePathColumn, null, null, null);
                    if (cursor != null) {
                        // Only the first row is read, taking the DATA column to get the on-disk
                        // path of the picked image. The full-size bitmap is decoded from that path
                        // for the gallery.
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);

                        Bitmap bm = BitmapFactory.decodeFile(picturePath);
                        cursor.close();

                        picturePath="file://"+picturePath;

                        myGallery.add(picturePath, bm);
                    }
                }

                break;

            case PICK_FROM_VIDEO:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = mImageCaptureUri;

                    try {
                        // MINI_KIND asks ThumbnailUtils for a reduced-size frame taken from the
                        // recorded video at the stored path.
                        Bitmap bitmapV = ThumbnailUtils.createVideoThumbnail(
                                mImageFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        myGallery.add(mImageFilePath, bitmapV);
                        addFileToStockGallery(Uri.fromFile(new File(mImageFilePath)));
                    }catch (Exception ex) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case PICK_FROM_VIDEO_FILE:
                if (resultCode == RESULT_OK) {
                    selectedImageVideo = data.getData();

                    // The Images DATA column is used for the video query as well. Like the image
                    // branch, it reads the path from the first row.
                    String[] filePathCol = {MediaStore.Images.Media.DATA};
                    Cursor videoCursor = getContentResolver().query(selectedImageVideo,
                            filePathCol, null, null, null);
                    if (videoCursor != null) {
                        videoCursor.moveToFirst();

                        int videoColumnIndex = videoCursor.getColumnIndex(filePathCol[0]);
                        String videoPath = videoCursor.getString(videoColumnIndex);
                        Bitmap bitmapVideo = ThumbnailUtils.createVideoThumbnail(videoPath,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        // A null thumbnail means no frame could be read from the file. The video
                        // is then not attached and a toast says so.
                        if(bitmapVideo != null) {
                            videoPath="file://"+videoPath;
                            myGallery.add(videoPath, bitmapVideo);
                        }else {
                            Toast.makeText(mContext, "Unable to get video",
                                    Toast.LENGTH_SHORT).show();
                        }
                        videoCursor.close();
                    }
                }

                break;

        }
    }

    private void dispatchSelectExistingVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(Intent.createChooser(intent,
                "Complete action using"), PICK_FROM_VIDEO_FILE);

    }

    private void dispatchSelectExistingImage() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,
                "Complete action using"), PICK_FROM_FILE);

    }

    /**
     * Returns true when at least one activity matches a bare intent with this action under
     * MATCH_DEFAULT_ONLY. The capture methods use it to show a No Camera Found toast instead of
     * starting an intent that nothing handles.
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
     * Creates a timestamped .jpg path in a subfolder of the public Pictures directory and gives
     * the camera app a FileProvider content URI for it. The timestamp has second resolution, so a
     * capture at 14:05:09 ends in _140509.jpg. The URI and path are kept in fields because the
     * capture result carries neither.
     */
    private void dispatchTakePictureIntent() {

        if (isIntentAvailable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MBProcessOrganizer");
            if (! mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new Date());

            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".jpg");

            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws. This call sits outside the try below.
            mImageCaptureUri = FileProvider.getUriForFile(this,
                    "com.cyvorio.mobileserver.fileprovider",
                    file);
            mImageFilePath = file.getAbsolutePath();

            Log.i("Image URI:", mImageCaptureUri.toString());

            // A failure to start the camera activity is only printed; the user sees no message.
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        mImageCaptureUri);
                startActivityForResult(intent, PICK_FROM_CAMERA);
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "No Camera Found", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same flow as the photo capture, but the file goes under Movies with an .mp4 name. The
     * QUALITY preference, false by default, chooses EXTRA_VIDEO_QUALITY 1 for high or 0 for low.
     */
    private void dispatchTakeVideoIntent() {

        boolean attemptHQVideo = PreferenceManager.getDefaultSharedPreferences(
                this).getBoolean("QUALITY", false);

        if (isIntentAvailable(mContext, MediaStore.ACTION_VIDEO_CAPTURE)) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "MBProcessOrganizer");
            if (! mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new Date());

            File file = new File(mediaStorageDir.getPath() + File.separator + "mb_ps_" + timeStamp + ".mp4");

            mImageCaptureUri = FileProvider.getUriForFile(this,
                    "com.cyvorio.mobileserver.fileprovider",
                    file);
            mImageFilePath = file.getAbsolutePath();

            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        mImageCaptureUri);

                if (attemptHQVideo) {
                    intent.putExtra(
                            MediaStore.EXTRA_VIDEO_QUALITY, 1);
                } else {
                    intent.putExtra(
                            MediaStore.EXTRA_VIDEO_QUALITY, 0);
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
     * Builds a JSON body from the form and posts it with the token to the UpdateDemographics
     * endpoint. The success and error listeners both receive this activity and the caller name
     * SERVED; the activity implements the save and network-failure callbacks they report to.
     * Nothing changes locally until a callback runs.
     */
    private void SaveServedData() {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/UpdateDemographics";

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Action", "SERVED");
        // Action and the two ids are always sent. Each optional key below is added only when its
        // control has a value, so unselected spinners are left out of the body.
        params.put("WorkOrderId", mWorkOrder.getWorkorderid());
        params.put("PersonToServeId", mPersonToServe.getPersonToServeId());
        // "hh" is the 12-hour hour and "a" adds the marker. For example, 2:05 pm local becomes
        // "…02:05:00 PM".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTime(mServiceDateTime);
        String data = dateFormat.format(c.getTime());
        // This is the device-local rendering of the service time. For example, 2:05 pm local
        // becomes …02:05:00 PM.
        params.put("ServiceDateTime", data);

        // Same pattern rendered in UTC. For example, 09:00 local on a UTC-5 device is sent here as
        // "…02:00:00 PM" and in ServiceDateTime as "…09:00:00 AM".
        SimpleDateFormat utcFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime  = utcFormat.format(c.getTime());

        params.put("ServiceDateTimeUTC", utcTime);
        // Spinner placeholders have id -1 and are skipped. Relationship sends the option's label
        // text, while the other integer lookups send their numeric id.
        MBLookupOption item = (MBLookupOption)mDdlRelationship.getItemAtPosition(mDdlRelationship.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("Relationship", item.getLabel());
        }

        // Text lookups mark their placeholder with the string -1. Age and Height send the text id
        // itself, not a label.
        MBLookupOptionText optItem = (MBLookupOptionText)mDdlAge.getItemAtPosition(mDdlAge.getSelectedItemPosition());
        if(optItem != null && !optItem.getId().equals("-1")) {
            params.put("Age", optItem.getId());
        }

        item = (MBLookupOption)mDdlSex.getItemAtPosition(mDdlSex.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("SexId", item.getId());
        }

        item = (MBLookupOption)mDdlRace.getItemAtPosition(mDdlRace.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("RaceId", item.getId());
        }

        optItem = (MBLookupOptionText)mDdlHeight.getItemAtPosition(mDdlHeight.getSelectedItemPosition());
        if(optItem != null && !optItem.getId().equals("-1")) {
            params.put("Height", optItem.getId());
        }

        item = (MBLookupOption)mDdlBuild.getItemAtPosition(mDdlBuild.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("BuildId", item.getId());
        }

        item = (MBLookupOption)mDdlHairColor.getItemAtPosition(mDdlHairColor.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("HairColorId", item.getId());
        }

        item = (MBLookupOption)mDdlPremise.getItemAtPosition(mDdlPremise.getSelectedItemPosition());
        if(item != null && item.getId() != -1) {
            params.put("PremiseTypeId", item.getId());
        }


        // The abode date is sent as MM/dd/yyyy only while the picker is shown.
        // Calendar.getInstance keeps the current time of day, but the date-only format drops it.
        if(mShowAbode) {
            Calendar myDate = Calendar.getInstance();
            myDate.set(mDateAbode.getYear(), mDateAbode.getMonth(), mDateAbode.getDayOfMonth());

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US);
            String sAbode = sdf.format(myDate.getTime());
            params.put("AbodeMail", sAbode);
        }
        // An empty box still sends an empty string for PersonServed and Comments.
        if(mTxtPersonServed.getText()!= null) {
            params.put("PersonServed", mTxtPersonServed.getText().toString());
        }
        if(mTxtComments.getText() != null) {
            params.put("Comments", mTxtComments.getText().toString());
        }

        // JSONObject serializes the map directly. Integer ids become JSON numbers and the
        // formatted dates stay strings.
        JSONObject postParams = new JSONObject(params);
        MBJsonObjectRequest jsonObjectRequest = new MBJsonObjectRequest(mToken, Method.POST, url, postParams,
                new MBSaveServeListener(this, "SERVED"), new MBJobListResponseErrorListener(this, "SERVED"));
        mRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onSaveFailure(String callerName, MBSaveResult results) {
        Toast.makeText(this, "Save Failed.  Try Again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSaveSuccessful(String callerName, MBSaveResult results) {
        Toast.makeText(this, "Save Successful", Toast.LENGTH_LONG).show();

        if(myGallery.itemList.size() > 0) {
            ArrayList<String> myPics = myGallery.itemList;

            Boolean bAllSaved = true;
            try {
                MBServiceDatabase db = new MBServiceDatabase(this);

                for(String sPath : myPics) {
                    MBServiceImageRecord rec = new MBServiceImageRecord();
                    rec.setWorkOrderNumber(mWorkOrder.getWorkordernumber());
                    rec.setToken(this.mToken);
                    rec.setWorkorderid(mWorkOrder.getWorkorderid());
                    rec.setSecurityclientid(mWorkOrder.getSecurityclientid());
                    rec.setPersontoserveid(mPersonToServe.getPersonToServeId());
                    rec.setPath(sPath);
                    rec.setStatus("READY");
                    // The last-attempt time uses 24-hour HH, unlike the 12-hour form sent to the
                    // server, so 2 pm is stored as 14.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.US);
                    Calendar c = Calendar.getInstance();
                    String data = dateFormat.format(c.getTime());
                    rec.setLastattempt(data);
                    db.addImageUpload(rec);
                }
            }catch(Exception ex) {
                bAllSaved = false;
            }

            if(bAllSaved) {
                Toast.makeText(this, Integer.toString(myGallery.itemList.size()) + " images being uploaded", Toast.LENGTH_LONG).show();
                Intent uploadServiceIntent = new Intent(this, MBServiceImageUpload.class);
                this.startService(uploadServiceIntent);
            }else {
                Toast.makeText(this, "Not all images are being uploaded", Toast.LENGTH_LONG).show();
            }
        }
        // Uses the same Gson setup as getArguments: only @Expose fields are written, and dates
        // follow the same pattern. The caller receives the token, the results JSON and the action
        // ok.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();
        String sResults = gson.toJson(results);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("token", mToken);
        resultIntent.putExtra("results", sResults);
        resultIntent.putExtra("action", "ok");
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Selects the first item whose text id equals value, ignoring case. With no match the
     * selection is left as it was. The spinner's adapter must be a MBLookupOptionTextAdapter or
     * the cast throws.
     */
    private static void SelectSpinnerItemByValue(Spinner spnr, String  value) {
        MBLookupOptionTextAdapter adapter = (MBLookupOptionTextAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            MBLookupOptionText opt = adapter.getItem(position);
            if(opt.getId().equalsIgnoreCase(value)) {
                spnr.setSelection(position);
                break;
            }
        }
    }

    /**
     * Integer counterpart for MBLookupOptionAdapter spinners. Ids are compared exactly, and the
     * first match is selected.
     */
    private static void SelectSpinnerItemByValue(Spinner spnr, int value) {
        MBLookupOptionAdapter adapter = (MBLookupOptionAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            MBLookupOption opt = adapter.getItem(position);
            if(opt.getId() == value) {
                spnr.setSelection(position);
                break;
            }
        }
    }

    private void getArguments(Intent intent) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();

        String src = intent.getStringExtra("work_order");
        mWorkOrder = gson.fromJson(src, MBWorkOrder.class);

        src = intent.getStringExtra("person_to_serve");
        mPersonToServe = gson.fromJson(src, MBPersonToServe.class);

        src = intent.getStringExtra("service_type");
        mServiceType = gson.fromJson(src, MBServiceType.class);

        src = intent.getStringExtra("DOS");
        mServiceDateTime = gson.fromJson(src, Date.class);

        Bundle myData = intent.getExtras();
        if(myData != null) {
            mToken = myData.getString("token");
        }
    }


    /**
     * Requests ListLookupOptions followed by the attribute, as a JSON array. The spinner gets an
     * adapter over an empty list at once. That list and adapter are handed to
     * MBLookupOptionTextListener together with this activity and the attribute as category, so the
     * reply fills what the spinner shows. Errors are reported under the caller name LOOKUP.
     */
    private void populateDropDownText(String sAttribute, final Spinner ddlSpinner) {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ListLookupOptions/" + sAttribute;
        List<MBLookupOptionText> options = new ArrayList<MBLookupOptionText>();
        final MBLookupOptionTextAdapter mOptionAdapter = new MBLookupOptionTextAdapter(this, android.R.layout.simple_list_item_1, options);
        ddlSpinner.setAdapter(mOptionAdapter);
        MBJsonArrayRequest jsonObjectRequest = new MBJsonArrayRequest(mToken, url, new MBLookupOptionTextListener(this, mOptionAdapter, options, sAttribute, true), new MBJobListResponseErrorListener(this, "LOOKUP"));
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Integer-id counterpart of populateDropDownText. It uses MBLookupOption items and
     * MBLookupOptionListener, and reports errors under LOOKUPSTRING.
     */
    private void populateDropDown(String sAttribute, final Spinner ddlSpinner) {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ListLookupOptions/" + sAttribute;
        List<MBLookupOption> options = new ArrayList<MBLookupOption>();
        final MBLookupOptionAdapter mOptionAdapter = new MBLookupOptionAdapter(this, android.R.layout.simple_list_item_1, options);
        ddlSpinner.setAdapter(mOptionAdapter);
        MBJsonArrayRequest jsonObjectRequest = new MBJsonArrayRequest(mToken, url, new MBLookupOptionListener(this, mOptionAdapter, options, sAttribute, true), new MBJobListResponseErrorListener(this, "LOOKUPSTRING"));
        mRequestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(mImageCaptureUri != null) {
            savedInstanceState.putParcelable("imagecaptureURL", mImageCaptureUri);
        }
        if(mImageFilePath != null) {
            savedInstanceState.putString("imagecaptureFilePath", mImageFilePath);
        }
        MBLookupOption item = (MBLookupOption)mDdlRelationship.getItemAtPosition(mDdlRelationship.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("RELATIONSP", item.getId());
        }
        MBLookupOptionText optItem = (MBLookupOptionText)mDdlAge.getItemAtPosition(mDdlAge.getSelectedItemPosition());
        if(optItem != null) {
            savedInstanceState.putString("AGE", optItem.getId());
        }

        item = (MBLookupOption)mDdlSex.getItemAtPosition(mDdlSex.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("SEX", item.getId());
        }

        item = (MBLookupOption)mDdlRace.getItemAtPosition(mDdlRace.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("RACE", item.getId());
        }

        optItem = (MBLookupOptionText)mDdlHeight.getItemAtPosition(mDdlHeight.getSelectedItemPosition());
        if(optItem != null) {
            savedInstanceState.putString("HEIGHT", optItem.getId());
        }

        item = (MBLookupOption)mDdlBuild.getItemAtPosition(mDdlBuild.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("BUILD", item.getId());
        }

        item = (MBLookupOption)mDdlHairColor.getItemAtPosition(mDdlHairColor.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("HAIR", item.getId());
        }

        item = (MBLookupOption)mDdlPremise.getItemAtPosition(mDdlPremise.getSelectedItemPosition());
        if(item != null) {
            savedInstanceState.putInt("PREMISE", item.getId());
        }

        if(mShowAbode) {
            Calendar myDate = Calendar.getInstance();
            myDate.set(mDateAbode.getYear(), mDateAbode.getMonth(), mDateAbode.getDayOfMonth());

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US);
            String sAbode = sdf.format(myDate.getTime());
            savedInstanceState.putString("abode", sAbode);
        }

        // Stored as epoch milliseconds from getTime; onCreate turns it back into a Date with
        // setTime.
        long numSeconds = mServiceDateTime.getTime();
        savedInstanceState.putLong("servicedate", numSeconds);

        // Paths are saved only when media is attached; onCreate checks for the key before
        // re-adding them.
        if(myGallery.itemList.size() > 0) {
            savedInstanceState.putStringArrayList("imageupload", myGallery.itemList);
        }
    }

    @Override
    public void onLookupOptionsTextChanged(List<MBLookupOptionText> optionList, String category) {
        if(mySavedBundle != null) {
            String iOption = mySavedBundle.getString(category);
            if(iOption != null) {
                Spinner ddlItem = null;
                if("AGE".equalsIgnoreCase(category))
                    ddlItem = mDdlAge;
                if("HEIGHT".equalsIgnoreCase(category))
                    ddlItem = mDdlHeight;
                if(ddlItem != null) {
                    SelectSpinnerItemByValue(ddlItem, iOption);
                }
            }
        }
    }

    @Override
    public void onLookupOptionsChanged(List<MBLookupOption> optionList, String category) {
        if(mySavedBundle != null) {
            Integer iOption = mySavedBundle.getInt(category);
            Spinner ddlItem = null;
            if("SEX".equalsIgnoreCase(category))
                ddlItem = mDdlSex;
            if("RACE".equalsIgnoreCase(category))
                ddlItem = mDdlRace;
            if("BUILD".equalsIgnoreCase(category))
                ddlItem = mDdlBuild;
            if("HAIR".equalsIgnoreCase(category))
                ddlItem = mDdlHairColor;
            if("PREMISE".equalsIgnoreCase(category))
                ddlItem = mDdlPremise;
            if("RELATIONSP".equalsIgnoreCase(category))
                ddlItem = mDdlRelationship;

            if(ddlItem != null) {
                SelectSpinnerItemByValue(ddlItem, iOption.intValue());
            }
        }
    }

    @Override
    public void onNetworkFailure(String callerName, int httpResponseCode) {
        int myCode = httpResponseCode;
        switch(myCode) {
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
     * Skipped while the activity is finishing. Try Again re-requests only the lookups whose
     * spinners are still empty. Quit returns action exitout with the token to the caller and
     * finishes.
     */
    private void showNetworkError() {
        if(!this.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    mContext);

            // set title
            alertDialogBuilder.setTitle("Network Error");

            // set dialog message
            alertDialogBuilder
                    .setMessage(
                            "There is a problem with network connectivity.  Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Try Again",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // retry loading any drop downs that are still empty
                                    dialog.dismiss();
                                    checkDropDowns();
                                }
                            })
                    .setNegativeButton("Quit Application",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("token", mToken);
                                    resultIntent.putExtra("action", "exitout");
                                    setResult(RESULT_OK, resultIntent);
                                    dialog.dismiss();
                                    ((Activity) mContext).finish();
                                }
                            });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }

    /**
     * Non-cancelable notice whose only button returns action exitout with the token and finishes.
     * It is skipped while the activity is finishing.
     */
    private void showUpgradeRequired() {
        if(!this.isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    mContext);

            // set title
            alertDialogBuilder.setTitle("Upgrade Required");

            // set dialog message
            alertDialogBuilder
                    .setMessage(
                            "This application has been updated.  Please install the new version.  Application will exit.")
                    .setCancelable(false)
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, close
                                    // current activity
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("token", mToken);
                                    resultIntent.putExtra("action", "exitout");
                                    setResult(RESULT_OK, resultIntent);
                                    dialog.dismiss();
                                    ((Activity) mContext).finish();
                                }
                            });
            // create alert dialog
            alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }

    /**
     * Opens a non-cancelable login dialog. Sign In posts the username, password, app version and
     * client as form fields to the users/logon endpoint. When the reply has status Ok, its body
     * becomes the new token, the dialog closes and the empty lookups are requested again. A Volley
     * error only sets the status text, so the user can retry. Cancel returns exitout.
     */
    private void showLoginDialog() {
        if(!this.isFinishing()) {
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

            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("token", mToken);
                    resultIntent.putExtra("action", "exitout");
                    setResult(RESULT_OK, resultIntent);
                    dialog.dismiss();
                    ((Activity) mContext).finish();
                }
            });

            btnSignIn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String sUserName = editTextUserName.getText()
                            .toString();
                    final String sPassword = editTextPassword.getText()
                            .toString();
                    final String sAppClient = getResources().getString(R.string.APP_CLIENT);
                    // APP_VERSION must be a decimal integer string; parseInt throws on anything
                    // else. It is sent back as text in the form fields.
                    final int nAppVersion = Integer.parseInt(getResources().getString(R.string.APP_VERSION));

                    String url = ProcessOrganizerApplication.getBaseURL() + "/users/logon";

                    myRequest = new MBStringRequest(Method.POST,
                            url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (myRequest.statusCode == POHttpStatusCode.Ok) {
                                // The response body itself is taken as the token and used by every
                                // later request from this activity.
                                mToken = response;
                                SharedPreferences mPrefs = ((AppCompatActivity) mContext)
                                        .getPreferences(0);
                                SharedPreferences.Editor mEditor = mPrefs
                                        .edit();
                                mEditor.commit();

                                bLoginOk = true;
                                dialog.dismiss();
                                checkDropDowns();
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lblStatus.setText("Logon failed. Try again.");
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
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
     * A spinner counts as unloaded when its adapter is null or has no items. Only those spinners
     * are requested again, each with a new empty adapter, so lists that already loaded keep their
     * items and selection.
     */
    private void checkDropDowns() {
        if(mDdlRelationship.getAdapter() == null || mDdlRelationship.getAdapter().getCount() == 0)
            populateDropDown("RELATIONSP", mDdlRelationship);
        if(mDdlAge.getAdapter() == null || mDdlAge.getAdapter().getCount() == 0)
            populateDropDownText("AGE", mDdlAge);
        if(mDdlSex.getAdapter() == null || mDdlSex.getAdapter().getCount() == 0)
            populateDropDown("SEX", mDdlSex);
        if(mDdlRace.getAdapter() == null || mDdlRace.getAdapter().getCount() == 0)
            populateDropDown("RACE", mDdlRace);
        if(mDdlHeight.getAdapter() == null || mDdlHeight.getAdapter().getCount() == 0)
            populateDropDownText("HEIGHT", mDdlHeight);
        if(mDdlBuild.getAdapter() == null || mDdlBuild.getAdapter().getCount() == 0)
            populateDropDown("BUILD", mDdlBuild);
        if(mDdlHairColor.getAdapter() == null || mDdlHairColor.getAdapter().getCount() == 0)
            populateDropDown("HAIR", mDdlHairColor);
        if(mDdlPremise.getAdapter() == null || mDdlPremise.getAdapter().getCount() == 0)
            populateDropDown("PREMISE", mDdlPremise);
    }

    @Override
    public void onNoticeTimeUpdate(DialogFragment dialog, Date newTime) {
        mServiceDateTime = newTime;
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeTime.setText(sDateView);

    }

    @Override
    public void onNoticeDateUpdate(DialogFragment dialog, Date newDate) {
        mServiceDateTime = newDate;
        Calendar myDate = Calendar.getInstance();
        myDate.setTime(mServiceDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US);
        String sDateView = sdf.format(myDate.getTime());
        mBtnServeDate.setText(sDateView);

    }

    /**
     * Defaults to true, so a permission never recorded counts as not yet asked. markAsAsked stores
     * false under the permission's name.
     */
    private boolean shouldWeAsk(String permission) {
        return (sharedPreferences.getBoolean(permission, true));
    }
    private void markAsAsked(String permission) {
        sharedPreferences.edit().putBoolean(permission, false).apply();
    }

    /**
     * Below API 23 permissions are granted at install, so this reports true there without
     * checking.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (permsRequestCode) {
            case ALL_PERMISSIONS_RESULT:
                boolean someRejected = false;
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        someRejected = true;
                    }
                }
                if(!someRejected) {
                    mBtnExistingVideo.setEnabled(true);
                    mBtnExistingPicture.setEnabled(true);
                    mBtnTakeVideo.setEnabled(true);
                    mBtnTakePicture.setEnabled(true);

                }else {
                    if(!hasPermission(android.Manifest.permission.CAMERA)) {
                        mBtnTakePicture.setEnabled(false);
                        mBtnTakeVideo.setEnabled(false);
                    }
                    if(!hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                    if(!hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        mBtnExistingPicture.setEnabled(false);
                        mBtnExistingVideo.setEnabled(false);
                    }
                }

                break;
        }
    }

    /**
     * Permissions that are not granted and were marked as asked before.
     */
    private ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();
        for (String perm : wanted) {
            if (!hasPermission(perm) && !shouldWeAsk(perm)) {
                result.add(perm);
            }
        }
        return result;
    }

    /**
     * Permissions that are not granted and have no record of being asked.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();
        for (String perm : wanted) {
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm);
            }
        }
        return result;
    }


}
