/*
 * Callback that MBSaveServeListener uses to report a save outcome with the caller string and the
 * parsed MBSaveResult; on failure the result may be null.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBSaveResult;

public interface OnSaveData {

    void onSaveSuccessful(String strRequestor, MBSaveResult results);
    void onSaveFailure(String strRequestor, MBSaveResult results);

}
