/*
 * Volley success callback that turns a JSON array response into MBPersonToServe entries in a list
 * supplied by the caller, then tells the adapter showing that list to refresh. The caller and this
 * listener share the list and the adapter, so the caller sees the filled list once onResponse has
 * run.
 */
package com.cyvorio.mobileserver.listeners;

import android.content.Context;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBPersonToServe;

import java.util.List;

import org.json.JSONArray;

public class MBJobDetailListener implements Response.Listener<JSONArray> {

    private final List<MBPersonToServe> items;
    private final BaseAdapter adapter;

    public MBJobDetailListener(Context context, BaseAdapter adapter, List<MBPersonToServe> items)
    {
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public void onResponse(JSONArray response) {
        MBJSONUtilities.fillPTSList(response, items);
        adapter.notifyDataSetChanged();
    }
}
