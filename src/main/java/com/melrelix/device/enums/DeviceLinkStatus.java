/*
 * A tag's link state, sent with each connect or disconnect.
 */
package com.melrelix.device.enums;

public enum DeviceLinkStatus {
    DeviceLinkStatus_Connected,
    DeviceLinkStatus_Disconnected
}
