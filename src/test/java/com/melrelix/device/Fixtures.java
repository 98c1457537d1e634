/*
 * Sets up the conditions the device tests run under on Robolectric, and simulates a tag's radio
 * around the code under test. newProcess clears the static singletons and resets static state,
 * connectService routes bindService to a created ConnectService, and idle advances the main
 * looper's clock. A tag works in stages: advertise feeds scan results to whatever ScanCallbacks
 * the code has registered. link expects BaseBleManager to already hold a gatt for that address,
 * gives that gatt its services and reports the connection. press then fires a button notification
 * through the gatt's callback. Recorder turns every listener callback into a string, so tests can
 * compare event sequences.
 */
package com.melrelix.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;


import com.ixrenex.finder.minewTag.MinewTagManager;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.ble.BleUuids;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.service.ConnectService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** What the tests share: a fresh process, the system's part in binding, and a tag's radio. */
public final class Fixtures {
    /**
     * Two distinct addresses for tests that need one tag or two; advertise and link take any
     * address that getRemoteDevice accepts.
     */
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    public static final String MAC2 = "AA:BB:CC:DD:EE:02";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the singletons that the app keeps, as a new process would. */
    public static void newProcess() {
        // Only the static references are cleared; instances a test already holds stay as they are,
        // so call this before the code under test touches these managers.
        ReflectionHelpers.setStaticField(MinewDeviceManager.class, "single", null);
        ReflectionHelpers.setStaticField(MinewTagManager.class, "single", null);
        ReflectionHelpers.setStaticField(BaseBleManager.class, "single", null);
        // A static flag that would otherwise carry over from an earlier test in the same JVM.
        MinewTagManager.takepicture = false;
        // Every test starts with the shadow adapter enabled; a test that needs Bluetooth off must
        // disable it after this call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates ConnectService and hands its binder to whoever binds it, as the system does. */
    public static ConnectService connectService() {
        // setupService also runs the service's onCreate, so the returned service is already
        // created.
        ConnectService service = Robolectric.setupService(ConnectService.class);
        // onBind is called once, with a null Intent, and that one binder is handed to every later
        // bind of this component; without this mapping, bindService would not reach this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ConnectService.class), service.onBind(null));
        return service;
    }

    public static void idle(long millis) {
        // Runs posted tasks whose time falls within the window: a task delayed by 500 ms runs on
        // idle(500) but not on idle(499).
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** An advertisement of a 0x1802 tag: flags, then service data 02 18 battery. */
    public static byte[] adv1802(int battery) {
        // The cast keeps only the low eight bits, so a battery of 300 arrives as 44.
        return new byte[]{2, 0x01, 0x06, 5, 0x16, 0x02, 0x18, (byte) battery, 0x00};
    }

    /** An advertisement of a 0xFFD1 tag, battery in the eighth byte of the service data. */
    public static byte[] advFFD1(int battery) {
        return new byte[]{9, 0x16, (byte) 0xD1, (byte) 0xFF, 1, 2, 3, 4, 5, (byte) battery};
    }

    /** Hands an advertisement to the callbacks that the scan registered. */
    public static void advertise(String mac, int rssi, byte[] adv) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The timestamp is 0, and each call builds a fresh ScanResult for the given rssi.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(adv), rssi, 0);
        // Delivery is synchronous on the test thread; if no scan is registered there are no
        // callbacks, and the advertisement is silently dropped.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Each characteristic gets a CLIENT_CONFIG_DESCRIPTOR descriptor and no permissions; the same
     * characteristic UUID can sit under several services, as ALERT_CHARACTERISTIC does in link.
     */
    private static BluetoothGattService service(UUID uuid, UUID characteristic, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR, 0));
        service.addCharacteristic(c);
        return service;
    }

    /** The tag answers the connection that ConnectService opened, offering its services. */
    public static BluetoothGatt link(String mac) {
        // The gatt must already exist for mac, meaning the code under test has started connecting;
        // link does not open one itself.
        BluetoothGatt gatt = BaseBleManager.getInstance().getGatt(mac);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        // Two services share ALERT_CHARACTERISTIC, so a lookup by characteristic UUID alone is
        // ambiguous and has to go through the service.
        shadow.addDiscoverableService(service(BleUuids.SEARCH_SERVICE, BleUuids.ALERT_CHARACTERISTIC, write));
        shadow.addDiscoverableService(service(BleUuids.LOSE_ALERT_SERVICE, BleUuids.ALERT_CHARACTERISTIC, write));
        shadow.addDiscoverableService(service(BleUuids.SETTINGS_SERVICE, BleUuids.SETTINGS_CHARACTERISTIC, write));
        BluetoothGattService button = service(BleUuids.BUTTON_SERVICE, BleUuids.BUTTON_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(button);
        // The shadow permits notification only on characteristics named here, so only the button
        // characteristic can have notifications enabled.
        shadow.allowCharacteristicNotification(button.getCharacteristic(BleUuids.BUTTON_CHARACTERISTIC));
        // The connection is reported last, after the four services are added, so whatever the
        // connection triggers can already discover them.
        shadow.notifyConnection(mac);
        return gatt;
    }

    /** A press of the tag's button. */
    public static void press(BluetoothGatt gatt) {
        // This calls the callback directly and synchronously. The characteristic's value is never
        // set by Fixtures. If link has not run, or the button service is not found, the chained
        // lookup throws a NullPointerException.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(BleUuids.BUTTON_SERVICE).getCharacteristic(BleUuids.BUTTON_CHARACTERISTIC));
    }

    /** Writes down every listener call as a short line. */
    public static class Recorder implements MinewDeviceListener, MinewDeviceManagerListener {
        /**
         * Entries are in call order, for example "sent X true", "range 2" or "bound 1", where X is
         * the InstrucIndex text.
         */
        public final List<String> events = new ArrayList<>();

        @Override
        public void onUpdateValue(MinewDevice device, MinewDeviceValue value) {
            // The value's index and its string value, separated by one space.
            events.add(value.getIndex() + " " + value.getStringValue());
        }

        @Override
        public void onSendData(MinewDevice device, InstrucIndex index, boolean success) {
            events.add("sent " + index + " " + success);
        }

        @Override
        public void onReceiveInstructionfromDevice(InstrucIndex index, MinewDevice device) {
            events.add("received " + index);
        }

        @Override
        public void onUpdateBluetoothState(BluetoothState state) {
            // Bluetooth states, and link statuses below, are recorded as bare toString text with
            // no prefix, unlike the other events.
            events.add(state.toString());
        }

        @Override
        public void onDeviceChangeStatus(MinewDevice device, DeviceLinkStatus status) {
            events.add(status.toString());
        }

        @Override
        public void onRangeDevices(List<MinewDevice> devices) {
            events.add("range " + devices.size());
        }

        @Override
        public void onAppearDevices(List<MinewDevice> devices) {
            events.add("appear " + devices.size());
        }

        @Override
        public void onDisappearDevices(List<MinewDevice> devices) {
            events.add("disappear " + devices.size());
        }

        @Override
        public void onUpdateBindDevice(List<MinewDevice> devices) {
            events.add("bound " + devices.size());
        }
    }
}
