/*
 * Adapts a list of image records for a list or grid view. Each row shows a bold title line with
 * the index, status and work order number, above the file name. insertResult puts new records at
 * the front of the backing list and refreshes the view; ImageListGridTask calls it once its server
 * checks finish. Row views are built from scratch on every getView call.
 */
package com.cyvorio.mobileserver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvorio.mobileserver.data.MBServiceImageRecord;

import java.util.ArrayList;
import java.util.Locale;

public class ImageListGridAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so insertResult changes the caller's list as well.
     */
    private ArrayList<MBServiceImageRecord> arrayList;
    private ArrayList<Boolean> selectedList;


    public ImageListGridAdapter(ArrayList<MBServiceImageRecord> arrayList, ArrayList<Boolean> selectedList) {
        this.arrayList = arrayList;
        this.selectedList = selectedList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id rather than its position.
        MBServiceImageRecord rec = arrayList.get(position);
        return rec.get_id();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

       // The recycled view argument is ignored, and a new layout is built every time.
       return this.getView(viewGroup.getContext(), position);

    }

    public void insertResult(ArrayList<MBServiceImageRecord> moreData) {
        // New records go in at index 0 in their given order, pushing existing records down.
        arrayList.addAll(0, moreData);
        this.notifyDataSetChanged();
    }

    private RelativeLayout getView(Context context, int position) {
        MBServiceImageRecord rec = arrayList.get(position);
        // Keeps only the text after the last '/': "a/b/c.jpg" gives "c.jpg". A path without '/' is
        // kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        String filename = rec.getPath().substring(rec.getPath().lastIndexOf('/')+1);
        // Position 3, status ONLINE and work order 1234 give "#3 - ONLINE - WO:1234". The number
        // is the current position, so a row's number changes after insertResult.
        String data = String.format(Locale.US, "#%d - %s - WO:%d", position, rec.getStatus(), rec.getWorkOrderNumber());
        String subdata = String.format( "%s", filename);


        // 1. RELATIVE LAYOUT (Main Layout)
        RelativeLayout relativeLayout = new RelativeLayout(context);

        // RelativeLayout Layout Parameters
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(params);

        // 2. LINEAR LAYOUT
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Title Text Layout
        TextView textView = new TextView(context);
        textView.setText(data);
        textView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setPadding(10,10,10,10);
        textView.setLayoutParams(llparams);
        ll.addView(textView);

        // Description Text Layout
        TextView subTextView = new TextView(context);
        subTextView.setText(subdata);

        subTextView.setTextSize(12f);

        LinearLayout.LayoutParams llsubparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Margin values are in pixels, applied through the layout params rather than as padding
        // like the title.
        llsubparams.setMargins(10,10,10,10);
        subTextView.setLayoutParams(llsubparams);

        ll.addView(subTextView);
        relativeLayout.addView(ll);

        return relativeLayout;
    }
}
