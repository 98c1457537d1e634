/*
 * Stand-in for the Tencent raster map SDK, a renderer backed by its vendor's servers and not
 * served here. It draws nothing; it keeps what the app puts on the map so that a run can read it.
 */
package com.tencent.mapsdk.raster.model;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    private final String title;
    private final LatLng position;

    /** Made by TencentMap.addMarker; map is the map's marker list. */
    public Marker(List<Marker> map, String title, LatLng position) {
        this.map = map;
        this.title = title;
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }

    /** The stand-in draws no info window. */
    public void showInfoWindow() {
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
