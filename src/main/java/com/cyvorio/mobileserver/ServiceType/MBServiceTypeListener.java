package com.cyvorio.mobileserver.ServiceType;

import android.content.Context;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.cyvorio.mobileserver.adapters.MBJSONUtilities;
import com.cyvorio.mobileserver.data.MBServiceType;
import com.cyvorio.mobileserver.listeners.OnServiceType;

import java.util.List;

import org.json.JSONArray;

/**
 * This object handles the response from the volley library
 * when retrieving service type data
 *
 */
public class MBServiceTypeListener implements Response.Listener<JSONArray> {

    /**
     * This is the same list the adapter shows, and it is filled in place.
     */
    private final List<MBServiceType> items;
    private final BaseAdapter adapter;
    private Context context;

    /**
     * Class initialization
     *
     * @param context Context
     * @param adapter Adapter
     * @param items   List of Service Types
     */
    public MBServiceTypeListener(Context context, BaseAdapter adapter,
                               List<MBServiceType> items) {
        this.context = context;
        this.items = items;
        this.adapter = adapter;
    }


    /**
     * Handles VOLLEY response
     *
     * @param response JSON array of data
     */
    @Override
    public void onResponse(JSONArray response) {

            // These receive the NonServe and Abode entries. If the response has neither, they keep
            // their default field values.
            MBServiceType itemNonServe = new MBServiceType();
            MBServiceType itemAbode = new MBServiceType();
            // Entries are appended and the list is not cleared first, so handling a second
            // response adds its rows after the first.
            MBJSONUtilities.fillServiceTypeList(response,  items, itemNonServe, itemAbode);


            // Notified after filling so the adapter picks up the new rows.
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            // Only a context that implements OnServiceType is told of the load; any other context
            // is skipped.
            if (this.context instanceof OnServiceType) {
                    ((OnServiceType) this.context).onLoad(this.items, itemNonServe, itemAbode);
            }

        }
    }
