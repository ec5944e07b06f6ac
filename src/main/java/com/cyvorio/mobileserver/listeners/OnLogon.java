/*
 * Callback for a logon attempt, with separate outcomes for a token, for an error code with a
 * message, or for a list of MBSecurityClient choices.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBSecurityClient;

import java.util.List;

public interface OnLogon {

    void onLogonSuccess(String strToken);
    void onLogonFailure(int nErrorCode, String strErrorMessage);
    void onLogonMultipleClientsAvailable(List<MBSecurityClient> items);

}
