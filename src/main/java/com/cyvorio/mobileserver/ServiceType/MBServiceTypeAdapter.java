/*
 * Lists service types in a ListView and tracks one selected row, which getView highlights in cyan.
 * setSelectedPosition stores the index and asks the list to redraw. getSelectedPosition turns the
 * index back into the item, or returns null when nothing is selected.
 */
package com.cyvorio.mobileserver.ServiceType;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvorio.mobileserver.R;
import com.cyvorio.mobileserver.data.MBServiceType;

import java.util.List;

public class MBServiceTypeAdapter extends ArrayAdapter<MBServiceType>{

    /**
     * -1 means no row is selected.
     */
    private int selectedPos = -1;
    private final Context context;

    public MBServiceTypeAdapter(Context context, int resource, List<MBServiceType> values) {
        super(context, resource, values);
        this.context = context;
    }

    public void setSelectedPosition(int pos){
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    /**
     * Returns the selected item rather than its index; null while selectedPos is negative.
     */
    public MBServiceType getSelectedPosition(){
        if (selectedPos < 0)
            return null;
        else
            return getItem(selectedPos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // No recycled view, inflate from XML
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_service_type, parent, false);
        }
        TextView label= (TextView)v.findViewById(R.id.txtServiceType);

        // Both branches set a color because a recycled row may still carry the highlight from
        // another position.
        if(selectedPos == position){
            // Set a background color for selected items
            label.setBackgroundColor(Color.CYAN);
        }
        else{
            // Set the default background color
            label.setBackgroundColor(Color.WHITE);
        }

        label.setText(getItem(position).toString());

        return v;
    }
}
