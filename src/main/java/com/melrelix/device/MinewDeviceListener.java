/*
 * Callbacks for one tag; ConnectService calls them from its GATT callbacks for that tag.
 */
package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;

/**
 * Events of one device: a changed value, a finished write and an instruction from the tag.
 */
public interface MinewDeviceListener {
    void onUpdateValue(MinewDevice minewDevice, MinewDeviceValue minewDeviceValue);

    /**
     * success is true only when the write finished with GATT_SUCCESS.
     */
    void onSendData(MinewDevice minewDevice, InstrucIndex instrucIndex, boolean success);

    void onReceiveInstructionfromDevice(InstrucIndex instrucIndex, MinewDevice minewDevice);
}
