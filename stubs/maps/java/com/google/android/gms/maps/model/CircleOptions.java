/*
 * Stand-in for Google Maps (not served in a form this code can use): only the members that
 * MBMapFragment calls. It keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

public class CircleOptions {

    public LatLng center;
    public double radius;
    public int strokeColor;
    public int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
