/*
 * Shows a single location status line. onCreateView inflates the layout and keeps its TextView,
 * and the three setters change that view's text, background or width, so they work only after the
 * view has been created.
 */
package com.cyvorio.mobileserver.JobList;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvorio.mobileserver.R;

/*
* Location Fragment Class
* */
public class MBLocationFragment extends Fragment {

    private TextView mStatus;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View theView = inflater.inflate(R.layout.fragment_location, container, false);

        mStatus = (TextView)theView.findViewById(R.id.txtLocationStatus);
        return theView;
    }

    public void SetStatusText(String statusMessage){
        mStatus.setText(statusMessage);
    }

    public void SetBackgroundColor(int color){
        // The value goes to setBackgroundResource, so it must be a resource id such as a color or
        // drawable, not an ARGB color value.
        mStatus.setBackgroundResource(color);
    }

    public void SetStatusTextFullWidth(){
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mStatus.setLayoutParams(params);
    }
}
