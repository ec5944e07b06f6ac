package com.cyvorio.mobileserver.listeners;

/**
 * Callback for retrying a network request.
 */
public interface OnNetworkRetry {

    /**
     * strCaller identifies which request should be sent again.
     */
    void onNetworkRetry(String strCaller);

}
