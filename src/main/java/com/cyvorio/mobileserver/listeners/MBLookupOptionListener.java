/*
 * Volley success callback that fills a shared MBLookupOption list from a JSON array, refreshes the
 * adapter bound to that list, then notifies the context if it implements OnLookupOptionsChanged.
 * The category string is passed through unchanged, so one host can tell apart the responses for
 * several lookup lists.
 */
package com.cyvorio.mobileserver.listeners;

import android.content.Context;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBLookupOption;

import java.util.List;

import org.json.JSONArray;

public class MBLookupOptionListener implements Response.Listener<JSONArray> {

    private final List<MBLookupOption> items;
    private final Context context;
    private final BaseAdapter adapter;

    /**
     * Passed to MBJSONUtilities.fillOptionList on each response; the constructor always overwrites
     * this default.
     */
    private Boolean mAddBlankEntry = false;

    private String mCategory = null;


    public MBLookupOptionListener(Context context, BaseAdapter adapter, List<MBLookupOption> items, String category, Boolean addBlankEntry)
    {
        this.context = context;
        this.items = items;
        this.adapter = adapter;
        mCategory = category;
        mAddBlankEntry = addBlankEntry;
    }

    @Override
    public void onResponse(JSONArray response) {
        MBJSONUtilities.fillOptionList(response, items, mAddBlankEntry);
        adapter.notifyDataSetChanged();

        // The adapter is refreshed before this callback, so the host gets a list that is already
        // displayed; a context without the interface gets no callback.
        if (context instanceof OnLookupOptionsChanged) {
            ((OnLookupOptionsChanged) context).onLookupOptionsChanged(items, mCategory);
        }
    }
}
