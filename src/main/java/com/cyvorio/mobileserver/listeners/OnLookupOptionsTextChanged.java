/*
 * Callback that MBLookupOptionTextListener requires of its context, which receives the filled
 * MBLookupOptionText list and its category.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBLookupOptionText;

import java.util.List;

public interface OnLookupOptionsTextChanged {

    void onLookupOptionsTextChanged(List<MBLookupOptionText> options, String category);

}
