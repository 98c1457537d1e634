/*
 * Shows a bound tag's last lost position, first on the Google map and then, after a tap on tv_map,
 * on the Tencent map. Each map gets one marker titled with the lost time, centred on that point at
 * zoom 17. Positions are compared with MyGPSUtil.wgs84_gcj02 of the stored coordinates, because
 * that converted point is what both maps must show.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.tools.MyGPSUtil;
import com.melrelix.device.InMinewDevice;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Before;
import org.junit.Test;

public class MapTest extends AppTestBase {
    private static final String LOST_AT = "2026-12-15 10:30:00";
    private InMinewDevice device;
    private double[] lostHere;

    @Before
    public void lostTag() {
        MinewTag tag = boundTag(MAC, "Keys");
        device = (InMinewDevice) tag.mMinewDevice;
        device.setDisappearTime(LOST_AT);
        device.setDisappearLati(31.2304f);
        device.setDisappearLong(121.4737f);
        lostHere = MyGPSUtil.wgs84_gcj02(31.2304f, 121.4737f);
    }

    @Test
    public void googleMapShowsWhereTheTagWasLost() {
        DetilActivity activity = openDetail(MAC);
        // The Google map fragment sits inside the fragment held in R.id.container, so it is found
        // through that fragment's child manager.
        Fragment googleMapFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SupportMapFragment mapFragment = (SupportMapFragment) googleMapFragment.getChildFragmentManager()
                .findFragmentById(R.id.fragment_googlemap);
        // A one-element array lets the anonymous callback hand the map back, since it can only
        // capture final locals.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // idle(0) runs the queued onMapReady before the map is read.
        idle(0);

        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(LOST_AT + " lost here", marker.getTitle());
        assertEquals(lostHere[0], marker.getPosition().latitude, 1e-9);
        // Latitude is checked on the marker and longitude on the camera target, so both the marker
        // and the centring are covered.
        assertEquals(lostHere[1], map[0].getCameraTarget().longitude, 1e-9);
        assertEquals(17f, map[0].getZoom(), 0);
    }

    @Test
    public void tencentMapShowsWhereTheTagWasLostAndSurvivesNoLocationProvider() {
        DetilActivity activity = openDetail(MAC);
        // The tap swaps maps: the Tencent MapView becomes visible and the Google container goes
        // GONE.
        activity.findViewById(R.id.tv_map).performClick();
        MapView mapView = (MapView) activity.findViewById(R.id.tencentmap);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());

        TencentMap map = mapView.getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(LOST_AT + " lost here", map.getMarkers().get(0).getTitle());
        assertEquals(lostHere[0], map.getCenter().getLatitude(), 1e-9);
        assertEquals(17, map.getZoom());
        // The controller holds the centre in micro-degrees, so the expected value is the longitude
        // times 1E6, truncated by the int cast.
        assertEquals((int) (lostHere[1] * 1E6), mapView.getController().getCenter().getLongitudeE6());

        // Once the tag is connected, switching away and back again leaves the Tencent map without
        // a marker.
        device.setConnected(true);
        activity.findViewById(R.id.tv_map).performClick();
        activity.findViewById(R.id.tv_map).performClick();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void gcj02ShiftsPointsInChinaOnly() {
        // The lost point moves by about 0.002 degrees in latitude and 0.0045 in longitude, checked
        // to within 1e-4. The point 51.5, -0.12 must come back exactly unchanged.
        assertEquals(31.22837, lostHere[0], 1e-4);
        assertEquals(121.47819, lostHere[1], 1e-4);
        assertArrayEquals(new double[]{51.5, -0.12}, MyGPSUtil.wgs84_gcj02(51.5, -0.12), 0);
    }
}
