/*
 * Volley success callback that fills a shared MBLookupOptionText list from a JSON array, refreshes
 * an adapter if one was given, and reports the list with its category to the context through
 * OnLookupOptionsTextChanged. The second constructor serves callers that have no adapter.
 */
package com.cyvorio.mobileserver.listeners;

import android.content.Context;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBLookupOptionText;

import java.util.List;

import org.json.JSONArray;

public class MBLookupOptionTextListener implements Response.Listener<JSONArray> {

    private Context context;
    private final List<MBLookupOptionText> items;
    private final BaseAdapter adapter;
    private OnLookupOptionsTextChanged mListener = null;
    /**
     * Stays false when the three-argument constructor is used, so lookups without an adapter
     * request no blank entry.
     */
    private Boolean mAddBlankEntry = false;

    private String mCategory = null;

    public MBLookupOptionTextListener(Context context, BaseAdapter adapter, List<MBLookupOptionText> items, String category, Boolean addBlankEntry)
    {
        this.context = context;
        this.items = items;
        this.adapter = adapter;
        mCategory = category;
        // The context must implement OnLookupOptionsTextChanged, or this cast throws
        // ClassCastException during construction.
        mListener = (OnLookupOptionsTextChanged)context;
        mAddBlankEntry = addBlankEntry;
    }

    public MBLookupOptionTextListener(Context context, List<MBLookupOptionText> items, String category)
    {
        this.context = context;
        this.items = items;
        mCategory = category;
        mListener = (OnLookupOptionsTextChanged)context;
        this.adapter = null;
    }

    @Override
    public void onResponse(JSONArray response) {
        MBJSONUtilities.fillOptionListText(response, items, mAddBlankEntry);
        // The adapter is null when the three-argument constructor was used.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (mListener != null) {
            mListener.onLookupOptionsTextChanged(items, mCategory);
        }
    }
}
