/*
 * Drives the job list screen under Robolectric after logging in as server1 for client 1, reading
 * rows straight from the list adapter and feeding Location fixes through onLocationChanged.
 * openJobList waits until three work orders have loaded, so every test starts from a filled list.
 * Accepted fixes then reorder the rows by distance and update the location status line. The map
 * fragment's markers and accuracy circle are read back from the maps stub, which keeps what it is
 * given.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvorio.mobileserver.JobList.MBJobListFragment;
import com.cyvorio.mobileserver.JobList.MBMapFragment;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class JobListTest extends AppTestBase {

    /**
     * The time is set explicitly so that a test can make one fix older than another.
     */
    static Location fix(double lat, double lon, float accuracy, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    static String row(ListView list, int position, int id) {
        // Passing null as the recycled view makes the adapter build a fresh row from its current
        // data, so the text reflects the latest sort.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private JobListActivity openJobList() throws Exception {
        logIn("server1", 1);
        JobListActivity activity = Robolectric.buildActivity(JobListActivity.class).setup().get();
        MBJobListFragment fragment = (MBJobListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentJobList);
        // Rows arrive after setup, so tests wait for all three work orders before reading the
        // list.
        waitFor(() -> fragment.getListAdapter().getCount() == 3);
        return activity;
    }

    private static ListView list(JobListActivity activity) {
        return ((MBJobListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentJobList)).getListView();
    }

    @Test
    public void jobListShowsTheClientsWorkOrders() throws Exception {
        ListView list = list(openJobList());
        assertEquals("1. 5001 - John Doe", row(list, 0, R.id.txtDefendant));
        assertEquals("12 Main St Springfield 62701", row(list, 0, R.id.txtAddress));
        // With no location fix yet, a row shows ?? in place of a distance.
        assertEquals("??", row(list, 0, R.id.txtDistance));
    }

    @Test
    public void acceptedFixSortsRowsByDistanceAndRejectedFixChangesNothing() throws Exception {
        JobListActivity activity = openJobList();
        long now = System.currentTimeMillis();
        // Once this fix is accepted, the rows are renumbered by distance: 5002 first, then 5001,
        // then 5003.
        activity.onLocationChanged(fix(39.7817, -89.6501, 12f, now));
        ListView list = list(activity);
        assertEquals("1. 5002 - Mary Major", row(list, 0, R.id.txtDefendant));
        assertEquals("2. 5001 - John Doe", row(list, 1, R.id.txtDefendant));
        assertEquals("3. 5003 - Richard Roe", row(list, 2, R.id.txtDefendant));
        // A distance reads as digits, a point, two decimals and a trailing apostrophe, once the
        // surrounding spaces are trimmed.
        assertTrue(row(list, 1, R.id.txtDistance).trim().matches("\\d+\\.\\d\\d '"));
        TextView status = activity.findViewById(R.id.fragmentLocation).findViewById(R.id.txtLocationStatus);
        // The accuracy float 12f prints as 12.0.
        assertEquals("Lat: 39.7817 Lon: -89.6501 Acc: 12.0", status.getText().toString());

        // ten minutes older: MBLocationUtils rejects it
        activity.onLocationChanged(fix(39.7990, -89.6440, 5f, now - 600000));
        // The older fix is more accurate (5 against 12), yet it leaves both the status line and
        // the row order as they were.
        assertEquals("Lat: 39.7817 Lon: -89.6501 Acc: 12.0", status.getText().toString());
        assertEquals("1. 5002 - Mary Major", row(list, 0, R.id.txtDefendant));
    }

    @Test
    public void mapGetsNumberedMarkersAndTheAccuracyCircle() throws Exception {
        JobListActivity activity = openJobList();
        activity.onLocationChanged(fix(39.7817, -89.6501, 25f, System.currentTimeMillis()));
        MBMapFragment map = (MBMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        // A one-element array lets the callback lambda hand the map out. The maps stub calls back
        // before getMapAsync returns, so the array is filled at once.
        GoogleMap[] googleMap = new GoogleMap[1];
        map.getMapAsync(m -> googleMap[0] = m);
        // There are two markers for the three work orders, titled with their numbers in the order
        // added, and one circle whose radius equals the fix's 25 m accuracy.
        assertEquals(2, googleMap[0].markers.size());
        assertEquals("5001", googleMap[0].markers.get(0).options.title);
        assertEquals("5002", googleMap[0].markers.get(1).options.title);
        assertEquals(1, googleMap[0].circles.size());
        assertEquals(25.0, googleMap[0].circles.get(0).options.radius, 0);
    }
}
