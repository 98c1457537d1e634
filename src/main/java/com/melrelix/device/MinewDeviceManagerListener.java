/*
 * Callbacks for the whole manager: Bluetooth power, one tag's link change, and the scan's range,
 * appear and disappear lists plus the bound list, each list passed whole.
 */
package com.melrelix.device;

import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;

import java.util.List;

/**
 * Events of the manager: Bluetooth state, link changes, the scanned lists and the bound list.
 */
public interface MinewDeviceManagerListener {
    void onUpdateBluetoothState(BluetoothState state);

    void onDeviceChangeStatus(MinewDevice minewDevice, DeviceLinkStatus status);

    void onRangeDevices(List<MinewDevice> minewDevices);

    void onAppearDevices(List<MinewDevice> minewDevices);

    void onDisappearDevices(List<MinewDevice> minewDevices);

    /**
     * ConnectService sends the full bound list after every link change.
     */
    void onUpdateBindDevice(List<MinewDevice> minewDevices);
}
