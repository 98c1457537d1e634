/*
 * Stand-in for the Google Maps Android API, which is a renderer backed by its vendor's servers.
 * It draws nothing; it keeps what the app puts on the map so that a run can read it back.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout stands where the Maps API puts its map view.
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Calls back on the main thread after the current work, as the map does once it is ready; a
     * map fragment removed before then never becomes ready, and its callbacks are dropped.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
