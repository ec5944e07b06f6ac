/*
 * Volley success callback that parses a save response into an MBSaveResult and reports success or
 * failure to the context, if the context implements OnSaveData, along with the caller string given
 * at construction.
 */
package com.cyvorio.mobileserver.listeners;

import android.content.Context;

import com.android.volley.Response;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBSaveResult;

import org.json.JSONObject;

public class MBSaveServeListener implements Response.Listener<JSONObject> {

    private final Context mContext;
    private final String mCaller;

    public MBSaveServeListener(Context context, String caller)
    {
        mContext = context;
        mCaller = caller;
    }

    @Override
    public void onResponse(JSONObject response) {

        MBSaveResult saveResults = MBJSONUtilities.fillSaveResult(response);
        // Either flag set to true counts as success. A null parse result, or both flags false,
        // goes to onSaveFailure, which then may receive null.
        if(saveResults != null && (saveResults.getUpdateSuccessful() || saveResults.getSaveSuccessful())) {
            // then success
            if (mContext instanceof OnSaveData) {
                OnSaveData listener = (OnSaveData) mContext;
                listener.onSaveSuccessful(mCaller, saveResults);
            }

        } else { // Failure
            if (mContext instanceof OnSaveData) {
                OnSaveData listener = (OnSaveData) mContext;
                listener.onSaveFailure(mCaller, saveResults);

            }
        }

    }


}
