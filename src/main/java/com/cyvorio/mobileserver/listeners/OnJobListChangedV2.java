/*
 * Callback that delivers the list of MBWorkOrder items after the job list changes.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBWorkOrder;

import java.util.List;

public interface OnJobListChangedV2 {

    void onJobListChanged(List<MBWorkOrder> items);
}
