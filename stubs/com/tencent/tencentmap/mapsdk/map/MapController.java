/*
 * Stand-in for the Tencent raster map SDK, a renderer backed by its vendor's servers and not
 * served here. It draws nothing; it keeps what the app puts on the map so that a run can read it.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.GeoPoint;

public class MapController {
    private GeoPoint center;

    /** Ends where the animation would; the stand-in has no frames to animate. */
    public void animateTo(GeoPoint point) {
        center = point;
    }

    public GeoPoint getCenter() {
        return center;
    }
}
