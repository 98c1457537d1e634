/*
 * Wraps one device property tagged by a ValueIndex and stores it in several views at once (string,
 * int, float, bool, bytes), so callers can read whichever form they need. Instances come from the
 * static index factory, since the constructor is private; the constructor chooses which views to
 * fill from the index and casts the argument to the type that index expects. The setters change a
 * single view and leave the others as they were, so after a setter the views can disagree.
 */
package com.melrelix.device;

import com.melrelix.device.enums.ValueIndex;

public class MinewDeviceValue {
    /**
     * index主要是对应ValueIndex
     */
    private ValueIndex index;

    /**
     * stringValue用户获取UI显示参数
     */
    private String stringValue;

    /**
     * floatValue主要处理RSSI以及相关的识参数
     */
    private float floatValue;
    /**
     * intValue主要处理电池电量以及其他int参数
     */
    private int intValue;
    /**
     * dataValue主要是处理data类型参数
     */
    private byte[] dataValue;
    /**
     * bool主要是一些boolean参数
     */
    private boolean bool;


    /**
     * The argument must be the boxed type the index expects; e.g. Distance casts to float, so
     * passing an Integer throws ClassCastException. Indexes with no case here keep only index set,
     * with the other fields at their defaults.
     */
    private MinewDeviceValue(ValueIndex index, Object object) {
        this.index = index;

        switch (index) {
            case ValueIndex_Name:
                String name = (String) object;
                // A null or empty name becomes "N/A"; dataValue holds its bytes in the platform
                // default charset.
                if (null == name || "".equals(name)) {
                    name = "N/A";
                }
                this.stringValue = name;
                this.dataValue = name.getBytes();
                break;
            case ValueIndex_HeadImage:
                this.dataValue = (byte[]) object;
                break;
            case ValueIndex_DeviceId:
                this.stringValue = (String) object;
                break;

            case ValueIndex_MacAddress:
                this.stringValue = (String) object;
                break;

            // Integer kinds fill all three numeric and text views; e.g. -65 gives intValue -65,
            // floatValue -65.0 and stringValue "-65".
            case ValueIndex_Rssi:
                this.intValue = (int) object;
                this.floatValue = this.intValue;
                this.stringValue = intValue + "";
                break;

            case ValueIndex_Mode:
                this.intValue = (int) object;
                this.floatValue = this.intValue;
                this.stringValue = intValue + "";
                break;
            // The int view truncates toward zero; e.g. 2.7 gives intValue 2 and stringValue "2.7".
            case ValueIndex_Distance:
                this.floatValue = (float) object;
                this.intValue = (int) this.floatValue;
                this.stringValue = floatValue + "";
                break;
            case ValueIndex_Battery:
                this.intValue = (int) object;
                this.floatValue = this.intValue;
                this.stringValue = intValue + "";
                break;
            // Boolean kinds map true to 1 and false to 0 in both numeric views, with stringValue
            // "true" or "false".
            case ValueIndex_Bind:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            // Only the string view is set here, so the numeric views of a DisappearTime value stay
            // 0.
            case ValueIndex_DisappearTime:
                this.stringValue = (String) object;
                break;
            case ValueIndex_DisappearLong:
                this.floatValue = (float) object;
                this.intValue = (int) this.floatValue;
                this.stringValue = floatValue + "";
                break;
            case ValueIndex_DisappearLati:
                this.floatValue = (float) object;
                this.intValue = (int) this.floatValue;
                this.stringValue = floatValue + "";
                break;
            case ValueIndex_Connected:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            case ValueIndex_DeviceLoseAlert:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            case ValueIndex_Search:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            case ValueIndex_AppLoseAlert:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            case ValueIndex_FeatureSupport:
                this.bool = (boolean) object;
                if (bool) {
                    this.intValue = 1;
                    this.floatValue = 1;
                } else {
                    this.intValue = 0;
                    this.floatValue = 0;
                }
                this.stringValue = String.valueOf(bool);
                break;
            case ValueIndex_AlarmDistance:
                this.intValue = (int) object;
                this.floatValue = this.intValue;
                this.stringValue = intValue + "";
                break;
            case ValueIndex_AlarmDelay:
                this.intValue = (int) object;
                this.floatValue = this.intValue;
                this.stringValue = intValue + "";
                break;

            default:
                break;
        }
    }

    /**
     * The type parameter only shapes the call site; the value is passed on as Object, so a wrong
     * type fails at run time in the constructor, not at compile time.
     */
    public static <T> MinewDeviceValue index(ValueIndex index,
                                                             T value) {
        return new MinewDeviceValue(index, value);
    }

    public boolean isBool() {
        return bool;
    }

    public void setBool(boolean bool) {
        this.bool = bool;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(float floatValue) {
        this.floatValue = floatValue;
    }

    public ValueIndex getIndex() {
        return index;
    }

    public void setIndex(ValueIndex index) {
        this.index = index;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Returns the stored array itself, so changes made to it change this value.
     */
    public byte[] getDataValue() {
        return dataValue;
    }

    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

}
