/*
 * Shows one work order's defendant, address and people to serve, and records a serve action for
 * the checked person. onCreate reads the token and work order from the launching intent, binds
 * three adapters to shared lists and calls loadLists. Each of the three buttons first requires a
 * checked person; Served then goes through the service type dialog, while Attempt and Non-served
 * set mServiceType and go straight to checkGps. checkGps either posts at once or opens the GPS
 * reason dialog, whose positive click posts with GPS_BAD. postAction sends the ServeAction
 * request, and onSaveSuccessful packs the outcome into the activity result.
 */
package com.cyvorio.mobileserver;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.GPS.MBGPSReasonDialog;
import com.cyvorio.mobileserver.ServiceType.MBServiceTypeAdapter;
import com.cyvorio.mobileserver.ServiceType.MBServiceTypeDialog;
import com.cyvorio.mobileserver.ServiceType.MBServiceTypeListener;
import com.cyvorio.mobileserver.adapters.MBJobDetailAdapter;
import com.cyvorio.mobileserver.adapters.MBLookupOptionAdapter;
import com.cyvorio.mobileserver.data.MBLookupOption;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBSecurityClient;
import com.cyvorio.mobileserver.data.MBServiceType;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.dialogs.NetworkDialog;
import com.cyvorio.mobileserver.dialogs.UpgradeDialog;
import com.cyvorio.mobileserver.listeners.MBJobDetailListener;
import com.cyvorio.mobileserver.listeners.MBJobListResponseErrorListener;
import com.cyvorio.mobileserver.listeners.MBLookupOptionListener;
import com.cyvorio.mobileserver.listeners.MBSaveServeListener;
import com.cyvorio.mobileserver.listeners.OnNetworkFailure;
import com.cyvorio.mobileserver.listeners.OnNetworkRetry;
import com.cyvorio.mobileserver.listeners.OnNoticeDialogListener;
import com.cyvorio.mobileserver.listeners.OnSaveData;
import com.cyvorio.mobileserver.listeners.OnServiceType;
import com.cyvorio.mobileserver.network.MBJsonArrayRequest;
import com.cyvorio.mobileserver.network.MBJsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A work order and its people to serve. With a person chosen, Served, Attempt or Non-served is
 * checked against the security client's GPS limits, posted to the server, and returned to the job
 * list, which opens the matching follow-up screen.
 */
public class JobDetailActivity extends MBBaseActivity implements OnServiceType, OnNoticeDialogListener,
        OnSaveData, OnNetworkFailure, OnNetworkRetry {

    private final Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Logon token sent with every request made here, both the list loads and the serve post;
     * onLogonSuccess replaces it.
     */
    private String mToken = null;
    private MBWorkOrder mWorkOrder = null;
    private RequestQueue mRequestQueue;
    private ListView mLvPeople;

    /**
     * The same list instance is wrapped by the adapter and handed to its load listener. loadLists
     * treats an empty list as not loaded yet, and getPersonToServe indexes it by the checked row.
     */
    private final List<MBPersonToServe> mPeople = new ArrayList<>();
    private MBJobDetailAdapter mPeopleAdapter;
    private final List<MBServiceType> mServiceTypes = new ArrayList<>();
    private MBServiceTypeAdapter mServiceTypeAdapter;
    private final List<MBLookupOption> mGpsReasons = new ArrayList<>();
    private MBLookupOptionAdapter mGpsReasonAdapter;

    /**
     * Taken from onLoad's nonServeType. Until that callback arrives it is null, and a Non-served
     * post then carries no ServiceTypeId.
     */
    private MBServiceType mNonServeType = null;
    /**
     * Service type of the action being posted: the dialog's choice for Served, null for Attempt,
     * mNonServeType for Non-served. It is sent as ServiceTypeId only when non-null, and it is
     * returned in the result.
     */
    private MBServiceType mServiceType = null;
    /**
     * Stamped in postAction and returned as the DOS extra, so it is the time the post was built,
     * not when the server answered.
     */
    private Date mServiceDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);

        // The launching intent must carry work_order as JSON in mGson's format, because the
        // defendant and address lines below read it straight away.
        mToken = getIntent().getStringExtra("token");
        mWorkOrder = mGson.fromJson(getIntent().getStringExtra("work_order"), MBWorkOrder.class);
        mRequestQueue = Volley.newRequestQueue(this);

        ((TextView) findViewById(R.id.txtDefendant)).setText(mWorkOrder.toDefendantString());
        ((TextView) findViewById(R.id.txtAddress)).setText(mWorkOrder.toAddressString());

        mLvPeople = (ListView) findViewById(R.id.lvPersonToServe);
        // Single choice lets getCheckedItemPosition name exactly one person to serve.
        mLvPeople.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mPeopleAdapter = new MBJobDetailAdapter(this, android.R.layout.simple_list_item_single_choice, mPeople);
        mLvPeople.setAdapter(mPeopleAdapter);
        // These two adapters are only shown when their dialogs open: service types for Served, GPS
        // reasons after a failed check.
        mServiceTypeAdapter = new MBServiceTypeAdapter(this, R.layout.row_service_type, mServiceTypes);
        mGpsReasonAdapter = new MBLookupOptionAdapter(this, android.R.layout.simple_list_item_1, mGpsReasons);

        ((Button) findViewById(R.id.btnServed)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Served asks for a service type first; the choice comes back in
                // onDialogPositiveClick, which then runs the GPS check.
                if (getPersonToServe() != null) {
                    MBServiceTypeDialog dialog = new MBServiceTypeDialog();
                    dialog.setParameters(mServiceTypeAdapter);
                    dialog.show(getSupportFragmentManager(), "servicetype");
                }
            }
        });
        ((Button) findViewById(R.id.btnAttempt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPersonToServe() != null) {
                    // Clears any type left over from an earlier Served choice, so the Attempt post
                    // carries no ServiceTypeId.
                    mServiceType = null;
                    checkGps("ATTEMPT");
                }
            }
        });
        ((Button) findViewById(R.id.btnNonServed)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPersonToServe() != null) {
                    mServiceType = mNonServeType;
                    checkGps("NONSERVE");
                }
            }
        });

        loadLists();
    }

    /**
     * Requests each list that is still empty: the people to serve, the service types and the GPS
     * reasons.
     */
    private void loadLists() {
        String base = ProcessOrganizerApplication.getBaseURL() + "/mobile/";
        // Each request is skipped once its list has items, so a retry or a re-logon fetches only
        // what is still missing. The error listener's tag names which load failed.
        if (mPeople.isEmpty()) {
            mRequestQueue.add(new MBJsonArrayRequest(mToken, base + "PersonsToServe/" + mWorkOrder.getWorkorderid(),
                    new MBJobDetailListener(this, mPeopleAdapter, mPeople), new MBJobListResponseErrorListener(this, "PEOPLE")));
        }
        if (mServiceTypes.isEmpty()) {
            mRequestQueue.add(new MBJsonArrayRequest(mToken, base + "ServiceTypes",
                    new MBServiceTypeListener(this, mServiceTypeAdapter, mServiceTypes), new MBJobListResponseErrorListener(this, "SERVICETYPES")));
        }
        if (mGpsReasons.isEmpty()) {
            mRequestQueue.add(new MBJsonArrayRequest(mToken, base + "ListLookupOptions/GPSREASON",
                    new MBLookupOptionListener(this, mGpsReasonAdapter, mGpsReasons, "GPSREASON", false), new MBJobListResponseErrorListener(this, "LOOKUP")));
        }
    }

    private MBPersonToServe getPersonToServe() {
        int position = mLvPeople.getCheckedItemPosition();
        // INVALID_POSITION means no row is checked. The toast is the only feedback, and every
        // caller stops on the null.
        if (position == ListView.INVALID_POSITION) {
            Toast.makeText(this, "Please select a person to serve", Toast.LENGTH_SHORT).show();
            return null;
        }
        return mPeople.get(position);
    }

    /**
     * GPS_OK when the last accepted fix lies within the security client's GpsLimit of the job and
     * is at least as accurate as its GpsAccuracy (metres; a missing limit does not count). With
     * GPS_BAD, or no fix, the user gives a reason first.
     */
    private void checkGps(String action) {
        // Uses the last fix kept by JobListActivity; with no fix yet the status stays GPS_BAD.
        Location location = JobListActivity.previousLocation;
        MBSecurityClient client = ProcessOrganizerApplication.getSecurityClient();
        GPS_STATUS status = GPS_STATUS.GPS_BAD;
        if (location != null) {
            // The work order needs the current location before getDistanceFrom can measure, and a
            // null distance also counts as bad.
            mWorkOrder.setCurrentlocation(location);
            float[] distance = mWorkOrder.getDistanceFrom();
            // With GpsLimit 100 and GpsAccuracy 50, a fix 80 m away with accuracy 30 is GPS_OK.
            // The same fix with accuracy 60 fails the second test and opens the reason dialog. A
            // null client skips both tests.
            if (distance != null
                    && (client == null || client.getGpsLimit() == null || distance[0] <= client.getGpsLimit())
                    && (client == null || client.getGpsAccuracy() == null || location.getAccuracy() <= client.getGpsAccuracy())) {
                status = GPS_STATUS.GPS_OK;
            }
        }
        if (status == GPS_STATUS.GPS_OK) {
            postAction(action, status, null);
        } else {
            MBGPSReasonDialog dialog = new MBGPSReasonDialog();
            // The dialog carries the action so that its positive click can post that action with
            // the chosen reason.
            dialog.setParameters(mGpsReasonAdapter, action);
            dialog.show(getSupportFragmentManager(), "gpsreason");
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // For Served, the picked type is stored and then the same GPS check runs as for the other
        // buttons.
        if (dialog instanceof MBServiceTypeDialog) {
            mServiceType = ((MBServiceTypeDialog) dialog).getServiceType();
            checkGps("SERVED");
        } else if (dialog instanceof MBGPSReasonDialog) {
            // A reason given after a failed check always posts as GPS_BAD.
            MBGPSReasonDialog reasonDialog = (MBGPSReasonDialog) dialog;
            postAction(reasonDialog.getAction(), GPS_STATUS.GPS_BAD, reasonDialog.getSelectedItem());
        }
    }

    /**
     * Cancelling either dialog posts nothing, and the user can press a button again.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Posts the action with its date of service, the location, the GPS status and the reason.
     */
    private void postAction(String action, GPS_STATUS status, MBLookupOption reason) {
        mServiceDate = new Date();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Action", action);
        params.put("WorkOrderId", mWorkOrder.getWorkorderid());
        // Reads the checked row again, so the selection must still be set when a dialog returns.
        params.put("PersonToServeId", getPersonToServe().getPersonToServeId());
        if (mServiceType != null) {
            params.put("ServiceTypeId", mServiceType.getServiceId());
        }
        // hh with a gives a 12-hour clock, so 14:05 is written as 02:05:00 PM. Locale.US fixes the
        // AM/PM text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        params.put("ServiceDateTime", dateFormat.format(mServiceDate));
        // The time zone is switched only after the local value is formatted, so the same instant
        // is sent once in device time and once in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("ServiceDateTimeUTC", dateFormat.format(mServiceDate));
        // Coordinates are added only when a fix exists, so a GPS_BAD post made without a fix sends
        // none.
        Location location = JobListActivity.previousLocation;
        if (location != null) {
            params.put("Latitude", location.getLatitude());
            params.put("Longitude", location.getLongitude());
            params.put("Accuracy", location.getAccuracy());
        }
        // The enum name is sent as text, for example GPS_OK.
        params.put("GpsStatus", status.name());
        if (reason != null) {
            params.put("GpsReasonId", reason.getId());
        }
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/ServeAction";
        // MBSaveServeListener is given this activity and the action, and the action is also the
        // error listener's caller tag.
        mRequestQueue.add(new MBJsonObjectRequest(mToken, Request.Method.POST, url, new JSONObject(params),
                new MBSaveServeListener(this, action), new MBJobListResponseErrorListener(this, action)));
    }

    @Override
    public void onSaveSuccessful(String action, MBSaveResult results) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("token", mToken);
        resultIntent.putExtra("action", action);
        // The original work_order string is passed back unchanged rather than serialised again.
        resultIntent.putExtra("work_order", getIntent().getStringExtra("work_order"));
        // The person is read from the checked row once more.
        resultIntent.putExtra("person_to_serve", mGson.toJson(getPersonToServe()));
        resultIntent.putExtra("service_type", mGson.toJson(mServiceType));
        resultIntent.putExtra("DOS", mGson.toJson(mServiceDate));
        resultIntent.putExtra("results", mGson.toJson(results));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onSaveFailure(String action, MBSaveResult results) {
        // Nothing is reset, so pressing a button again repeats the whole check and post.
        Toast.makeText(this, "Save Failed.  Try Again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNetworkFailure(String callerName, int httpResponseCode) {
        // NotAuthorized reopens the login dialog for the security client already chosen,
        // UpgradeRequired ends the screen with exitout, and any other code offers a retry.
        switch (httpResponseCode) {
            case POHttpStatusCode.NotAuthorized:
                showLoginDialog(ProcessOrganizerApplication.getSecurityClient().getSecurityClientId());
                break;
            case POHttpStatusCode.UpgradeRequired:
                UpgradeDialog.showUpgradeRequired(this, mToken);
                break;
            default:
                NetworkDialog.showNetworkError(this, mToken, callerName);
                break;
        }
    }

    @Override
    public void onNetworkRetry(String callerName) {
        // callerName is ignored: every list that is still empty is requested again, and lists
        // already loaded are not.
        loadLists();
    }

    @Override
    public void onLogonSuccess(String token) {
        super.onLogonSuccess(token);
        // Later requests carry the new token, and the lists that are still empty are fetched
        // again.
        mToken = token;
        loadLists();
    }

    @Override
    public void onLoad(List<MBServiceType> lstTypes, MBServiceType nonServeType, MBServiceType abodeType) {
        // Only the non-serve type is kept from this callback; lstTypes and abodeType are not used
        // here.
        mNonServeType = nonServeType;
    }
}
