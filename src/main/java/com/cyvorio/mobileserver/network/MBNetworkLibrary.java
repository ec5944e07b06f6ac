/*
 * Uses one Volley queue per instance to log on and to fetch work orders. getLogin posts a form; on
 * a 200 it hands the returned token to OnLogon and then calls getSecurityClient with that token.
 * Other answers are parsed as the list of clients to pick from. getJobList uses the token given at
 * construction. JSON replies are mapped with a Gson that reads only @Expose fields and expects
 * upper camel case names.
 */
package com.cyvorio.mobileserver.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyvorio.mobileserver.POHttpStatusCode;
import com.cyvorio.mobileserver.ProcessOrganizerApplication;
import com.cyvorio.mobileserver.R;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBSecurityClient;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.listeners.MBJobListResponseErrorListener;
import com.cyvorio.mobileserver.listeners.OnJobListChangedV2;
import com.cyvorio.mobileserver.listeners.OnLogon;
import com.cyvorio.mobileserver.listeners.OnSecurityClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volley client of the logon and the job list. Results go to the context through OnLogon,
 * OnSecurityClient and OnJobListChangedV2, failures of the job list through
 * MBJobListResponseErrorListener.
 */
public class MBNetworkLibrary {

    private final Context mContext;
    private final String mToken;
    private final RequestQueue mRequestQueue;
    /**
     * Kept so that the response listener can read the status the request recorded, since Volley
     * passes the listener only the body.
     */
    private MBStringRequest mLogonRequest = null;

    public MBNetworkLibrary(Context context, String token) {
        mContext = context;
        mToken = token;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Posts the logon form. 200 answers the token, 202 the security clients to choose from when
     * securityClientId (0 for none) does not name one.
     */
    public void getLogin(final String userName, final String password, final int securityClientId) {
        // The context must implement OnLogon, or this cast fails at once.
        final OnLogon listener = (OnLogon) mContext;
        final String sAppClient = mContext.getResources().getString(R.string.APP_CLIENT);
        final String sAppVersion = mContext.getResources().getString(R.string.APP_VERSION);
        String url = ProcessOrganizerApplication.getBaseURL() + "/users/logon";

        mLogonRequest = new MBStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only 200 counts as success. Any other status that reaches this listener is
                // parsed as the client list, and text that is not such a JSON array ends in
                // onLogonFailure with that status.
                if (mLogonRequest.statusCode == POHttpStatusCode.Ok) {
                    listener.onLogonSuccess(response);
                    // The security client is loaded with the token just received, not the one this
                    // instance was built with.
                    getSecurityClient(response);
                } else {
                    try {
                        listener.onLogonMultipleClientsAvailable(MBJSONUtilities.fillSecurityProfileList(new JSONArray(response)));
                    } catch (Exception e) {
                        listener.onLogonFailure(mLogonRequest.statusCode, e.getMessage());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // -1 when there was no HTTP response at all, as with a timeout or no connection.
                int nStatusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                listener.onLogonFailure(nStatusCode, error.toString());
            }
        }) {
            // Sent as a form body; a securityClientId of 0 is sent as "0".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", userName);
                params.put("password", password);
                params.put("appversion", sAppVersion);
                params.put("appclient", sAppClient);
                params.put("securityclientid", Integer.toString(securityClientId));
                return params;
            }
        };
        mRequestQueue.add(mLogonRequest);
    }

    /**
     * Loads the details (GpsLimit, GpsAccuracy) of the security client the token belongs to.
     */
    private void getSecurityClient(String token) {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/SecurityClient";
        mRequestQueue.add(new MBJsonObjectRequest(token, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A context that does not implement OnSecurityClient simply skips the result.
                if (mContext instanceof OnSecurityClient) {
                    ((OnSecurityClient) mContext).onSecurityClientLoad(gson().fromJson(response.toString(), MBSecurityClient.class));
                }
            }
        }, new MBJobListResponseErrorListener(mContext, "SECURITYCLIENT")));
    }

    /**
     * Loads the work orders of the logged-in security client.
     */
    public void getJobList() {
        String url = ProcessOrganizerApplication.getBaseURL() + "/mobile/WorkOrders";
        mRequestQueue.add(new MBJsonArrayRequest(mToken, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The array is parsed again from its text into work orders, using the naming rules
                // of gson().
                List<MBWorkOrder> items = gson().fromJson(response.toString(), new TypeToken<List<MBWorkOrder>>() {}.getType());
                if (mContext instanceof OnJobListChangedV2) {
                    ((OnJobListChangedV2) mContext).onJobListChanged(items);
                }
            }
        }, new MBJobListResponseErrorListener(mContext, "JOBLIST")));
    }

    /**
     * Builds a new Gson on each call. UPPER_CAMEL_CASE maps a field such as gpsLimit to the JSON
     * key GpsLimit, and dates are read without milliseconds, unlike the pattern JobDetailActivity
     * uses.
     */
    private static Gson gson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }
}
