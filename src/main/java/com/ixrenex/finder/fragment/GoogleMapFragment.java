/*
 * Shows one tag's location on a Google map inside DetilActivity. On each resume, the fragment
 * reads the tag, its stored disappear time and its stored disappear coordinates from the activity.
 * onMapReady then places a single marker once the nested map has loaded. A connected tag, or one
 * with no disappear time, is marked at the phone's last known location. Otherwise the marker sits
 * at the stored disappear point, with the time in its title. Both paths pass the coordinates
 * through MyGPSUtil.wgs84_gcj02, center the camera and zoom to level 17.
 */
package com.ixrenex.finder.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrenex.finder.DetilActivity;
import com.ixrenex.finder.R;
import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.tools.HTTPTools;
import com.ixrenex.finder.tools.MyGPSUtil;
import com.melrelix.device.enums.ValueIndex;

import java.util.List;

public class GoogleMapFragment extends Fragment implements OnMapReadyCallback {

    private View mView;

    /**
     * The one marker this fragment draws. It is removed before a new one is added, so repeated map
     * callbacks never stack markers.
     */
    private Marker mLocationMarker;
    /**
     * Assigned only when the nickname is missing, and read only in the log lines.
     */
    private String name;
    private MinewTag mMinewTag;
    String locationTime;
    /**
     * Both coordinates are stored as floats and widened to double only when passed to wgs84_gcj02.
     */
    float disappearLatitude;
    float disappearLongitude;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not applied against the
        // container.
        mView = inflater.inflate(R.layout.google_map_fragment, null, false);
        initView();
        return mView;
    }

    @Override
    public void onResume() {
        // Re-reads the tag on every resume, but the map itself is not redrawn here. onMapReady
        // reads these fields, so it relies on this having run first.
        initData();
        super.onResume();

    }


    private void initView() {
        // The map is a child fragment in this fragment's layout, so it is found through the child
        // manager. getMapAsync later calls onMapReady on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragment_googlemap);
        mapFragment.getMapAsync(this);
    }
    private void initData() {
        mMinewTag = ((DetilActivity) getActivity()).getMinewTag();
        locationTime = mMinewTag.mMinewDevice.getValue( ValueIndex.ValueIndex_DisappearTime).getStringValue();
        disappearLatitude=  mMinewTag.mMinewDevice.getValue( ValueIndex.ValueIndex_DisappearLati).getFloatValue();
        disappearLongitude=  mMinewTag.mMinewDevice.getValue( ValueIndex.ValueIndex_DisappearLong).getFloatValue();
        String nickname = mMinewTag.getNickname();
        // The literal string "null" is treated the same as a missing nickname.
        if(nickname == null || "null".equals(nickname)){
            name=getResources().getString(R.string.antilost);
        }
    }
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        if (mLocationMarker != null) {
            mLocationMarker.remove();
        }
        // A null disappear time or a connected tag means the stored point is skipped and the
        // phone's own position is used instead.
        if(locationTime == null || mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool()) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are listed, and GPS is preferred over network.
            List<String> providers = locationManager.getProviders(true);
            String locationProvider;
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                locationProvider = null;
            }
            Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;
            if (location == null) {
                // Falls back to the network provider's cached fix when the chosen provider has
                // none. This also runs when no provider was enabled.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // With no cached fix at all, no marker is drawn and the camera stays where it is,
            // although any old marker has already been removed.
            if (location != null) {
                //优先使用上次定位位置
                double[] doubles = MyGPSUtil.wgs84_gcj02(location.getLatitude(), location.getLongitude());
                LatLng latLngLocation = new LatLng(doubles[0], doubles[1]);
                HTTPTools.Log(disappearLatitude + name + disappearLongitude);
                mLocationMarker = googleMap.addMarker(new MarkerOptions()
                        .title(getResources().getString(R.string.activelocation))
                        .position(latLngLocation)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .draggable(true));
                // Opens the title bubble right away, so the label shows without a tap.
                mLocationMarker.showInfoWindow();
                //地图移动
                CameraUpdate center = CameraUpdateFactory.newLatLng(latLngLocation);
                CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(17f);
                // moveCamera centers the map at once, then animateCamera changes only the zoom to
                // 17 and keeps that center.
                googleMap.moveCamera(center);
                googleMap.animateCamera(zoomTo);
            }
        } else {
            // Uses the coordinates stored for the tag instead of the phone's position.
            double[] doubles = MyGPSUtil.wgs84_gcj02(disappearLatitude, disappearLongitude);
            HTTPTools.Log(disappearLatitude + name + disappearLongitude);
            LatLng latLngLocation = new LatLng(doubles[0], doubles[1]);
            // The title is the disappear time followed by the R.string.connectfialed text.
            mLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .title(locationTime+getString(R.string.connectfialed))
                    .position(latLngLocation)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .draggable(true));
            mLocationMarker.showInfoWindow();
            CameraUpdate center = CameraUpdateFactory.newLatLng(latLngLocation);
            CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(17f);
            googleMap.moveCamera(center);
            googleMap.animateCamera(zoomTo);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the nested map fragment through the activity's fragment manager. Any exception
        // is swallowed, so super.onDestroyView still runs.
        try {
            SupportMapFragment fragment = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.fragment_googlemap);
            if (fragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        } catch (Exception e) {
        }
        // Called only after the map fragment removal has been attempted.
        super.onDestroyView();

    }
}
