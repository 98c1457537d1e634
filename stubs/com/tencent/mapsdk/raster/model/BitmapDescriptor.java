/*
 * Stand-in for the Tencent raster map SDK, a renderer backed by its vendor's servers and not
 * served here. It draws nothing; it keeps what the app puts on the map so that a run can read it.
 */
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {
}
