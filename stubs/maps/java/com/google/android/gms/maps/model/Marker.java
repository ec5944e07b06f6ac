/*
 * Stand-in for Google Maps (not served in a form this code can use): only the members that
 * MBMapFragment calls. It keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    public final MarkerOptions options;
    private final List<Marker> onMap;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
