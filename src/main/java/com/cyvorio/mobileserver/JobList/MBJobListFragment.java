/*
 * Shows the work orders as a list, keeps them sorted nearest first, and drives the job workflow
 * from it. Once the host activity exists and a token is present, a network library built from that
 * token requests the job list. UpdateJobList refills the single mbWorkOrderItems list that the
 * adapter displays and re-sorts it. Location changes are pushed into every order and trigger a
 * re-sort. A tap opens the detail screen, whose result can reload the list, chain into a served,
 * attempt or non-served screen, or finish the host activity.
 */
package com.cyvorio.mobileserver.JobList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvorio.mobileserver.AttemptDetailsActivity;
import com.cyvorio.mobileserver.JobDetailActivity;
import com.cyvorio.mobileserver.MBBaseActivity;
import com.cyvorio.mobileserver.NonServedDetailsActivity;
import com.cyvorio.mobileserver.POHttpStatusCode;
import com.cyvorio.mobileserver.ProcessOrganizerApplication;
import com.cyvorio.mobileserver.ServedDetailsActivity;
import com.cyvorio.mobileserver.adapters.MBJobListAdapter;
import com.cyvorio.mobileserver.data.MBWorkOrder;
import com.cyvorio.mobileserver.dialogs.NetworkDialog;
import com.cyvorio.mobileserver.dialogs.UpgradeDialog;
import com.cyvorio.mobileserver.network.MBNetworkLibrary;
import com.cyvorio.mobileserver.services.MBServiceImageUpload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
* The class that contains the list fragment for MBJobListActivity
* */
public class MBJobListFragment extends ListFragment {
    private static final String TAG = MBServiceImageUpload.class.getSimpleName();

    // var. decelaretions
    private List<MBWorkOrder> mbWorkOrderItems;
    /**
     * Stays null until a token exists; it is rebuilt whenever the token changes, in
     * onActivityResult and onLogonSuccess, so later requests carry the current token.
     */
    private MBNetworkLibrary networkLibrary = null;
    private Context mContext = null;
    private MBJobListAdapter mWOAdapter = null;
    private AlertDialog alertDialog = null;

    @Override
    public void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Without a token, no network library is created and no list is requested here;
        // onLogonSuccess creates one later and loads the list.
        if (ProcessOrganizerApplication.getToken() != null) {
            networkLibrary = new MBNetworkLibrary(mContext, ProcessOrganizerApplication.getToken());
            PopulateJobList();
        }
        // The adapter wraps this exact list object, so updates must change it in place and call
        // notifyDataSetChanged rather than assign a new list.
        mbWorkOrderItems = new ArrayList<>();
        mWOAdapter = new MBJobListAdapter(mContext, mbWorkOrderItems);
        setListAdapter(mWOAdapter);
    }

    // method to load the job list
    public void PopulateJobList() {
        networkLibrary.getJobList();
    }


    // method to update the job list for the corrosponding action
    public void UpdateJobList(Boolean bRedoNumbering, List<MBWorkOrder> workOrders) {
        // onLocationChange passes the field itself; clearing it first would empty the source too,
        // so the copy runs only when a different list object arrives.
        if (workOrders != mbWorkOrderItems) {
            mbWorkOrderItems.clear();
            mbWorkOrderItems.addAll(workOrders);
        }

        if (mbWorkOrderItems != null) {
            // Sort by distance, nearest first; orders without a distance go last
            Collections.sort(mbWorkOrderItems, new Comparator<MBWorkOrder>() {

                @Override
                public int compare(MBWorkOrder wo1, MBWorkOrder wo2) {
                    // A null or empty distance array counts as unknown: two unknowns compare equal
                    // and an unknown sorts after any known distance. Only element 0 is compared.
                    // Example: distances 5.0, none, 2.0 sort to 2.0, 5.0, none.
                    int i = 1;
                    float[] myResult1 = wo1.getDistanceFrom();
                    float[] myResult2 = wo2.getDistanceFrom();
                    if (myResult1 == null || myResult1.length <= 0) {
                        if (myResult2 == null || myResult2.length <= 0) {
                            i = 0;
                        } else {
                            i = 1;
                        }
                    } else {
                        if (myResult2 == null || myResult2.length <= 0) {
                            i = -1;
                        } else {
                            // Equal distances return 0, and Collections.sort is stable, so tied
                            // orders keep their previous relative order.
                            if (myResult1[0] == myResult2[0]) {
                                i = 0;
                            } else if (myResult1[0] > myResult2[0]) {
                                i = 1;
                            } else {
                                i = -1;
                            }
                        }
                    }
                    return i;
                }
            });
            // Marker numbers follow the new order and start at 1: after the example sort the 2.0
            // order gets 1, the 5.0 order 2 and the unknown one 3. When false, each order keeps
            // its old number even if its position moved.
            if (bRedoNumbering == true) {
                for (int i = 0; i < mbWorkOrderItems.size(); i++) {
                    // A failure on one item is swallowed, and the loop goes on to number the rest.
                    try {
                        MBWorkOrder item = mbWorkOrderItems.get(i);
                        item.setMarkerNumber(i + 1);

                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
        } else {
            mbWorkOrderItems = new ArrayList<>();
        }
        // The refresh comes after sorting and numbering, so the list shows the final order.
        mWOAdapter.notifyDataSetChanged();
    }

    // method to call when  our location changes
    public void onLocationChange(Location location, boolean bReNumber) {
        // A null location is ignored, leaving distances and order unchanged.
        if (location != null) {
            for (MBWorkOrder item : mbWorkOrderItems) {
                // Every order receives the same new location before the list is re-sorted.
                item.setCurrentlocation(location);
            }
            // Passing the field itself skips the clear-and-copy step in UpdateJobList.
            UpdateJobList(bReNumber, mbWorkOrderItems);
        }
    }

    // when a list item onclicked
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes mbWorkOrderItems directly, which matches the rows because the
        // adapter wraps the same list.
        MBWorkOrder itmDetail = mbWorkOrderItems.get(position);
        // Gson writes only fields marked with @Expose and formats dates with the given millisecond
        // timestamp pattern; the detail screen receives the order as this JSON string under
        // "work_order", together with the current token.
        Gson gS = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();
        String sWorkOrder = gS.toJson(itmDetail);
        Intent intent = new Intent(getActivity(), JobDetailActivity.class);
        intent.putExtra("token", ProcessOrganizerApplication.getToken());
        intent.putExtra("work_order", sWorkOrder);
        // Request code 100 is the one handled by the first case in onActivityResult.
        startActivityForResult(intent, 100);
    }

    // on child activity called for some result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Dispatches on the request code: 100 is the detail screen, the three launch IDs are the
        // follow-up screens, and 9000 or any other code goes to the superclass.
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // If the detail screen returns a different token, it replaces the
                        // application token and the network library is rebuilt, so the reload
                        // below uses it.
                        if (intent.hasExtra("token")) {
                            String returnedToken = intent.getStringExtra("token");
                            if (!(returnedToken.equals(ProcessOrganizerApplication.getToken()))) {
                                ProcessOrganizerApplication.setToken(returnedToken);
                                networkLibrary = new MBNetworkLibrary(mContext, ProcessOrganizerApplication.getToken());
                            }
                        }
                        // Every OK result from the detail screen reloads the list, before the
                        // action is examined and even when the host is about to finish.
                        PopulateJobList();
                        String src = intent.getStringExtra("action");
                        if (src != null) {
                            // "exitout", in any letter case, finishes the host activity;
                            // MBBaseActivity's login Cancel button returns this action.
                            if (src.equalsIgnoreCase("exitout")) {
                                getActivity().finish();
                            }
                        }
                        // When the action is "SERVED", "ATTEMPT" or "NONSERVE" in any case, all
                        // extras of the detail result are forwarded to the matching screen, and
                        // that screen's own request code routes its result back here.
                        Bundle myData = intent.getExtras();
                        if (myData != null) {
                            String action = myData.getString("action");
                            if ("SERVED".equalsIgnoreCase(action)) {
                                Intent moreDetails = new Intent(getActivity(), ServedDetailsActivity.class);
                                moreDetails.putExtras(intent);
                                startActivityForResult(moreDetails, ServedDetailsActivity.SERVED_DETAILS_LAUNCH_ID);
                            }

                            if ("ATTEMPT".equalsIgnoreCase(action)) {
                                Intent moreDetails = new Intent(getActivity(), AttemptDetailsActivity.class);
                                moreDetails.putExtras(intent);
                                startActivityForResult(moreDetails, AttemptDetailsActivity.ATTEMPT_DETAILS_LAUNCH_ID);
                            }

                            if ("NONSERVE".equalsIgnoreCase(action)) {
                                Intent moreDetails = new Intent(getActivity(), NonServedDetailsActivity.class);
                                moreDetails.putExtras(intent);
                                startActivityForResult(moreDetails, NonServedDetailsActivity.NONSERVED_DETAILS_LAUNCH_ID);
                            }
                        }
                        break;
                    default: {
                        break;
                    }
                }
                break;
            // For follow-up screens, only an OK result with action "exitout" has an effect,
            // finishing the host; the list is not reloaded here.
            case ServedDetailsActivity.SERVED_DETAILS_LAUNCH_ID:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        String action = intent.getStringExtra("action");
                        if (action != null) {
                            if (action.equalsIgnoreCase("exitout")) {
                                getActivity().finish();
                            }
                        }
                        break;
                    }
                }
                break;
            case AttemptDetailsActivity.ATTEMPT_DETAILS_LAUNCH_ID:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        String action = intent.getStringExtra("action");
                        if (action != null) {
                            if (action.equalsIgnoreCase("exitout")) {
                                getActivity().finish();
                            }
                        }
                        break;
                    }
                }
                break;
            case NonServedDetailsActivity.NONSERVED_DETAILS_LAUNCH_ID:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        String action = intent.getStringExtra("action");
                        if (action != null) {
                            if (action.equalsIgnoreCase("exitout")) {
                                getActivity().finish();
                            }
                        }
                        break;
                    }
                }

                break;
            // Request code 9000 passes every result code to the superclass, the same as the
            // default branch.
            case 9000:
                switch (resultCode) {
                    default: {
                        super.onActivityResult(requestCode, resultCode, intent);
                    }
                }
                break;
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }


    // called when network error occurred
    public void onNetworkFailure(String callerName, int httpResponseCode) {
        // A failure from "LOGON" always shows the login dialog, whatever the code. mContext is
        // cast to MBBaseActivity, so the host must extend it or a ClassCastException is thrown.
        if ("LOGON".equals(callerName)) {
            ((MBBaseActivity) mContext).showLoginDialog(ProcessOrganizerApplication.getSecurityClient().getSecurityClientId());
        } else {
            // Code 401 asks for a new login, 426 shows the upgrade prompt, and any other code
            // shows the generic network error dialog tagged "JOBLIST".
            switch (httpResponseCode) {
                case POHttpStatusCode.NotAuthorized:
                    ((MBBaseActivity) mContext).showLoginDialog(ProcessOrganizerApplication.getSecurityClient().getSecurityClientId());
                    break;
                case POHttpStatusCode.UpgradeRequired:
                    UpgradeDialog.showUpgradeRequired(mContext, ProcessOrganizerApplication.getToken());
                    break;
                default:
                    NetworkDialog.showNetworkError(mContext, ProcessOrganizerApplication.getToken(), "JOBLIST");
                    break;
            }
        }
    }

    // on logon success
    //TODO: onLogonFailure does not exists on this view
    public void onLogonSuccess(String token) {
        // Reloads through a network library built with the new token.
        networkLibrary = new MBNetworkLibrary(mContext, token);
        PopulateJobList();
    }

}
