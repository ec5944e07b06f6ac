/*
 * Callback that delivers a list of MBServiceType together with a selected value and an error
 * value.
 */
package com.cyvorio.mobileserver.listeners;

import com.cyvorio.mobileserver.data.MBServiceType;

import java.util.List;

public interface OnServiceType {

    void onLoad( List<MBServiceType> lstTypes, MBServiceType selectedValue, MBServiceType errorValue);

}
