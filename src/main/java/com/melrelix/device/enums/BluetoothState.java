/*
 * The three Bluetooth adapter states reported to the manager's listener.
 */
package com.melrelix.device.enums;

public enum BluetoothState {
    BluetoothStatePowerOn,
    BluetoothStatePowerOff,
    BluetoothStateNotSupported
}
