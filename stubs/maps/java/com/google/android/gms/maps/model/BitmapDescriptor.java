/*
 * Stand-in for Google Maps (not served in a form this code can use): only the members that
 * MBMapFragment calls. It keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
