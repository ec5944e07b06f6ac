/*
 * Callback that MBLookupOptionListener invokes on its context with the refreshed MBLookupOption
 * list and its category.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBLookupOption;

import java.util.List;

public interface OnLookupOptionsChanged {

    void onLookupOptionsChanged(List<MBLookupOption> items, String category);

}
