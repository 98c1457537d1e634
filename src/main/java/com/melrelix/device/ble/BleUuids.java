/*
 * Constants for the tag's GATT layout, each expanded to a full 128-bit UUID from its 16-bit short
 * form.
 */
package com.melrelix.device.ble;

import java.util.UUID;

/**
 * The tag's GATT services and characteristics. The alert services take Alert Level bytes
 * (0x00 none, 0x02 high).
 */
public class BleUuids {
    /** Immediate Alert: makes the tag ring. */
    public static final UUID SEARCH_SERVICE = uuid16("1802");
    /** Link Loss: makes the tag ring when the link drops. */
    public static final UUID LOSE_ALERT_SERVICE = uuid16("1803");
    /** Alert Level, in both alert services. */
    public static final UUID ALERT_CHARACTERISTIC = uuid16("2A06");
    /** Vendor settings: alarm distance and alarm delay commands. */
    public static final UUID SETTINGS_SERVICE = uuid16("FFF0");
    /**
     * The characteristic inside SETTINGS_SERVICE that takes the settings commands.
     */
    public static final UUID SETTINGS_CHARACTERISTIC = uuid16("FFF1");
    /** Vendor button service; its characteristic notifies on each press. */
    public static final UUID BUTTON_SERVICE = uuid16("FFE0");
    /**
     * The characteristic ConnectService subscribes to for button presses.
     */
    public static final UUID BUTTON_CHARACTERISTIC = uuid16("FFE1");
    /** Client Characteristic Configuration, written to enable notifications. */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = uuid16("2902");

    /**
     * Puts the short form into the Bluetooth base UUID; for example, "1802" becomes
     * 00001802-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
