/*
 * Callback contract for the owner of MinewTagManager, reporting Bluetooth state, link status
 * changes, and lists of ranged or bound devices, each wrapped as MinewTag.
 */
package com.ixrenex.finder.interfaces;

import com.ixrenex.finder.minewTag.MinewTag;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;

import java.util.List;

public interface MinewTagManagerListener {
    //   Bluetooth Status change
    public void onUpdateBluetoothState(BluetoothState state);

    public void onDeviceChangeStatus(MinewTag minewDevice, DeviceLinkStatus status);

    // Range devices
    public void onRangeDevices(List<MinewTag> minewDeviceList);

    public void onAppearDevices(List<MinewTag> minewDeviceList);

    public void onDisappearDevices(List<MinewTag> minewDeviceList);

    public void onUpdateBindDevice(List<MinewTag> minewDeviceList);

}
