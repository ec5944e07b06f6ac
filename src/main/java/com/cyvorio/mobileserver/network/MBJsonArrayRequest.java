/*
 * Volley JsonArrayRequest in which every request carries the token given at construction.
 */
package com.cyvorio.mobileserver.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * GET of a JSON array that sends the logon token in the PO-Token header.
 */
public class MBJsonArrayRequest extends JsonArrayRequest {

    private final String mToken;

    public MBJsonArrayRequest(String token, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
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
