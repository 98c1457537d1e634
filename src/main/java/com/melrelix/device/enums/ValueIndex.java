/*
 * Keys for every value a tag holds, read and written through MinewDevice.getValue and setValue;
 * ConnectService reports Connected and Rssi changes by these keys.
 */
package com.melrelix.device.enums;

public enum ValueIndex {
    ValueIndex_Name,
    ValueIndex_HeadImage,
    ValueIndex_DeviceId,
    ValueIndex_MacAddress,
    ValueIndex_Rssi,
    ValueIndex_Mode,
    ValueIndex_Distance,
    ValueIndex_Battery,
    ValueIndex_Bind,
    ValueIndex_DisappearTime,
    ValueIndex_DisappearLong,
    ValueIndex_DisappearLati,
    ValueIndex_Connected,
    ValueIndex_DeviceLoseAlert,
    ValueIndex_Search,
    ValueIndex_AppLoseAlert,
    ValueIndex_FeatureSupport,
    ValueIndex_AlarmDistance,
    ValueIndex_AlarmDelay
}
