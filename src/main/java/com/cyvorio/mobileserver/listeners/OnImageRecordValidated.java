/*
 * Callback that hands a validated MBServiceImageRecord to its receiver.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBServiceImageRecord;

public interface OnImageRecordValidated {

    void OnImageValidated(MBServiceImageRecord serviceImageRecord);
}
