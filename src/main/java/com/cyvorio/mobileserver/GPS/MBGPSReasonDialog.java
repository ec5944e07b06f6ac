package com.cyvorio.mobileserver.GPS;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvorio.mobileserver.R;
import com.cyvorio.mobileserver.adapters.MBLookupOptionAdapter;
import com.cyvorio.mobileserver.data.MBLookupOption;
import com.cyvorio.mobileserver.listeners.OnNoticeDialogListener;

/**
 * Lists GPS reasons from an adapter passed in through setParameters. The host activity must
 * implement OnNoticeDialogListener and reads the result through getSelectedItem and getAction.
 */
public class MBGPSReasonDialog extends DialogFragment {


    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    // Each method passes the DialogFragment in case the host needs to query it.
    private OnNoticeDialogListener mListener;
    private Button mSelect = null;
    private MBLookupOptionAdapter myAdapter = null;
    /**
     * Passed in by the caller and returned unchanged by getAction; this dialog never interprets
     * it.
     */
    private String mAction = null;


    public String getAction() {
        return mAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gps_reason, container,
                false);



        getDialog().setTitle("Select a GPS Reason");

        final ListView mListView = (ListView) view.findViewById(R.id.lvListGPSReasons);
        mListView.setSelector(R.drawable.bg_key);

        mSelect = (Button) view.findViewById(R.id.dlg_btn_select);
        // Starts disabled; the first row click enables it.
        mSelect.setEnabled(false);
        Button mCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);


        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send the negative button event back to the host activity
                mListener.onDialogNegativeClick(MBGPSReasonDialog.this);
                MBGPSReasonDialog.this.dismiss();

            }
        });


        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no selection in the adapter, the dialog stays open and shows a toast
                // instead of reporting a positive click.
                if (myAdapter.getSelectedItem() != null) {
                    // Send the positive button event back to the host activity
                    mListener.onDialogPositiveClick(MBGPSReasonDialog.this);
                    MBGPSReasonDialog.this.dismiss();
                }else{
                    Toast.makeText(getActivity(), "Please make a selection", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                myAdapter.setSelectedPosition(position);
                if (mSelect.isEnabled() == false) {
                    mSelect.setEnabled(true);
                }
            }
        });

        // setParameters must run before the view is created; otherwise the list shows nothing.
        if (myAdapter != null) {
            mListView.setAdapter(myAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (OnNoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }


    public void setParameters(MBLookupOptionAdapter adapter, String action){
        this.myAdapter = adapter;
        mAction = action;
    }

    /**
     * setParameters must have been called first. Returns null when nothing is selected, the same
     * case checked before a positive click.
     */
    public MBLookupOption getSelectedItem(){
        return myAdapter.getSelectedItem();
    }


}
