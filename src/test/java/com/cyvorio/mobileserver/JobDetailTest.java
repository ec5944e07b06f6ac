/*
 * Tests the job detail screen's Served, Attempt and Non-Served buttons with a near fix, a far fix
 * and no fix. open logs in, loads work order 101, waits for its two people and selects the first.
 * Each button posts an action with a GPS status to the server. When the fix does not pass, the
 * gpsreason dialog asks for a reason first. The screen then finishes with a result intent that
 * carries the action, person, service type and save result. One test feeds that result to the job
 * list fragment to check that it opens the attempt form with the same results.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.cyvorio.mobileserver.data.MBWorkOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class JobDetailTest extends AppTestBase {

    /**
     * The date format and expose-only rule make every extra these tests build serialise one way,
     * and DetailFormsTest reuses this instance for its extras.
     */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The test fixes are judged against these coordinates: one about 0.0001 degrees away passes as
     * GPS_OK, while one near 40.5, -89.0 gets GPS_BAD.
     */
    static String workOrder101() {
        MBWorkOrder wo = new MBWorkOrder();
        wo.setWorkorderid(101);
        wo.setWorkordernumber(5001);
        wo.setSecurityclientid(1);
        wo.setDefendant("John Doe");
        wo.setLatitude(39.7990);
        wo.setLongitude(-89.6440);
        return GSON.toJson(wo);
    }

    private JobDetailActivity open() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), JobDetailActivity.class)
                .putExtra("token", logIn("server1", 1)).putExtra("work_order", workOrder101());
        JobDetailActivity activity = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        ListView people = activity.findViewById(R.id.lvPersonToServe);
        waitFor(() -> people.getAdapter().getCount() == 2);
        // Selecting the first person makes later posts and results name PersonToServeId 11.
        people.performItemClick(people, 0, 0);
        return activity;
    }

    private static ListView dialogList(Activity activity, String tag, int listId) throws Exception {
        // The dialogs are support DialogFragments found by tag, so their lists live in the
        // fragment's dialog and not in the activity's views.
        DialogFragment dialog = (DialogFragment) ((JobDetailActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().findViewById(listId);
    }

    /** Waits for the GPS reason dialog and its reasons, then picks one with Select. */
    private static void pickGpsReason(JobDetailActivity activity, int position) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("gpsreason") != null);
        ListView reasons = dialogList(activity, "gpsreason", R.id.lvListGPSReasons);
        // The reasons load after the dialog appears, so the count of three is awaited before one
        // is picked.
        waitFor(() -> reasons.getAdapter().getCount() == 3);
        reasons.performItemClick(reasons, position, position);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gpsreason")).getDialog().findViewById(R.id.dlg_btn_select).performClick();
    }

    @Test
    public void goodFixServesWithTheChosenServiceType() throws Exception {
        // A fresh fix with accuracy 10, a few metres from the work order, stays inside the
        // client's 500 limit and 50 accuracy, so no reason is asked for.
        JobListActivity.previousLocation = JobListTest.fix(39.7991, -89.6441, 10f, System.currentTimeMillis());
        JobDetailActivity activity = open();
        activity.findViewById(R.id.btnServed).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("servicetype") != null);
        ListView types = dialogList(activity, "servicetype", R.id.lvListServiceTypes);
        android.view.View select = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("servicetype")).getDialog().findViewById(R.id.dlg_btn_select);
        // Select is disabled until a row is checked; picking position 1 enables it and chooses
        // Abode Service, posted as ServiceTypeId 2.
        assertFalse(select.isEnabled());
        assertEquals(4, types.getAdapter().getCount()); // NONSERVE is kept apart
        types.performItemClick(types, 1, 1);
        assertTrue(select.isEnabled());
        select.performClick();
        waitFor(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        Intent result = shadow.getResultIntent();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("SERVED", result.getStringExtra("action"));
        assertTrue(result.getStringExtra("service_type").contains("Abode Service"));
        assertTrue(result.getStringExtra("person_to_serve").contains("\"PersonToServeId\":11"));
        JsonObject posted = server.actions.get(0);
        assertEquals("GPS_OK", posted.get("GpsStatus").getAsString());
        assertEquals(2, posted.get("ServiceTypeId").getAsInt());
    }

    @Test
    public void farFixAsksForAGpsReasonThatGoesWithTheAttemptToItsForm() throws Exception {
        // The fix is far from the work order, so Attempt asks for a GPS reason before posting.
        JobListActivity.previousLocation = JobListTest.fix(40.5, -89.0, 10f, System.currentTimeMillis());
        JobDetailActivity activity = open();
        activity.findViewById(R.id.btnAttempt).performClick();
        pickGpsReason(activity, 1);
        waitFor(activity::isFinishing);

        JsonObject posted = server.actions.get(0);
        assertEquals("ATTEMPT", posted.get("Action").getAsString());
        assertEquals("GPS_BAD", posted.get("GpsStatus").getAsString());
        // Reason position 1 is posted as GpsReasonId 2.
        assertEquals(2, posted.get("GpsReasonId").getAsInt());
        Intent result = shadowOf(activity).getResultIntent();
        JobListActivity jobList = Robolectric.buildActivity(JobListActivity.class).setup().get();
        // Request code 100 together with the detail screen's result makes the list fragment start
        // the attempt form, passing the results extra through unchanged.
        jobList.getSupportFragmentManager().findFragmentById(R.id.fragmentJobList).onActivityResult(100, Activity.RESULT_OK, result);
        Intent form = shadowOf(jobList).getNextStartedActivity();
        assertEquals(AttemptDetailsActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(result.getStringExtra("results"), form.getStringExtra("results"));
        // The results' unique id names an attempt the server created, so the form has an attempt
        // to file its details under.
        assertTrue(server.attempts.containsKey(GSON.fromJson(result.getStringExtra("results"), com.cyvorio.mobileserver.data.MBSaveResult.class).getUniqueId()));
    }

    @Test
    public void nonServedUsesTheNonServeTypeAndNoFixNeedsAReason() throws Exception {
        // previousLocation was cleared in startServer, so there is no fix and even Non-Served has
        // to ask for a reason.
        JobDetailActivity activity = open();
        activity.findViewById(R.id.btnNonServed).performClick();
        pickGpsReason(activity, 0);
        waitFor(activity::isFinishing);
        assertEquals(9, server.actions.get(0).get("ServiceTypeId").getAsInt());
        assertEquals("NONSERVE", shadowOf(activity).getResultIntent().getStringExtra("action"));
    }
}
