/*
 * Callback contract that MinewTag forwards each device event to after its own handling: value
 * updates, send results and instructions received from the device.
 */
package com.ixrenex.finder.interfaces;

import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.InstrucIndex;

public interface MinewTagListener {
    public void onUpdateValue(MinewDevice minewDevice, MinewDeviceValue minewDeviceValue);

    public void onSendData(MinewDevice minewDevice, InstrucIndex instrucIndex, boolean bool);

    public void onReceiveInstructionfromDevice(InstrucIndex instrucIndex, MinewDevice minewDevice);
}
