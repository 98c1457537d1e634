/*
 * Stand-in for the Tencent raster map SDK, a renderer backed by its vendor's servers and not
 * served here. It draws nothing; it keeps what the app puts on the map so that a run can read it.
 */
package com.tencent.mapsdk.raster.model;

public class MarkerOptions {
    private String title;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
