/*
 * Stand-in for Google Maps (not served in a form this code can use): only the members that
 * MBMapFragment calls. It keeps what it is given and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /** The circles and markers on the map, in the order they were added. */
    public final List<Circle> circles = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    /** Where the last animateCamera pointed. */
    public CameraUpdate camera = null;
    private boolean myLocationEnabled = false;

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
