package com.cyvorio.mobileserver.ServiceType;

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
import com.cyvorio.mobileserver.data.MBServiceType;
import com.cyvorio.mobileserver.listeners.OnNoticeDialogListener;

/**
 * This DialogFragment allows the user to select the Service Type
 */

public class MBServiceTypeDialog extends DialogFragment {

    /**
     * To call back to the parent
     */
    private OnNoticeDialogListener mListener;

    /**
     * pointer to select button
     */
    private Button mSelect = null;

    /**
     * To hold the list
     */

    private MBServiceTypeAdapter myAdapter = null;

    /**
     * Builds the dialog view
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_list_view, container, false);

        // Set the Dialog Title
        getDialog().setTitle("Select a Service Type");

        ListView mListView = (ListView)view.findViewById(R.id.lvListServiceTypes);
        mListView.setSelector(R.drawable.bg_key);
        mSelect= (Button)view.findViewById(R.id.dlg_btn_select);
        // Select starts disabled and the first row tap enables it; nothing disables it again.
        mSelect.setEnabled(false);

        Button mCancel = (Button)view.findViewById(R.id.dlg_btn_cancel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send the negative button event back to the host activity
                mListener.onDialogNegativeClick(MBServiceTypeDialog.this);
                dismiss();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Send the positive button event back to the host activity
                // This force the user to make a selection
                if (myAdapter.getSelectedPosition() != null) {
                    // The listener runs before dismiss, so it can still read getServiceType while
                    // the dialog is open.
                    mListener.onDialogPositiveClick(MBServiceTypeDialog.this);
                    dismiss();
                }
                else {
                    // The dialog stays open when the adapter reports no selection.
                    Toast.makeText(getActivity(), "Please make a selection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // handles a click event on a list view item
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The selection is held by the adapter, not the ListView. Setting it also redraws
                // the rows so the highlight moves.
                myAdapter.setSelectedPosition(position);

                if (!mSelect.isEnabled()) {
                    mSelect.setEnabled(true);
                }
            }
        });

        // setParameters must be called before the view is built; without an adapter the list shows
        // nothing.
        if (myAdapter != null) {
            mListView.setAdapter(myAdapter);
        }

        return view;

    }


    /**
     * method is used to attach an object to this DialogFragment
     *
     * @param activity callback object
     */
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

    /**
     * method is used to set the class parameters needed
     *
     * @param mSTAdapter Adapter
     */
    public void setParameters(MBServiceTypeAdapter mSTAdapter) {
        // The adapter reference is shared, so the selection lives in the caller's adapter and
        // outlives this dialog.
        this.myAdapter = mSTAdapter;
    }

    /**
     * method is used to obtain the selected Service Type
     *
     * @return Service Type
     */
    public MBServiceType getServiceType()
    {
        // Returns null when nothing is selected; setParameters must have been called first.
        return this.myAdapter.getSelectedPosition();
    }

}
