/*
 * Passes a spinner's chosen position to setSelectedPosition on its lookup option adapter, and
 * passes -1 when nothing is selected.
 */
package com.cyvorio.mobileserver.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.cyvorio.mobileserver.adapters.MBLookupOptionAdapter;
import com.cyvorio.mobileserver.adapters.MBLookupOptionTextAdapter;

/**
 * Keeps the selection of a spinner's lookup option adapter in step with the spinner's choice.
 */
public class MBStandardDemographicListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        setSelectedPosition(parent, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        setSelectedPosition(parent, -1);
    }

    /**
     * Works for either lookup option adapter type; a spinner with any other adapter is left alone.
     */
    private static void setSelectedPosition(AdapterView<?> parent, int position) {
        if (parent.getAdapter() instanceof MBLookupOptionAdapter) {
            ((MBLookupOptionAdapter) parent.getAdapter()).setSelectedPosition(position);
        } else if (parent.getAdapter() instanceof MBLookupOptionTextAdapter) {
            ((MBLookupOptionTextAdapter) parent.getAdapter()).setSelectedPosition(position);
        }
    }
}
