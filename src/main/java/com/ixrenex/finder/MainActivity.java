/*
 * Builds the home screen: it restores the bound tags from shared preferences, sets up two lists,
 * asks for location permission and Bluetooth, then starts ManagerService and the tag manager's
 * service and scan. The manager listener fills the range list with scanned tags whose MAC is not
 * bound, and refreshes the bound list on link or bind changes; both updates are posted to the UI
 * thread. Tapping a tag in range binds it, connects it and saves both lists. Tapping a bound tag
 * opens DetilActivity by MAC. saveLists is shared with the other screens.
 */
package com.ixrenex.finder;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixrenex.finder.interfaces.MinewTagManagerListener;
import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.ixrenex.finder.service.ManagerService;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.ValueIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app: restores the bound tags, starts the services and the scan, and lists the
 * bound tags and the unbound tags in range.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the location permission prompt; it only has to be distinct within this
     * activity.
     */
    private static final int PERMISSION_FINE_LOCATION = 2;

    private MinewTagManager mMinewTagManager;
    private DeviceListAdapter mBindAdapter;
    private DeviceListAdapter mRangeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The manager is given the application context, not this activity.
        mMinewTagManager = MinewTagManager.getInstance(getApplicationContext());
        // Restoring runs before the lists, the listener and the scan, so the manager's bound state
        // is set before any of them uses it.
        restoreTags();
        initLists();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer is not awaited; onCreate goes on to start the scan whether or not the
            // permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_FINE_LOCATION);
        }
        if (mMinewTagManager.checkBluetoothState() == BluetoothState.BluetoothStatePowerOff) {
            // The system prompt is started with startActivity, so its answer is never reported
            // back here.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }

        startService(new Intent(this, ManagerService.class));
        // The listener is set before the manager's service and scan start, so their first events
        // already reach it.
        mMinewTagManager.setMinewTagManagerListener(mTagManagerListener);
        mMinewTagManager.startService();
        mMinewTagManager.startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return, because DetilActivity or MoreActivity may have renamed or
        // unbound a tag.
        mBindAdapter.setData(MinewTagManager.bindTags);
    }

    /**
     * Restores what DetilActivity saves, and puts the restored devices in the device layer's bound
     * list in the same order.
     */
    private void restoreTags() {
        SharedPreferences preferences = getSharedPreferences("devicesdk", MODE_PRIVATE);
        String bindList = preferences.getString("bindlist", null);
        String tagList = preferences.getString("taglist", null);
        // Both keys must be present; otherwise the method returns before the clear, and the bound
        // lists stay exactly as they were.
        if (bindList == null || tagList == null) {
            return;
        }
        List<MinewTag> tags = mMinewTagManager.getBindDevicesInnative(bindList, tagList);
        // Cleared and then rebuilt from the returned tags, so the device layer's list holds
        // exactly the restored devices, index for index with the tags, and a second call adds no
        // duplicates.
        MinewDeviceManager.bindDevices.clear();
        for (MinewTag tag : tags) {
            MinewDeviceManager.bindDevices.add(tag.mMinewDevice);
        }
    }

    private void initLists() {
        RecyclerView bindList = findViewById(R.id.rv_bind);
        RecyclerView rangeList = findViewById(R.id.rv_range);
        // Each RecyclerView needs its own LayoutManager, because one instance can be attached to
        // only one RecyclerView.
        bindList.setLayoutManager(new LinearLayoutManager(this));
        rangeList.setLayoutManager(new LinearLayoutManager(this));
        mBindAdapter = new DeviceListAdapter(this);
        mRangeAdapter = new DeviceListAdapter(this);
        bindList.setAdapter(mBindAdapter);
        rangeList.setAdapter(mRangeAdapter);

        mBindAdapter.setOnItemClickLitener(new DeviceListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(MainActivity.this, DetilActivity.class);
                // DetilActivity receives the MAC rather than the position, so it finds the tag by
                // address in whatever list it reads.
                intent.putExtra("deviceAddress", macOf(mBindAdapter.getData(position)));
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        mRangeAdapter.setOnItemClickLitener(new DeviceListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                MinewTag tag = mRangeAdapter.getData(position);
                // The order is context, bind, connect, then save, so the saved lists already
                // include the new tag.
                tag.setContext(getApplicationContext());
                mMinewTagManager.bindDevice(tag);
                mMinewTagManager.connect(tag);
                saveLists(MainActivity.this);
                // The tag stays in the range list until the next onRangeDevices pass filters it
                // out by MAC.
                mBindAdapter.setData(MinewTagManager.bindTags);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    private static String macOf(MinewTag tag) {
        // Every comparison in this screen uses this string: isBound, the range filter and the
        // DetilActivity extra.
        return tag.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue();
    }

    /**
     * Saves both bound lists under the keys DetilActivity uses, in the same order.
     */
    static void saveLists(Context context) {
        // With this Gson setting only fields marked @Expose are written, so unmarked fields of the
        // device and tag classes are not saved.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Both keys go into one edit, so they are saved together; commit writes synchronously and
        // blocks the caller until the file is written.
        context.getSharedPreferences("devicesdk", MODE_PRIVATE).edit()
                .putString("bindlist", gson.toJson(MinewDeviceManager.bindDevices))
                .putString("taglist", gson.toJson(MinewTagManager.bindTags))
                .commit();
    }

    private final MinewTagManagerListener mTagManagerListener = new MinewTagManagerListener() {
        @Override
        public void onUpdateBluetoothState(BluetoothState state) {
        }

        @Override
        public void onDeviceChangeStatus(MinewTag minewDevice, DeviceLinkStatus status) {
            showBindTags();
        }

        @Override
        public void onRangeDevices(final List<MinewTag> minewDeviceList) {
            // The filtering runs on the calling thread, and only the finished list crosses to the
            // UI thread, so the adapter never sees it half built. Each tag costs one scan of
            // bindTags, so n tags in range and m bound tags take n times m comparisons.
            final List<MinewTag> unbound = new ArrayList<>();
            for (MinewTag tag : minewDeviceList) {
                if (!isBound(macOf(tag))) {
                    unbound.add(tag);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRangeAdapter.setData(unbound);
                }
            });
        }

        @Override
        public void onAppearDevices(List<MinewTag> minewDeviceList) {
        }

        @Override
        public void onDisappearDevices(List<MinewTag> minewDeviceList) {
        }

        @Override
        public void onUpdateBindDevice(List<MinewTag> minewDeviceList) {
            showBindTags();
        }
    };

    private boolean isBound(String mac) {
        // Linear search by MAC; with an empty bound list it returns false, so every tag in range
        // is shown.
        for (MinewTag tag : MinewTagManager.bindTags) {
            if (mac.equals(macOf(tag))) {
                return true;
            }
        }
        return false;
    }

    private void showBindTags() {
        // Link and bind events can arrive off the UI thread, so the adapter update is posted to
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same static bindTags list is passed on every refresh.
                mBindAdapter.setData(MinewTagManager.bindTags);
            }
        });
    }
}
