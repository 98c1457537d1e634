/*
 * Stand-in for the Tencent raster map SDK, a renderer backed by its vendor's servers and not
 * served here. It draws nothing; it keeps what the app puts on the map so that a run can read it.
 */
package com.tencent.mapsdk.raster.model;

/** A point in integer microdegrees. */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
