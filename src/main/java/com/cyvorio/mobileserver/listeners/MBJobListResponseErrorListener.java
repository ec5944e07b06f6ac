/*
 * Volley error callback that passes a failed request to the context, if the context implements
 * OnNetworkFailure, along with the caller string given at construction and the HTTP status code.
 */
package com.cyvorio.mobileserver.listeners;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MBJobListResponseErrorListener implements Response.ErrorListener {

    private final Context mContext;
    private final String mCaller;

    public MBJobListResponseErrorListener(Context context, String caller)
    {
        mContext = context;
        mCaller = caller;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when the error carries no network response and so has no HTTP status; a 404
        // reply would pass 404 instead.
        int nStatusCode = -1;
        if(error.networkResponse != null)
        {
            nStatusCode = error.networkResponse.statusCode;
        }
        if (mContext instanceof OnNetworkFailure) {
            OnNetworkFailure listener = (OnNetworkFailure) mContext;
            listener.onNetworkFailure(mCaller, nStatusCode);
        }
    }
}
