/*
 * Volley JsonObjectRequest for any method, with an optional JSON body, that is tagged with the
 * token passed in.
 */
package com.cyvorio.mobileserver.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest that sends the logon token in the PO-Token header.
 */
public class MBJsonObjectRequest extends JsonObjectRequest {

    private final String mToken;

    public MBJsonObjectRequest(String token, int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mToken = token;
    }

    /**
     * Returns only this header, built afresh on each call.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("PO-Token", mToken);
        return headers;
    }
}
