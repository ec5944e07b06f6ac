package com.cyvorio.mobileserver.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * StringRequest that keeps the HTTP status of its response in statusCode. Callers override
 * getParams to send a form post.
 */
public class MBStringRequest extends StringRequest {

    public int statusCode;

    public MBStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        statusCode = response.statusCode;
        return super.parseNetworkResponse(response);
    }
}
