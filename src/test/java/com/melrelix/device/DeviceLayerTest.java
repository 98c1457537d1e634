/*
 * Tests MinewDeviceManager and InMinewDevice below the app. It covers scan reports; binding,
 * restoring from JSON and unbinding; the connection life cycle with reconnection; instruction
 * writes and delayed setting writes; button and RSSI events; Bluetooth state; the RSSI-to-distance
 * curve; value conversion; and Parcel round trips. A Recorder is set as listener on the manager
 * and on devices, and its events list is compared as text in order.
 */
package com.melrelix.device;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {
    private MinewDeviceManager manager;
    /**
     * One recorder per test instance. Tests clear its events list just before the step they check.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // A new process comes first; the manager is then fetched for that process's app(), and its
        // listener is set before any step runs.
        newProcess();
        manager = MinewDeviceManager.getInstance(app());
        manager.setMinewDeviceManagerListener(recorder);
    }

    private static InMinewDevice device(String mac) {
        InMinewDevice device = new InMinewDevice();
        device.setMacAddress(mac);
        return device;
    }

    private static String json(Object o) {
        // Only @Expose fields are serialised, the same form the restore call reads back and the
        // tests compare.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(o);
    }

    /** A bound tag, connected through ConnectService as MinewDeviceManager starts it. */
    private InMinewDevice connectedTag() {
        // Follows the same start order as AppTestBase.startDeviceLayer. The listener is set before
        // bind and connect so their callbacks are recorded, and link completes the connection.
        connectService();
        manager.startService();
        idle(0);
        InMinewDevice device = device(MAC);
        device.setMinewDeviceListener(recorder);
        manager.bindDevice(device);
        manager.connect(device);
        link(MAC);
        return device;
    }

    @Test
    public void scanReportsTagsInRangeAndTagsThatFallSilent() {
        manager.startScan();
        // The same address advertises twice and counts once. The last two advertisers are dropped:
        // one has no service-data structure and the other has service data the scan does not
        // accept. That leaves two scanned devices.
        advertise(MAC, -55, adv1802(0x5A));
        advertise(MAC2, -66, advFFD1(0x40));
        advertise(MAC, -55, adv1802(0x5A));
        advertise("AA:BB:CC:DD:EE:03", -50, new byte[]{2, 0x01, 0x06});
        advertise("AA:BB:CC:DD:EE:04", -50, new byte[]{5, 0x16, 0x0F, 0x18, 1, 2});
        idle(3000);

        assertEquals(2, MinewDeviceManager.scannedDevices.size());
        assertTrue(recorder.events.contains("appear 2"));
        assertTrue(recorder.events.contains("range 2"));
        InMinewDevice first = (InMinewDevice) MinewDeviceManager.scannedDevices.get(0);
        assertEquals(MAC, first.getMacAddress());
        assertEquals(-55, first.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        // RSSI -55 maps to 1.01 m, and the battery comes from the advertised payload. The firmware
        // type follows which advertisement helper was used.
        assertEquals(1.01f, first.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0);
        assertEquals(0x5A, first.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        assertTrue(json(first).contains("FIRMWARE_1802"));
        InMinewDevice second = (InMinewDevice) MinewDeviceManager.scannedDevices.get(1);
        assertEquals(0x40, second.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        assertTrue(json(second).contains("FIRMWARE_FFD1"));

        // After five more seconds, only the first tag and a new address advertise, the new one
        // with a structure holding just two data bytes. MAC2, silent since the start, is reported
        // as disappeared within the next 3.5 seconds.
        idle(5000);
        advertise(MAC, -44, adv1802(0x59));
        advertise("AA:BB:CC:DD:EE:05", -50, new byte[]{3, 0x16, 0x02, 0x18});
        recorder.events.clear();
        idle(3500);
        // The first tag's values follow its latest advertisement, and -44 gives 0.11 m.
        assertEquals(0.11f, first.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0);
        assertEquals(0x59, first.getValue(ValueIndex.ValueIndex_Battery).getIntValue());
        assertTrue(recorder.events.contains("disappear 1"));
        assertTrue(recorder.events.contains("range 2"));
    }

    @Test
    public void bindRestoreUnbindAndReset() {
        connectService();
        manager.startService();
        idle(0);
        InMinewDevice device = device(MAC);
        manager.bindDevice(device);
        device.setConnected(true);
        // bindDevice marks the device bound and adds it to the static bindDevices list.
        assertTrue(device.getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertEquals(Arrays.asList(device), MinewDeviceManager.bindDevices);

        // The round trip through the saved JSON form keeps the address and the bind flag. The
        // restored device still reports not connected, though the original was connected when
        // serialised.
        List<MinewDevice> restored = manager.getBindDevicesInnative(json(MinewDeviceManager.bindDevices));
        assertEquals(1, restored.size());
        assertEquals(MAC, restored.get(0).getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
        assertTrue(restored.get(0).getValue(ValueIndex.ValueIndex_Bind).isBool());
        assertFalse(restored.get(0).getValue(ValueIndex.ValueIndex_Connected).isBool());

        manager.unbindDevice(device);
        assertTrue(MinewDeviceManager.bindDevices.isEmpty());
        assertFalse(device.getValue(ValueIndex.ValueIndex_Bind).isBool());

        InMinewDevice other = device(MAC2);
        manager.bindDevice(device);
        manager.bindDevice(other);
        // reset unbinds every device, clearing the list and each device's bind flag.
        manager.reset();
        assertTrue(MinewDeviceManager.bindDevices.isEmpty());
        assertFalse(other.getValue(ValueIndex.ValueIndex_Bind).isBool());

        manager.stopService();
        // The second stopService adds nothing: only one service connection is ever unbound.
        manager.stopService();
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void connectThenLoseTheTagThenReconnectOnItsNextAdvertisement() {
        InMinewDevice device = connectedTag();
        BluetoothGatt gatt = BaseBleManager.getInstance().getGatt(MAC);
        // Connecting an already connected device keeps the existing GATT rather than opening
        // another.
        manager.connect(device);
        assertSame(gatt, BaseBleManager.getInstance().getGatt(MAC));
        assertTrue(device.isConnected());
        // Connect callbacks arrive in this order: the value change, the link status, then the
        // bound count.
        assertEquals(Arrays.asList("ValueIndex_Connected true", "DeviceLinkStatus_Connected", "bound 1"), recorder.events);

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A GPS provider with a last known fix is set up before the loss, because the loss stamps
        // that fix and the current time on the device.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(114.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        recorder.events.clear();
        shadowOf(gatt).notifyDisconnection(MAC);

        assertFalse(device.isConnected());
        assertTrue(device.getValue(ValueIndex.ValueIndex_DisappearTime).getStringValue()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(22.5f, device.getValue(ValueIndex.ValueIndex_DisappearLati).getFloatValue(), 0);
        assertEquals(114.25f, device.getValue(ValueIndex.ValueIndex_DisappearLong).getFloatValue(), 0);
        // The dropped GATT is closed, and the same three callbacks follow with the opposite
        // values.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(Arrays.asList("ValueIndex_Connected false", "DeviceLinkStatus_Disconnected", "bound 1"), recorder.events);

        manager.startScan();
        // Once scanning, the lost bound tag's next advertisement opens a new GATT straight away.
        advertise(MAC, -60, adv1802(0x50));
        assertNotNull(BaseBleManager.getInstance().getGatt(MAC));

        // Turning auto processing off drops that GATT and stops advertisements from reconnecting
        // the tag.
        manager.setDisableAutoProcessing(true);
        assertNull(BaseBleManager.getInstance().getGatt(MAC));
        advertise(MAC, -60, adv1802(0x50));
        assertNull(BaseBleManager.getInstance().getGatt(MAC));
    }

    @Test
    public void instructionsAndDelayedSettingsAreWrittenToTheTag() {
        InMinewDevice device = connectedTag();
        BluetoothGatt gatt = BaseBleManager.getInstance().getGatt(MAC);
        recorder.events.clear();

        device.sendInstruction(InstrucIndex.InstrucIndex_Search);
        // Each instruction is a single write: Search writes 0x02 and CancelSearch writes 0x00.
        // Every send is reported with its success flag.
        assertArrayEquals(new byte[]{0x02}, shadowOf(gatt).getLatestWrittenBytes());
        device.sendInstruction(InstrucIndex.InstrucIndex_CancelSearch);
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes());
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertHigh);
        device.sendInstruction(InstrucIndex.InstrucIndex_LoseAlertNone);
        assertEquals(Arrays.asList("sent InstrucIndex_Search true", "sent InstrucIndex_CancelSearch true",
                "sent InstrucIndex_LoseAlertHigh true", "sent InstrucIndex_LoseAlertNone true"), recorder.events);

        // Setting changes wait ten seconds, and a second change restarts the wait. So 9.5 s after
        // the change to 2 nothing new has been written, and at 10 s one write goes out for the
        // latest setting; the value 5 is never sent on its own.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 5));
        idle(1000);
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDistance, 2));
        idle(9500);
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes());
        idle(500);
        assertArrayEquals(new byte[]{0x01, (byte) 0xF0}, shadowOf(gatt).getLatestWrittenBytes());

        // The alarm delay follows the same ten-second wait, after which getAlarmDelay reads the
        // new value.
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 8));
        idle(10000);
        assertArrayEquals(new byte[]{0x03, 0x40, 0x1F}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(8, device.getAlarmDelay());
    }

    @Test
    public void buttonPressAndSignalReadsReachTheListener() {
        InMinewDevice device = connectedTag();
        BluetoothGatt gatt = BaseBleManager.getInstance().getGatt(MAC);
        recorder.events.clear();

        // A button notification from the tag is reported as a received ButtonPushed instruction
        // and nothing else.
        press(gatt);
        assertEquals(Arrays.asList("received InstrucIndex_ButtonPushed"), recorder.events);

        shadowOf(gatt).setRssi(-66);
        // RSSI is read from the link as time passes. Within a second, -66 is stored, the distance
        // 3.78 m is derived and the change is reported.
        idle(1000);
        assertEquals(-66, device.getValue(ValueIndex.ValueIndex_Rssi).getIntValue());
        assertEquals(3.78f, device.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0);
        assertTrue(recorder.events.contains("ValueIndex_Rssi -66"));
    }

    @Test
    public void bluetoothSwitchingIsReported() {
        connectService();
        // STATE_TURNING_ON is not reported; only the off and on states reach the listener.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        idle(0);
        assertEquals(Arrays.asList("BluetoothStatePowerOff", "BluetoothStatePowerOn"), recorder.events);
    }

    @Test
    public void rssiToDistanceFollowsItsCurve() {
        InMinewDevice device = new InMinewDevice();
        // RSSI 0 gives distance -1. Otherwise the distance rises as the signal weakens: -44, -55
        // and -66 give 0.11, 1.01 and 3.78.
        int[] rssis = {0, -44, -55, -66};
        float[] distances = {-1f, 0.11f, 1.01f, 3.78f};
        for (int i = 0; i < rssis.length; i++) {
            device.setRssi(rssis[i]);
            assertEquals(distances[i], device.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0);
        }
    }

    @Test
    public void valuesAreMirroredIntoEveryForm() {
        MinewDeviceValue name = MinewDeviceValue.index(ValueIndex.ValueIndex_Name, null);
        // A null name is stored as "N/A", in its byte form as well.
        assertEquals("N/A", name.getStringValue());
        assertArrayEquals("N/A".getBytes(), name.getDataValue());

        MinewDeviceValue rssi = MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, -65);
        assertEquals(-65f, rssi.getFloatValue(), 0);
        assertEquals("-65", rssi.getStringValue());

        MinewDeviceValue distance = MinewDeviceValue.index(ValueIndex.ValueIndex_Distance, 2.7f);
        // Each value is mirrored into int, float, string and byte forms. Float to int truncates,
        // so 2.7 gives 2, and a true bool reads as 1 and "true".
        assertEquals(2, distance.getIntValue());
        assertEquals("2.7", distance.getStringValue());

        MinewDeviceValue connected = MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, true);
        assertEquals(1, connected.getIntValue());
        assertEquals("true", connected.getStringValue());
    }

    @Test
    public void parcelRoundTripKeepsEveryValue() {
        InMinewDevice device = device(MAC);
        device.setRssi(-66);
        device.setBattery(77);
        device.setDisappearTime("2026-12-15 10:30:00");
        device.setDisappearLati(22.5f);
        device.setConnected(true);
        device.setFirmware(InMinewDevice.Firmware.FIRMWARE_FFD1);
        device.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Name, "Keys"));

        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the first written
        // byte.
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InMinewDevice copy = InMinewDevice.CREATOR.createFromParcel(parcel);

        // Equal exposed JSON means every saved value survived the round trip, including the
        // firmware enum. The distance is rebuilt from RSSI -66 as 3.78 m.
        assertEquals(json(device), json(copy));
        assertTrue(json(copy).contains("FIRMWARE_FFD1"));
        assertEquals(3.78f, copy.getValue(ValueIndex.ValueIndex_Distance).getFloatValue(), 0);
        // The copy still routes AlarmDelay into getAlarmDelay.
        copy.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AlarmDelay, 5));
        assertEquals(5, copy.getAlarmDelay());
    }

    @Test
    public void bluetoothStateFollowsTheHardwareAndTheAdapter() {
        // Without the LE feature the state is NotSupported, whatever the adapter does. With it,
        // the adapter's enabled flag picks PowerOn or PowerOff.
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
    }
}
