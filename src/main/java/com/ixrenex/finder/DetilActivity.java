/*
 * Shows one bound tag picked by the MAC address in the "deviceAddress" extra, and lets the user
 * change how it alerts. onCreate binds the views and runs initView, initManager, initData and
 * initListener in that order, so mMinewTag is set before any handler can use it. onResume
 * registers a tag listener whose RSSI and connection callbacks drive the distance label and the
 * four bars through setDistance, and onDestroy removes it. Each mode or alert toggle writes flags
 * on the shared MinewDevice, may send a lose-alert instruction, and then saves both static bound
 * lists to preferences. A map area shows either a GoogleMapFragment in mContainer or the Tencent
 * MapView, and only one is visible at a time.
 */
package com.ixrenex.finder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixrenex.finder.fragment.GoogleMapFragment;
import com.ixrenex.finder.interfaces.MinewTagListener;
import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.ixrenex.finder.tools.MyGPSUtil;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.List;

public class DetilActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shown only while isTencentMap is true, and always with the opposite visibility to
     * mContainer.
     */
    @BindView(R.id.tencentmap)
    MapView mTencentmap;
    @BindView(R.id.rl_findmode)
    RelativeLayout mRlFindmode;
    @BindView(R.id.rl_cameramode)
    RelativeLayout mRlCameramode;
    @BindView(R.id.rl_devicering)
    RelativeLayout mRlDevicering;
    @BindView(R.id.rl_disalert)
    RelativeLayout mRlDisalert;
    @BindView(R.id.rl_ring)
    RelativeLayout mRlRing;
    @BindView(R.id.tv_findmode)
    TextView mTvFindmode;
    @BindView(R.id.iv_search_mode)
    ImageView mIvSearchMode;
    @BindView(R.id.tv_disalert)
    TextView mTvDisalert;
    @BindView(R.id.iv_disalert)
    ImageView mIvDisalert;
    @BindView(R.id.tv_alert)
    TextView mTvAlert;
    @BindView(R.id.iv_alert)
    ImageView mIvAlert;
    @BindView(R.id.tv_cameramode)
    TextView mTvCameramode;
    @BindView(R.id.iv_cameramode)
    ImageView mIvCameramode;
    /**
     * Host for the GoogleMapFragment that initGoogleMap places with replace(); it is visible
     * exactly when the Tencent map is hidden.
     */
    @BindView(R.id.container)
    FrameLayout mContainer;
    @BindView(R.id.tv_devicename)
    TextView mTvDevicename;
    @BindView(R.id.tv_map)
    TextView mTvMap;
    @BindView(R.id.tv_distance)
    TextView mTvDistance;
    /**
     * The four bars coloured by setDistance: lit bars count up from mTvDist1.
     */
    @BindView(R.id.tv_dist1)
    TextView mTvDist1;
    @BindView(R.id.tv_dist2)
    TextView mTvDist2;
    @BindView(R.id.tv_dist3)
    TextView mTvDist3;
    @BindView(R.id.tv_dist4)
    TextView mTvDist4;

    @BindView(R.id.ll_handle)
    LinearLayout mLlHandle;
    /**
     * Assigned in initManager; the tag list itself is read through the static
     * MinewTagManager.bindTags.
     */
    private MinewTagManager mMinewTagManager;
    /**
     * Set by initData to the bound tag whose MAC matches the intent extra; almost every handler
     * dereferences it, so the extra must match a bound tag.
     */
    private MinewTag mMinewTag;
    /**
     * Chooses which map is shown; initData starts it at false (Google), and only the tv_map click
     * flips it.
     */
    private boolean isTencentMap;
    /**
     * Records the last ring instruction sent, not the device's state; it starts false, so the
     * first ring tap sends Search and the next sends CancelSearch.
     */
    private boolean isSearch;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CAMERA = 3;
    /**
     * The single marker on the Tencent map; initTencentMap removes it before adding a new one, so
     * redraws never stack markers.
     */
    private Marker mLocationMarker;

    public MinewTag getMinewTag() {
        return mMinewTag;
    }

    public void setMinewTag(MinewTag minewTag) {
        mMinewTag = minewTag;
    }

    /**
     * Level codes passed to setDistance. far is 3, not 2.
     */
    private final int near = 0;
    private final int around = 1;
    private final int far = 3;
    /**
     * The disconnect paths in initData and the Connected callback pass this value.
     */
    private final int disconnected = -1;

    /**
     * initData needs the ButterKnife bindings from the line before it, because it writes labels
     * and colours right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detil);
        ButterKnife.bind(this);
        initView();
        initManager();
        initData();
        initListener();
    }

    /**
     * The home arrow enabled in initView closes this screen; the call still falls through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes this tag's MAC as the "mac" extra with request code 5; what comes back is handled by
     * result code in onActivityResult.
     */
    @OnClick(R.id.iv_more)
    public void more() {
        Intent intent = new Intent(this, MoreActivity.class);
        intent.putExtra("mac", mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
        startActivityForResult(intent, 5);
    }

    /**
     * The Tencent view is resumed before the activity's own super call. The name label is re-read
     * on every resume, and a null or empty nickname falls back to the antilost string.
     */
    @Override
    protected void onResume() {
        mTencentmap.onResume();
        String nickname = mMinewTag.getNickname();
        if (nickname != null && nickname.length() > 0) {
            mTvDevicename.setText(nickname);
        } else {
            mTvDevicename.setText(getResources().getString(R.string.antilost));
        }

        // A new listener replaces the old one on each resume. Its work is posted with
        // runOnUiThread, because the views may only be touched on the main thread.
        mMinewTag.setMinewTagListener(new MinewTagListener() {
            @Override
            public void onUpdateValue(final MinewDevice minewDevice, final MinewDeviceValue value) {
                DetilActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ValueIndex index = value.getIndex();
                        // RSSI is read fresh from the device on every callback, whichever value
                        // changed.
                        final int rssi = minewDevice.getValue(ValueIndex.ValueIndex_Rssi).getIntValue();
                        switch (index) {
                            // A Connected update first reshows the current map, then sets the bars
                            // from RSSI. The comparisons are strict: -60 is near, -65 is around,
                            // -70 is around, and -75 or -80 is far.
                            case ValueIndex_Connected:
                                if (isTencentMap) {
                                    mContainer.setVisibility(View.GONE);
                                    mTencentmap.setVisibility(View.VISIBLE);
                                    initTencentMap();
                                } else {
                                    mContainer.setVisibility(View.VISIBLE);
                                    mTencentmap.setVisibility(View.GONE);
                                    initGoogleMap();
                                }
                                if (rssi > -65) {
                                    mTvDistance.setText(getResources().getString(R.string.near));
                                    setDistance(near);
                                } else if (rssi > -75) {
                                    setDistance(around);
                                    mTvDistance.setText(getResources().getString(R.string.around));
                                } else {
                                    setDistance(far);
                                    mTvDistance.setText(getResources().getString(R.string.far));

                                }
                                // A false Connected value overrides the label and bars just set
                                // and redraws the map, so the Tencent branch can mark the stored
                                // disappearance point. It then saves both bound lists.
                                if (!value.isBool()) {
                                    mTvDistance.setText(getResources().getString(R.string.disconnect));
                                    setDistance(disconnected);
                                    if (isTencentMap) {
                                        mContainer.setVisibility(View.GONE);
                                        mTencentmap.setVisibility(View.VISIBLE);
                                        initTencentMap();
                                    } else {
                                        mContainer.setVisibility(View.VISIBLE);
                                        mTencentmap.setVisibility(View.GONE);
                                        initGoogleMap();
                                    }
                                    initTencentMap();
                                    initGoogleMap();
                                    // The lists are saved only when the device list exists; the
                                    // tag list is not checked separately.
                                    if (MinewDeviceManager.bindDevices != null) {
                                        Log.e("tag", "saveObject");
                                        saveObject(MinewDeviceManager.bindDevices);
                                        saveTags(MinewTagManager.bindTags);
                                    }
                                }
                                break;
                            case ValueIndex_Rssi:
                                // RSSI updates are ignored while the tag is disconnected, so the
                                // "disconnect" label and the dark bars stay in place.
                                if (minewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool()) {
                                    if (rssi > -65) {
                                        mTvDistance.setText(getResources().getString(R.string.near));
                                        setDistance(near);
                                    } else if (rssi > -75) {
                                        setDistance(around);
                                        mTvDistance.setText(getResources().getString(R.string.around));
                                    } else {
                                        setDistance(far);
                                        mTvDistance.setText(getResources().getString(R.string.far));

                                    }
                                }

                        }
                    }
                });


            }


            // Reports only whether the two lose-alert instructions succeeded, by logging; failures
            // and other instructions are ignored.
            @Override
            public void onSendData(MinewDevice minewDevice, InstrucIndex index, boolean success) {
                switch (index) {
                    case InstrucIndex_LoseAlertHigh:
                        if (success) {
                            Log.e("tag", "losealerthigh");
                        }
                        break;
                    case InstrucIndex_LoseAlertNone:
                        if (success) {
                            Log.e("tag", "losealertnone");
                        }
                        break;

                }
            }

            // A button press on the tag is only logged here.
            @Override
            public void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice device) {
                switch (index) {
                    case InstrucIndex_ButtonPushed:
                        Log.e("tag", "InstrucIndex_ButtonPushed");
                        break;

                }
            }
        });
        super.onResume();
    }

    /**
     * Lights the four signal bars from a level code: near lights all four, around two, far one,
     * disconnected none. Any other value leaves the bars as they were.
     */
    public void setDistance(int distance) {
        // Lit bars use detiltrans60 and dim bars use detiltrans20. For example, around (1) gives
        // two lit and two dim bars.
        switch (distance) {
            case disconnected:
                mTvDist1.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist2.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist3.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist4.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                break;
            case near:
                mTvDist1.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist2.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist3.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist4.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                break;
            case around:
                mTvDist1.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist2.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist3.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist4.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                break;
            case far:
                mTvDist1.setBackgroundColor(getResources().getColor(R.color.detiltrans60));
                mTvDist2.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist3.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                mTvDist4.setBackgroundColor(getResources().getColor(R.color.detiltrans20));
                break;


        }
    }

    private void initView() {

        // The title is blanked; the back arrow enabled below is handled as android.R.id.home in
        // onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.detil_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //toolbar左侧为返回图标, 默认是隐藏的
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private void initManager() {
        mMinewTagManager = MinewTagManager.getInstance(this);
    }

    /**
     * Maps the locale's language code to a tag: "zh" gives "zh-CN", "zh-TW" passes through, and
     * anything else, such as "fr", gives "en".
     */
    public String getLanguage() {
        String language = getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language)) {
            language = "zh-CN";
        } else if ("zh-TW".equals(language)) {
            language = "zh-TW";
        } else {
            language = "en";
        }
        return language;
    }

    /**
     * Picks the tag, shows the Google map, restores the mode and alert controls from the device's
     * stored flags, and draws the first distance reading with the same thresholds the listener
     * uses.
     */
    private void initData() {

        String deviceAddress = getIntent().getStringExtra("deviceAddress");
        // The loop has no break, so if two bound tags share a MAC, the last one wins.
        for (MinewTag minewDevice : MinewTagManager.bindTags) {
            String address = minewDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
            // The extra is dereferenced, so callers must always pass "deviceAddress".
            if (deviceAddress.equals(address)) {
                mMinewTag = minewDevice;
            }
        }
        getLanguage();
        // Every visit starts on the Google map, whatever was chosen last time.
        isTencentMap = false;
        mContainer.setVisibility(View.VISIBLE);
        mTencentmap.setVisibility(View.GONE);
        initGoogleMap();
        // In find mode all three alert controls are greyed out and no instruction is sent. In
        // anti-lost mode the controls are coloured from the stored flags.
        if (mMinewTag.isFindMode()) {
            mTvFindmode.setText(getResources().getString(R.string.findmode));
            mTvFindmode.setTextColor(getResources().getColor(R.color.blacktrans));
            mIvSearchMode.setColorFilter(getResources().getColor(R.color.gray));

            mTvDisalert.setTextColor(getResources().getColor(R.color.blacktrans));
            mIvDisalert.setColorFilter(getResources().getColor(R.color.gray));

            mTvAlert.setTextColor(getResources().getColor(R.color.blacktrans));
            mIvAlert.setColorFilter(getResources().getColor(R.color.gray));


        } else {
            mTvFindmode.setText(getResources().getString(R.string.antilostmode));
            mTvFindmode.setTextColor(getResources().getColor(R.color.detil));
            mIvSearchMode.setColorFilter(getResources().getColor(R.color.detil));


            //断开铃声
            boolean appLosealert = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_AppLoseAlert).isBool();
            if (!appLosealert) {
                mTvAlert.setTextColor(getResources().getColor(R.color.blacktrans));
                mIvAlert.setColorFilter(getResources().getColor(R.color.gray));

                mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, false));
            } else {
                mTvAlert.setTextColor(getResources().getColor(R.color.detil));
                mIvAlert.setColorFilter(getResources().getColor(R.color.detil));


                mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, true));
            }

            //disalert
            boolean deviceLosealert = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_DeviceLoseAlert).isBool();
            if (!deviceLosealert) {
                mTvDisalert.setTextColor(getResources().getColor(R.color.blacktrans));
                mIvDisalert.setColorFilter(getResources().getColor(R.color.gray));
                // The device is sent the lose-alert instruction that matches its stored flag, so
                // the tag follows the saved setting when the screen opens.
                mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
                mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, false));
            } else {
                mTvDisalert.setTextColor(getResources().getColor(R.color.detil));
                mIvDisalert.setColorFilter(getResources().getColor(R.color.detil));

                mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);

                mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, true));
            }
        }


        // Connected and RSSI come from the same device snapshot; a disconnected tag shows
        // "disconnect" with all bars dim.
        boolean connected = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool();
        if (connected) {
            int rssi = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_Rssi).getIntValue();
            if (rssi > -65) {
                mTvDistance.setText(getResources().getString(R.string.near));
                setDistance(near);
            } else if (rssi > -75) {
                setDistance(around);
                mTvDistance.setText(getResources().getString(R.string.around));
            } else {
                setDistance(far);
                mTvDistance.setText(getResources().getString(R.string.far));

            }
        } else {
            mTvDistance.setText(getResources().getString(R.string.disconnect));
            setDistance(disconnected);
        }


    }

    /**
     * replace() keeps at most one map fragment in the container, however often this runs. Any
     * exception from the transaction, such as committing after the state is saved, is printed and
     * swallowed.
     */
    private void initGoogleMap() {
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new GoogleMapFragment()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two branches. While the tag is disconnected and has a stored disappearance time, it
     * centres on the stored disappearance point and labels the marker with that time. Otherwise it
     * centres on the phone's last known location with the activelocation label. Both branches zoom
     * to 17 and open the marker's info window.
     */
    private void initTencentMap() {

        float lati = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_DisappearLati).getFloatValue();
        float lon = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_DisappearLong).getFloatValue();
        String disTime = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_DisappearTime).getStringValue();
        // The old marker goes even when no new one is drawn, for example when no last-known
        // location exists.
        if (mLocationMarker != null)
            mLocationMarker.remove();
        if (disTime != null && !mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_Connected).isBool()) {
            // Index 0 of the returned array is used as latitude and index 1 as longitude, for the
            // marker and the camera alike.
            double[] doubles = MyGPSUtil.wgs84_gcj02(lati, lon);
            Log.e("tag", "连接断开 " + doubles[0] + "  " + doubles[1]);
            LatLng latLngLocation = new LatLng(doubles[0], doubles[1]);
            TencentMap map = mTencentmap.getMap();
            map.setCenter(latLngLocation);
            map.setZoom(17);
            mLocationMarker = map.addMarker(new MarkerOptions()
                    .title(disTime + getString(R.string.connectfialed)).position(latLngLocation)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .draggable(true));
            mLocationMarker.showInfoWindow();
            Location location = new Location("");

            location.setLatitude(doubles[0]);
            location.setLongitude(doubles[1]);
            // animateTo takes a GeoPoint, so the converted degrees go through of() to become
            // microdegrees.
            mTencentmap.getController().animateTo(of(location));

        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Only enabled providers are listed; GPS is preferred over network, and neither may be
            // present.
            List<String> providers = locationManager.getProviders(true);
            String locationProvider = null;
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是Network
                locationProvider = LocationManager.NETWORK_PROVIDER;
            }
            Location location = locationProvider != null ? locationManager.getLastKnownLocation(locationProvider) : null;


            // When GPS gave nothing, or no provider was picked, the network provider is queried
            // anyway, even if it was not in the enabled list.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // With no location at all, the map keeps its current view and has no marker.
            if (location != null) {
                double[] doubles = MyGPSUtil.wgs84_gcj02(location.getLatitude(), location.getLongitude());
                Log.e("tag", "连接断开 " + doubles[0] + "  " + doubles[1]);
                LatLng latLngLocation = new LatLng(doubles[0], doubles[1]);
                TencentMap map = mTencentmap.getMap();
                map.setCenter(latLngLocation);
                map.setZoom(17);
                mLocationMarker = map.addMarker(new MarkerOptions()
                        .title(getResources().getString(R.string.activelocation) ).position(latLngLocation)
                        .icon(BitmapDescriptorFactory.defaultMarker())
                        .draggable(true));
                mLocationMarker.showInfoWindow();
                Location gcjLocation = new Location("");

                gcjLocation.setLatitude(doubles[0]);
                gcjLocation.setLongitude(doubles[1]);
                mTencentmap.getController().animateTo(of(gcjLocation));
            }


        }
    }

    /**
     * Scales degrees by one million and casts to int, which truncates toward zero: 22.5430969
     * becomes 22543096, and -0.0000009 becomes 0.
     */
    public GeoPoint of(@NonNull Location location) {
            return new GeoPoint(
                    (int) (location.getLatitude() * 1E6),
                    (int) (location.getLongitude() * 1E6));
    }

    /**
     * The tv_map view and all five setting rows share the single onClick below.
     */
    private void initListener() {
        mRlFindmode.setOnClickListener(this);
        mRlCameramode.setOnClickListener(this);
        mRlDevicering.setOnClickListener(this);
        mRlDisalert.setOnClickListener(this);
        mRlRing.setOnClickListener(this);
        mTvMap.setOnClickListener(this);

    }

    /**
     * Each alert change is written to the device object and then to preferences, except when find
     * mode blocks it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_map:
                // Switching maps rebuilds the newly shown one each time: a fresh Google fragment,
                // or a Tencent redraw with a new marker.
                if (isTencentMap) {
                    isTencentMap = false;
                    mContainer.setVisibility(View.VISIBLE);
                    mTencentmap.setVisibility(View.GONE);
                    initGoogleMap();
                } else {
                    isTencentMap = true;
                    mContainer.setVisibility(View.GONE);
                    mTencentmap.setVisibility(View.VISIBLE);
                    initTencentMap();
                }
                break;
            case R.id.rl_findmode:
                // Leaving find mode switches both alerts on and sends LoseAlertHigh; entering find
                // mode switches both off and sends LoseAlertNone. The mode flag is flipped last.
                boolean findMode = mMinewTag.isFindMode();
                if (findMode) {
                    //变为防丢器模式
                    mTvFindmode.setText(getResources().getString(R.string.antilostmode));
                    mTvFindmode.setTextColor(getResources().getColor(R.color.detil));
                    mIvSearchMode.setColorFilter(getResources().getColor(R.color.detil));

                    mTvAlert.setTextColor(getResources().getColor(R.color.detil));
                    mIvAlert.setColorFilter(getResources().getColor(R.color.detil));
                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, true));


                    mTvDisalert.setTextColor(getResources().getColor(R.color.detil));
                    mIvDisalert.setColorFilter(getResources().getColor(R.color.detil));
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, true));
                    mMinewTag.setFindMode(false);
                } else {
                    //变为查找模式
                    mTvFindmode.setText(getResources().getString(R.string.findmode));
                    mTvFindmode.setTextColor(getResources().getColor(R.color.blacktrans));
                    mIvSearchMode.setColorFilter(getResources().getColor(R.color.gray));

                    mTvDisalert.setTextColor(getResources().getColor(R.color.blacktrans));
                    mIvDisalert.setColorFilter(getResources().getColor(R.color.gray));
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, false));


                    mTvAlert.setTextColor(getResources().getColor(R.color.blacktrans));
                    mIvAlert.setColorFilter(getResources().getColor(R.color.gray));
                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, false));

                    mMinewTag.setFindMode(true);
                }
                // Saving both lists after every change keeps the stored devices and tags in step.
                saveObject(MinewDeviceManager.bindDevices);
                saveTags(MinewTagManager.bindTags);
                break;
            case R.id.rl_disalert://断开警告
                // In find mode the disconnect alert is locked: a dialog is shown, and the early
                // return skips saving.
                if (mMinewTag.isFindMode()) {
                    showCannotClickDialog();
                    return;
                }
                // The stored flag is toggled, and the matching High or None instruction is sent to
                // the tag.
                boolean deviceLosealert = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_DeviceLoseAlert).isBool();
                if (!deviceLosealert) {
                    mTvDisalert.setTextColor(getResources().getColor(R.color.detil));
                    mIvDisalert.setColorFilter(getResources().getColor(R.color.detil));
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, true));
                } else {
                    mTvDisalert.setTextColor(getResources().getColor(R.color.blacktrans));
                    mIvDisalert.setColorFilter(getResources().getColor(R.color.gray));
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, false));

                }
                saveObject(MinewDeviceManager.bindDevices);
                saveTags(MinewTagManager.bindTags);
                break;
            case R.id.rl_devicering:
                if (mMinewTag.isFindMode()) {
                    showCannotClickDialog();
                    return;
                }
                // The phone-side alert flag changes only on the device object; no instruction goes
                // to the tag.
                boolean appLosealert = mMinewTag.mMinewDevice.getValue(ValueIndex.ValueIndex_AppLoseAlert).isBool();
                if (!appLosealert) {
                    mTvAlert.setTextColor(getResources().getColor(R.color.detil));
                    mIvAlert.setColorFilter(getResources().getColor(R.color.detil));

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, true));
                } else {
                    mTvAlert.setTextColor(getResources().getColor(R.color.blacktrans));
                    mIvAlert.setColorFilter(getResources().getColor(R.color.gray));

                    mMinewTag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, false));
                }
                saveObject(MinewDeviceManager.bindDevices);
                saveTags(MinewTagManager.bindTags);
                break;
            case R.id.rl_cameramode:
                // Only CAMERA is checked, but READ_EXTERNAL_STORAGE is requested with it. The
                // camera screen then opens from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA
                                    , Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSION_CAMERA);
                    return;
                } else {
                    Intent intent = new Intent(this, CameraMainActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rl_ring:
                // Each tap alternates between Search and CancelSearch, starting from isSearch.
                if (isSearch) {
                    isSearch = false;
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_CancelSearch);
                } else {
                    isSearch = true;
                    mMinewTag.mMinewDevice.sendInstruction(InstrucIndex.InstrucIndex_Search);

                }
                break;

        }
    }

    /**
     * The locked-control warning has one button that only dismisses the dialog.
     */
    private void showCannotClickDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.canntClickWarning));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private <T> void saveObject(List<T> bindDevices) {
        SharedPreferences mSharedPreferences = getSharedPreferences("devicesdk", MODE_PRIVATE);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String bindString = gson.toJson(bindDevices);
        Log.e("tagsave", bindString);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("bindlist", bindString);
        editor.commit();
    }

    /**
     * The same serialisation as saveObject, but stored under "taglist"; callers always pair the
     * two calls.
     */
    private <T> void saveTags(List<T> bindDevices) {
        SharedPreferences mSharedPreferences = getSharedPreferences("devicesdk", MODE_PRIVATE);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String bindString = gson.toJson(bindDevices);
        Log.e("tagsave", bindString);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("taglist", bindString);
        editor.commit();
    }


    /**
     * Runs the listener and map teardown before the activity's own destroy.
     */
    @Override
    protected void onDestroy() {
        // The Tencent MapView needs the activity lifecycle forwarded by hand. Here it is done
        // before the super call, as in onPause and onStop. The tag outlives this screen, so its
        // listener is dropped here.
        mMinewTag.setMinewTagListener(null);
        mTencentmap.onDestroy();
        super.onDestroy();
    }

    /**
     * The Tencent view is paused before super.
     */
    @Override
    protected void onPause() {
        mTencentmap.onPause();
        super.onPause();
    }

    /**
     * The Tencent view is stopped before super.
     */
    @Override
    protected void onStop() {
        mTencentmap.onStop();
        super.onStop();
    }

    /**
     * The camera permission is checked again, instead of reading grantResults; a denial simply
     * leaves the user on this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_CAMERA) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, CameraMainActivity.class);
                startActivity(intent);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on the result code, not the request code. Any started activity that
        // returns MoreActivity's unbound result closes this screen too.
        switch (resultCode) {
            case MoreActivity.RESULT_UNBOUND:
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
