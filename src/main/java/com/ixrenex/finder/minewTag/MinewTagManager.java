/*
 * Process-wide singleton that fronts MinewDeviceManager for scanning, service control, connecting,
 * binding and Bluetooth state, and wraps library devices as MinewTag for its own listener. Bound
 * tags live in the static bindTags list: bindDevice appends, unbindDevice removes by MAC address,
 * reset clears, and getBindDevicesInnative replaces it with tags rebuilt from two JSON strings.
 * The library listener is registered only in startScan, so callbacks reach the app listener only
 * after a scan has started. Each MinewTag reads the static takepicture flag to decide what a
 * button press does.
 */
package com.ixrenex.finder.minewTag;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixrenex.finder.interfaces.MinewTagManagerListener;
import com.ixrenex.finder.tools.NotifycationTools;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.ValueIndex;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MinewTagManager {
    private static Context mContext;
    public static List<MinewTag> bindTags;
    private MinewTagManagerListener listener;
    public static  boolean takepicture;

    private static MinewTagManager single = null;

    /**
     * Only the first call stores its context and creates bindTags; later calls return the same
     * instance and ignore their argument.
     */
    public static MinewTagManager getInstance(Context context) {
        if (single == null) {
            synchronized (MinewTagManager.class) {
                if (single == null) {
                    single = new MinewTagManager();
                    mContext = context;
                    bindTags = new ArrayList<>();
                }
            }
        }
        return single;
    }


    public void setMinewTagManagerListener(MinewTagManagerListener minewTagManagerListener) {
        this.listener = minewTagManagerListener;
    }


    public void startScan() {
        MinewDeviceManager.getInstance(mContext).startScan();
        // Registration happens here, so no library callback is routed through this manager before
        // the first startScan.
        MinewDeviceManager.getInstance(mContext).setMinewDeviceManagerListener(minewDeviceManagerListener);
    }

    public void stopScan() {
        MinewDeviceManager.getInstance(mContext).stopScan();
    }

    public void startService() {
        MinewDeviceManager.getInstance(mContext).startService();
    }

    public void stopService() {
        MinewDeviceManager.getInstance(mContext).stopService();
    }


    public void connect(MinewTag minewDevice) {
        MinewDeviceManager.getInstance(mContext).connect(minewDevice.mMinewDevice);
    }

    public void disconnect(MinewTag minewDevice) {
        MinewDeviceManager.getInstance(mContext).disconnect(minewDevice.mMinewDevice);
    }

    public void bindDevice(MinewTag minewDevice) {
        MinewDeviceManager.getInstance(mContext).bindDevice(minewDevice.mMinewDevice);
        // Has no duplicate check, so binding the same tag twice lists it twice.
        bindTags.add(minewDevice);

    }

    public void unbindDevice(MinewTag unbindDevice) {
        MinewDeviceManager.getInstance(mContext).unbindDevice(unbindDevice.mMinewDevice);
        // Walks from the end so removals don't shift entries not yet visited; every tag whose MAC
        // string equals the unbound device's is removed.
        for (int i = bindTags.size() - 1; i >= 0; i--) {
            MinewTag minewDevice = bindTags.get(i);
            if (minewDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue()
                    .equals(unbindDevice.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue()))
                bindTags.remove(minewDevice);
        }
    }


    public void reset() {
        MinewDeviceManager.getInstance(mContext).reset();
        // Disconnects each bound tag after the library reset, then empties the list.
        for (MinewTag minewTag : bindTags) {
            disconnect(minewTag);
        }
        bindTags.clear();
    }

    public BluetoothState checkBluetoothState() {
        return MinewDeviceManager.getInstance(mContext).checkBluetoothState();
    }


    private MinewDeviceManagerListener minewDeviceManagerListener = new MinewDeviceManagerListener() {
        @Override
        public void onUpdateBluetoothState(BluetoothState state) {

            // Only power on and off post a notification; every state is still forwarded below.
            switch (state) {
                case BluetoothStatePowerOn:
                    NotifycationTools.createNotifcation("Bluetooth On", mContext);
                    break;
                case BluetoothStatePowerOff:
                    NotifycationTools.createNotifcation("Bluetooth Off", mContext);
                    break;
            }


            if (listener != null) {
                listener.onUpdateBluetoothState(state);
            }
        }

        @Override
        public void onDeviceChangeStatus(MinewDevice minewDevice, DeviceLinkStatus status) {

            if (listener != null) {
                // The fresh MinewTag never gets setContext, so it has no nickname or find mode and
                // handles no device events.
                listener.onDeviceChangeStatus(new MinewTag(minewDevice), status);
            }


        }

        @Override
        public void onRangeDevices(List<MinewDevice> minewDevices) {

            if (listener != null) {

                // Tags are built only when a listener is set, each as a new wrapper without a
                // context.
                List<MinewTag> minewTags = new ArrayList<>();
                for (MinewDevice minewDevice : minewDevices) {
                    MinewTag minewTag = new MinewTag(minewDevice);
                    minewTags.add(minewTag);
                }


                listener.onRangeDevices(minewTags);


            }
        }

        @Override
        public void onAppearDevices(List<MinewDevice> minewDevices) {

            if (listener != null) {


            }
        }

        @Override
        public void onDisappearDevices(List<MinewDevice> minewDevices) {

            if (listener != null) {


            }
        }

        @Override
        public void onUpdateBindDevice(List<MinewDevice> minewDevices) {


            if (listener != null) {


                // Reports this manager's own bindTags, not the list the library passed in.
                listener.onUpdateBindDevice(bindTags);


            }
        }
    };

    /**
     * bindJson restores the devices. tagJson restores nickname and find mode, matched by
     * position, so both saved lists must be in the same order.
     */
    public List<MinewTag> getBindDevicesInnative(String bindJson, String tagJson) {
        List<MinewDevice> tagDevices = MinewDeviceManager.getInstance(mContext).getBindDevicesInnative(bindJson);

        List<MinewTag> savedTags = getTagDevicesInnative(tagJson);


        List<MinewTag> minewTags = new ArrayList<>();
        for (MinewDevice minewDevice : tagDevices) {
            MinewTag minewTag = new MinewTag(minewDevice);
            // setContext registers each tag's device listener, so restored tags react to events at
            // once.
            minewTag.setContext(mContext);

            minewTags.add(minewTag);
        }

        // Restore the saved find mode and nickname for each bound device
        for (int i = 0; i < savedTags.size(); i++) {

            // The loop follows savedTags' size: more saved entries than devices throws
            // IndexOutOfBoundsException, and fewer leaves the remaining tags at default settings.
            minewTags.get(i).setFindMode(savedTags.get(i).isFindMode());
            minewTags.get(i).setNickname(savedTags.get(i).getNickname());

        }

        // Replaces the list reference, so any earlier reference to bindTags no longer sees later
        // changes.
        bindTags = minewTags;
        return minewTags;

    }

    public List<MinewTag> getTagDevicesInnative(String tagJson) {
        // Restricting to @Expose fields means the parsed tags carry only find mode and nickname,
        // with no device.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Type typeToken = new TypeToken<List<MinewTag>>() {
        }.getType();
        // Gson returns null for null or empty input, which would make the caller's
        // savedTags.size() throw.
        return gson.fromJson(tagJson, typeToken);

    }
}
