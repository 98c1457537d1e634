/*
 * Commands the app sends to a tag, plus ButtonPushed, which only comes from the tag.
 */
package com.melrelix.device.enums;

public enum InstrucIndex {
    InstrucIndex_Search,
    InstrucIndex_CancelSearch,
    InstrucIndex_LoseAlertHigh,
    InstrucIndex_LoseAlertNone,
    InstrucIndex_ButtonPushed
}
