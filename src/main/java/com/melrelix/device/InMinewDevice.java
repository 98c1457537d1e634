/*
 * Holds the state of one BLE tag and turns requests on it into characteristic writes that
 * BaseBleManager sends to its macAddress. Callers read and change state through getValue and
 * setValue, keyed by ValueIndex. sendInstruction sets a matching flag and writes a command.
 * setRssi also derives distance from signal strength. Alarm distance and delay changes are stored
 * at once, but alarmHandler writes them to the tag ten seconds later, and a newer change in that
 * window replaces the waiting one. Parcelable copies the fields in one fixed order.
 */
package com.melrelix.device;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.melrelix.device.ble.BleUuids;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

public class InMinewDevice implements Parcelable, MinewDevice {


    /**
     * Parceled by ordinal, so the order of these constants decides what a parcel's int reads back
     * as.
     */
    public enum Firmware {
        FIRMWARE_1802,
        FIRMWARE_FFD1;
    }

    @Expose
    private String name;
    @Expose
    private byte[] headImage;
    @Expose
    private String deviceId;
    @Expose
    private String macAddress;
    @Expose
    private int rssi;
    @Expose
    private int mode;
    @Expose
    private float distance;
    @Expose
    private int battery;
    @Expose
    private boolean bind;
    @Expose
    private String disappearTime;
    @Expose
    private float disappearLong;
    @Expose
    private float disappearLati;
    @Expose
    private boolean connected;
    @Expose
    private boolean deviceLoseAlert;
    @Expose
    private boolean search;
    @Expose
    private boolean appLoseAlert;
    @Expose
    private boolean alertFlag;
    @Expose
    private long timestamp;
    @Expose
    private boolean featureSupport;
    /**
     * Default level 6, which the handler maps to 0 before writing it.
     */
    @Expose
    private int alarmDistance = 6;
    /**
     * Default delay 8, which the handler would send as 8000 ms, hex 1f40.
     */
    @Expose
    private int alarmDelay = 8;

    @Expose
    private Firmware firmware;

    /**
     * Only stored and returned here; nothing in this class calls it.
     */
    private MinewDeviceListener listener;

    /**
     * Built in the constructor on the calling thread's Looper, so a device must be created on a
     * thread that has one, or the Handler constructor throws.
     */
    private Handler alarmHandler;

    /**
     * Shared by every instance and passed straight to writeCharacteristic, so their contents must
     * stay unchanged.
     */
    private static final byte[] searchOnPayload = new byte[]{0x02};
    private static final byte[] searchOffPayload = new byte[]{0x00};

    public MinewDeviceListener getListener() {
        return listener;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Keeps distance in step with rssi. setDistance alone leaves rssi as it was.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        setDistance((float) rssiToDistance(rssi));
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setDisappearLong(float disappearLong) {
        this.disappearLong = disappearLong;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDisappearLati(float disappearLati) {
        this.disappearLati = disappearLati;
    }

    public void setDisappearTime(String disappearTime) {
        this.disappearTime = disappearTime;
    }

    public void setAlertFlag(boolean alertFlag) {
        this.alertFlag = alertFlag;
    }

    public boolean isConnected() {
        return connected;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setFeatureSupport(boolean featureSupport) {
        this.featureSupport = featureSupport;
    }

    /**
     * Rounds with Math.round to the nearest hundredth: 1.01076 becomes 101, then 1.01. The string
     * step only pads the fraction with zeros, for example "1.0" to "1.00", and that text parses
     * back to the same double.
     */
    private double roundToTwoDecimals(double d) {
        String str = (Math.round(d * 100) / 100.0) + "";
        int index = str.indexOf('.');
        if (index < 0) {
            index = str.length();
            str = str + '.';
        }
        // Appends zeros until there are two digits after the point.
        while (str.length() <= index + 2) {
            str += '0';
        }
        return Double.parseDouble(str);
    }

    /**
     * Returns -1.0 when rssi is 0. Otherwise it scales rssi against -55, applies one of two
     * curves, and rounds the result to two decimals.
     */
    private double rssiToDistance(int rssi) {
        if (rssi == 0) {
            return -1.0;
        } else {
            // A value of -55 gives exactly 1.0. Weaker, more negative signals give more than 1,
            // and stronger ones give less. A positive rssi gives a negative ratio, which takes the
            // first branch.
            double ratio = rssi * 1.0 / -55;
            if (ratio < 1.0) {
                // Stronger than -55, the result is the ratio to the tenth power: -44 gives 0.8,
                // 0.8^10 is about 0.1074, and that rounds to 0.11.
                return roundToTwoDecimals(Math.pow(ratio, 10));
            } else {
                // At -55 or weaker: -55 gives 0.89976 + 0.111 = 1.01076, which rounds to 1.01. -66
                // gives ratio 1.2, 1.2^7.7095 is about 4.078, and 0.89976 * 4.078 + 0.111 is about
                // 3.78.
                double accuracy = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
                return roundToTwoDecimals(accuracy);
            }
        }
    }

    public InMinewDevice() {
        alarmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what picks the setting, 0 for distance and 1 for delay; any other code does
                // nothing.
                int type = msg.what;
                // obj must be the Integer that setValue boxed; this cast unboxes it.
                int value = (int) msg.obj;
                switch (type) {
                    case 0:
                        // Map the alarm distance level to the value written to the tag
                        int dValue = value;
                        // Levels 0 to 7 map to -30, -20, -16, -12, -8, -4, 0 and 4. Any other
                        // value is written as given.
                        switch (value) {
                            case 0:
                                dValue = -30;
                                break;
                            case 1:
                                dValue = -20;
                                break;
                            case 2:
                                dValue = -16;
                                break;
                            case 3:
                                dValue = -12;
                                break;
                            case 4:
                                dValue = -8;
                                break;
                            case 5:
                                dValue = -4;
                                break;
                            case 6:
                                dValue = 0;
                                break;
                            case 7:
                                dValue = 4;
                                break;
                        }
                        // The second byte is the low eight bits in two's complement. For example,
                        // level 0 gives -30, which is 0xE2, so the payload is {0x01, 0xE2}.
                        byte[] bytes = new byte[]{0x01, (byte) (dValue & 0x000000FF)};
                        Log.e("tagdistance","writetodevice");
                        // Uses macAddress as it is when the message runs, ten seconds after
                        // setValue.
                        BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.SETTINGS_SERVICE, BleUuids.SETTINGS_CHARACTERISTIC,
                                bytes);
                        break;
                    case 1:
                        // Alarm delay in milliseconds, low byte first
                        // Zero would give the hex string "00", too short for the two-byte reads
                        // below, so it is sent as 1 second.
                        if (value == 0){
                            value = 1;
                        }
                        // value * 1000 in hex, padded to an even number of digits: 8 gives 8000,
                        // "1f40", and 1 gives 1000, "3e8", which is padded to "03e8".
                        String hexString = Integer.toHexString(value * 1000);
                        if (hexString.length() % 2 != 0) {
                            hexString = "0" + hexString;
                        }
                        // d1 is the first two hex digits and d2 the next two. "1f40" gives d1 0x1F
                        // and d2 0x40, so data is {0x03, 0x40, 0x1F}.
                        int d1 = Integer.parseInt(hexString.substring(0, 2), 16);
                        int d2 = Integer.parseInt(hexString.substring(2, 4), 16);
                        byte[] data = new byte[]{0x03, (byte) d2, (byte) d1};
                        Log.e("tagdeley","writetodevice");
                        BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.SETTINGS_SERVICE, BleUuids.SETTINGS_CHARACTERISTIC,
                                data);
                        break;

                }

            }
        };
    }

    /**
     * Reads must follow writeToParcel's order and types exactly. The listener is not restored and
     * stays null on a device read from a parcel; alarmHandler is made anew, as in the constructor
     * above.
     */
    protected InMinewDevice(Parcel in) {
        this();
        name = in.readString();
        headImage = in.createByteArray();
        deviceId = in.readString();
        macAddress = in.readString();
        rssi = in.readInt();
        mode = in.readInt();
        distance = in.readFloat();
        battery = in.readInt();
        bind = in.readByte() != 0;
        disappearTime = in.readString();
        disappearLong = in.readFloat();
        disappearLati = in.readFloat();
        connected = in.readByte() != 0;
        deviceLoseAlert = in.readByte() != 0;
        search = in.readByte() != 0;
        appLoseAlert = in.readByte() != 0;
        alertFlag = in.readByte() != 0;
        timestamp = in.readLong();
        alarmDistance = in.readInt();
        alarmDelay = in.readInt();
        featureSupport = in.readByte() != 0;
        int tmpIndex = in.readInt();
        // Turns the ordinal back into a constant, or into null for the -1 that writeToParcel
        // writes when firmware is null.
        firmware = tmpIndex == -1 ? null : Firmware.values()[tmpIndex];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match the Parcel constructor. Booleans go out as one byte, 1 or 0,
        // and a null headImage comes back as null.
        dest.writeString(this.name);
        dest.writeByteArray(this.headImage);
        dest.writeString(this.deviceId);
        dest.writeString(this.macAddress);
        dest.writeInt(this.rssi);
        dest.writeInt(this.mode);
        dest.writeFloat(this.distance);
        dest.writeInt(this.battery);
        dest.writeByte(this.bind ? (byte) 1 : (byte) 0);
        dest.writeString(this.disappearTime);
        dest.writeFloat(this.disappearLong);
        dest.writeFloat(this.disappearLati);
        dest.writeByte(this.connected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.deviceLoseAlert ? (byte) 1 : (byte) 0);
        dest.writeByte(this.search ? (byte) 1 : (byte) 0);
        dest.writeByte(this.appLoseAlert ? (byte) 1 : (byte) 0);
        dest.writeByte(this.alertFlag ? (byte) 1 : (byte) 0);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.alarmDistance);
        dest.writeInt(this.alarmDelay);
        dest.writeByte(this.featureSupport ? (byte) 1 : (byte) 0);
        dest.writeInt(this.firmware == null ? -1 : this.firmware.ordinal());
    }

    /**
     * Rebuilds devices through the Parcel constructor, which also needs a thread with a Looper
     * because it runs the default constructor.
     */
    public static final Parcelable.Creator<InMinewDevice> CREATOR = new Parcelable.Creator<InMinewDevice>() {
        @Override
        public InMinewDevice createFromParcel(Parcel source) {
            return new InMinewDevice(source);
        }

        @Override
        public InMinewDevice[] newArray(int size) {
            return new InMinewDevice[size];
        }
    };

    public int getAlarmDistance() {
        return alarmDistance;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    @Override
    public MinewDeviceValue getValue(ValueIndex type) {
        // Stays null for any index that has no case below. timestamp, alertFlag and firmware
        // cannot be read through this method.
        MinewDeviceValue value = null;
        switch (type) {
            case ValueIndex_Name:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Name, name);
                break;
            case ValueIndex_HeadImage:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_HeadImage, headImage);
                break;
            case ValueIndex_DeviceId:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceId, deviceId);
                break;
            case ValueIndex_MacAddress:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_MacAddress, macAddress);
                break;
            case ValueIndex_Rssi:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, rssi);
                break;
            case ValueIndex_Mode:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Mode, mode);
                break;
            case ValueIndex_Distance:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Distance, distance);
                break;
            case ValueIndex_Battery:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Battery, battery);
                break;
            case ValueIndex_Bind:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Bind, bind);
                break;
            case ValueIndex_DisappearTime:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_DisappearTime, disappearTime);
                break;
            case ValueIndex_DisappearLong:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_DisappearLong, disappearLong);
                break;
            case ValueIndex_DisappearLati:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_DisappearLati, disappearLati);
                break;
            case ValueIndex_Connected:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, connected);
                break;
            case ValueIndex_DeviceLoseAlert:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_DeviceLoseAlert, deviceLoseAlert);
                break;
            case ValueIndex_Search:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_Search, search);
                break;
            case ValueIndex_AppLoseAlert:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, appLoseAlert);
                break;
            case ValueIndex_FeatureSupport:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_FeatureSupport, featureSupport);
                break;
            case ValueIndex_AlarmDistance:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, alarmDistance);
                break;
            case ValueIndex_AlarmDelay:
                value = MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, alarmDelay);
                break;
        }
        return value;
    }

    @Override
    public void setValue(MinewDeviceValue value) {
        // Only the indexes below change state. Any other index, such as Rssi or Battery, is
        // ignored.
        ValueIndex type = value.getIndex();
        Message message = Message.obtain();
        switch (type) {
            case ValueIndex_Name:
                name = value.getStringValue();
                break;
            case ValueIndex_HeadImage:
                headImage = value.getDataValue();
                break;
            case ValueIndex_Mode:
                mode = value.getIntValue();
                break;
            case ValueIndex_Distance:
                distance = value.getFloatValue();
                break;
            case ValueIndex_Bind:
                bind = value.isBool();
                break;
            case ValueIndex_Connected:
                connected = value.isBool();
                break;
            case ValueIndex_AppLoseAlert:
                appLoseAlert = value.isBool();
                break;
            case ValueIndex_AlarmDistance:
                alarmDistance = value.getIntValue();
                // Cancels a distance write that is still waiting, so a burst of changes within ten
                // seconds sends only the last level. The field updates at once, so getValue shows
                // the new level before the tag receives it.
                alarmHandler.removeMessages(0);
                message.obj = value.getIntValue();
                message.what = 0;
                alarmHandler.sendMessageDelayed(message, 10000);
                break;
            case ValueIndex_AlarmDelay:
                alarmDelay = value.getIntValue();
                // Same delay-and-replace for the alarm delay, on its own message code, so a
                // distance write and a delay write never cancel each other.
                alarmHandler.removeMessages(1);
                message.obj = value.getIntValue();
                message.what = 1;
                alarmHandler.sendMessageDelayed(message, 10000);
                break;

        }
    }

    @Override
    public void sendInstruction(InstrucIndex type) {
        switch (type) {
            case InstrucIndex_Search:
                // Each instruction sets its flag before writing. The flag records the request and
                // is not confirmed by the tag.
                search = true;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.SEARCH_SERVICE, BleUuids.ALERT_CHARACTERISTIC, searchOnPayload);
                break;
            case InstrucIndex_CancelSearch:
                search = false;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.SEARCH_SERVICE, BleUuids.ALERT_CHARACTERISTIC, searchOffPayload);
                break;
            case InstrucIndex_LoseAlertHigh:
                deviceLoseAlert = true;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.LOSE_ALERT_SERVICE, BleUuids.ALERT_CHARACTERISTIC, new byte[]{0x02});
                break;
            case InstrucIndex_LoseAlertNone:
                deviceLoseAlert = false;
                BaseBleManager.getInstance().writeCharacteristic(macAddress, BleUuids.LOSE_ALERT_SERVICE, BleUuids.ALERT_CHARACTERISTIC, new byte[]{0x00});
                break;

        }

    }

    @Override
    public void setMinewDeviceListener(MinewDeviceListener listener) {
        // Replaces any earlier listener. Passing null clears it.
        this.listener = listener;
    }

}
