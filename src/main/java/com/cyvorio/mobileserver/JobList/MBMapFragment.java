/*
 * Shows a Google map that tracks the device location and plots job markers. onCreateView requests
 * the map asynchronously, and onMapReady stores it in map. Until then, onLocationChange and
 * onJobListChange return without doing anything. Each location update redraws a single accuracy
 * circle, turns on the my-location layer once permission is held, and zooms in on the first usable
 * fix only. Each job list update replaces the previously added markers with numbered icons drawn
 * at runtime. Location permission is requested through the host activity, and a grant triggers
 * another getMapAsync call.
 */
package com.cyvorio.mobileserver.JobList;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvorio.mobileserver.R;
import com.cyvorio.mobileserver.data.MBWorkOrder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MBMapFragment extends com.google.android.gms.maps.SupportMapFragment implements OnMapReadyCallback  {

    /**
     * Host activity saved in onAttach and used for the permission checks and requests in
     * onLocationChange.
     */
    private Activity mContext;
    /**
     * The one accuracy circle currently on the map, kept so the next location update can remove it
     * before drawing a new one.
     */
    private Circle mCircle = null;
    /**
     * Set once the camera has been moved to the first usable fix; after that, location updates
     * leave the camera where it is.
     */
    private boolean bInitialZoom = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int MY_PERMISSION_ACCESS_LOCATION = 2030;
    /**
     * Markers added by the last onJobListChange call; null before the first call.
     */
    private List<Marker> mCurrentMarkers = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View theView = super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment for onMapReady, which fills map; the map is not yet usable when
        // onCreateView returns.
        getMapAsync(this);
        return theView;
    }

    public void onLocationChange(Location location) {

        if ((location == null) || (map == null)) {
            return;
        }

        if (mCircle != null) {
            mCircle.remove();
        }
        CircleOptions options = new CircleOptions();
        CircleOptions newOptions;
        // The radius is the fix's accuracy in meters, so a fix reported as 25 m accurate draws a
        // 25 m circle.
        newOptions = options.center(new LatLng(location.getLatitude(), location.getLongitude())).radius(location.getAccuracy());
        // As an ARGB int, 0x000000 has zero alpha, so the fill is transparent and only the red
        // outline shows.
        newOptions = newOptions.strokeColor(Color.RED).fillColor(0x000000);
        mCircle = map.addCircle(newOptions);
        if (!map.isMyLocationEnabled()) {
            // Runs only when neither fine nor coarse location is granted. The request goes through
            // the host activity, and the method returns before the zoom step, although the circle
            // has already been drawn.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mContext,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_LOCATION);

                return;
            }
            map.setMyLocationEnabled(true);

        }
        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom level 16 is applied only on the first fix that gets past the permission check.
        if (!bInitialZoom) {
            bInitialZoom = true;
            map.animateCamera(CameraUpdateFactory
                .newLatLngZoom(myLocation, 16f));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_LOCATION:
                // Only the first result, fine location in the request above, is checked. Calling
                // getMapAsync re-delivers the map to onMapReady; the my-location layer itself is
                // enabled on the next onLocationChange.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMapAsync(this);
                }
                break;
        }
    }

    public void onJobListChange(List<MBWorkOrder> jobList) {

        if ((map == null) || (jobList == null)) {
            return;
        }

        // Markers from the previous list come off the map before the new list is drawn, so
        // repeated calls do not pile markers up.
        if (mCurrentMarkers != null) {
            // remove all current markers
            for (Marker itm:mCurrentMarkers) {
                itm.remove();
            }
        }

        mCurrentMarkers = new ArrayList<>();

        int resurcePos = 0;
        for (MBWorkOrder m : jobList) {
            // Work orders lacking either coordinate get no marker.
            if ((m.getLatitude() == null) || (m.getLongitude() == null)) {
                continue;
            }

            Field locField;
            try {
                final Class<R.drawable> res = R.drawable.class;
                // Looks up the drawable named "blank" by reflection for every marker; if the field
                // is missing, the exception skips this marker.
                locField=res.getField("blank");
                resurcePos=locField.getInt(null);

                Bitmap bm2 = BitmapFactory.decodeResource(getResources(), resurcePos);
                // decodeResource returns an immutable bitmap, so a mutable copy is needed before a
                // Canvas can draw on it.
                Bitmap bm = bm2.copy(bm2.getConfig(), true);

                // Create a new Canvas on the icon Bitmap
                int offSet = 20;
                // Numbers above 9 have two or more digits, so the text starts 10 px further left:
                // 7 is drawn at x=20, 12 at x=10.
                if (m.getMarkerNumber() > 9)
                    offSet -= 10;
                Canvas canvas = new Canvas(bm);

                // Draw the marker number onto the icon
                Paint paint = new Paint();
                paint.setColor(Color.BLUE);
                paint.setTextSize(35);
                paint.setTextScaleX(1.f);
                paint.setAntiAlias(true);
                // Text is drawn at 35 px with its baseline at y=43.
                canvas.drawText(Integer.toString(m.getMarkerNumber()), offSet, 43, paint);
                canvas.drawBitmap(bm, 0, 0, paint);

                // The marker title is the work order number, not the marker number drawn on the
                // icon.
                Marker markerNew = map.addMarker(new MarkerOptions()
                    .position(new LatLng(m.getLatitude(), m.getLongitude()))
                    .title(Integer.toString(m.getWorkordernumber()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bm)));

                mCurrentMarkers.add(markerNew);
            } catch (Exception e) {
                // skip markers that cannot be drawn
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigning map here is what lets the location and job list updates start drawing.
        map = googleMap;
    }
}
