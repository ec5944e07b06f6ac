/*
 * Callback that delivers one loaded MBSecurityClient to its receiver.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBSecurityClient;

public interface OnSecurityClient {

    void onSecurityClientLoad( MBSecurityClient securityClient);

}
