package com.cyvorio.mobileserver.listeners;

/**
 * Callback for a failed network request.
 */
public interface OnNetworkFailure {

    /**
     * nStatusCode is the HTTP status, or -1 when no response arrived.
     */
    void onNetworkFailure(String strCaller, int nStatusCode);

}
