/*
 * Callback that delivers an MBLookupOptions object along with an integer source id and a category
 * string.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBLookupOptions;

public interface OnLookupOptionsChangedV2 {

    void onLookupOptionsChanged(MBLookupOptions mbLookupOptions, int sourceId, String category);
}
