/*
 * Stand-in for the Google Maps Android API, which is a renderer backed by its vendor's servers.
 * It draws nothing; it keeps what the app puts on the map so that a run can read it back.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
