/*
 * One tag's interface: values are read and written by ValueIndex, commands go out by InstrucIndex,
 * and events come back through the one listener set on it.
 */
package com.melrelix.device;

import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

/**
 * One anti-loss tag: its values, the instructions it takes and the listener for its events.
 */
public interface MinewDevice {
    MinewDeviceValue getValue(ValueIndex type);

    void setValue(MinewDeviceValue value);

    void sendInstruction(InstrucIndex type);

    void setMinewDeviceListener(MinewDeviceListener listener);
}
