/*
 * Stand-in for Google Maps (not served in a form this code can use): only the members that
 * MBMapFragment calls. It keeps what it is given and draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
