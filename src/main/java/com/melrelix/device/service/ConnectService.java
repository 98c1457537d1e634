/*
 * A bound service that owns the GATT connections to tags: connect opens one with a per-device
 * TagCallback and stores it in BaseBleManager by MAC, and disConnect removes and closes it. The
 * callback drives everything after that. On connect it marks the device, discovers services to
 * subscribe to button presses, and starts a one-second RSSI poll on the main looper. On disconnect
 * it clears the stored connection, records the time and place of loss, and reports to both
 * listeners. Bluetooth power changes come through a receiver registered for the service's whole
 * lifetime.
 */
package com.melrelix.device.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.device.InMinewDevice;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceListener;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.MinewDeviceManagerListener;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.ble.BleUuids;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.DeviceLinkStatus;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps one GATT connection for each bound tag, reads its signal while connected and reports
 * link, button, write and Bluetooth state events to the device's and the manager's listeners.
 */
public class ConnectService extends Service {
    /**
     * Delay in milliseconds between RSSI reads while connected.
     */
    private static final long RSSI_PERIOD = 1000;

    private final IBinder mBinder = new ConnectBinder();
    /**
     * Bound to the main looper, so the RSSI polling loop runs on the main thread rather than on
     * the GATT callback thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Local binder: clients in the same process get this service object directly.
     */
    public class ConnectBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON and STATE_OFF are reported; the turning-on and turning-off steps and
            // the ERROR default are dropped.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            MinewDeviceManagerListener listener = managerListener();
            // Events are dropped while the manager has no listener.
            if (listener == null) {
                return;
            }
            if (state == BluetoothAdapter.STATE_ON) {
                listener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOn);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                listener.onUpdateBluetoothState(BluetoothState.BluetoothStatePowerOff);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and removed in onDestroy, so each registration
        // has exactly one unregister.
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Opens a GATT connection to the tag, unless one is already open or being opened.
     */
    public void connect(MinewDevice device) {
        // Only InMinewDevice works here; any other MinewDevice fails the cast with a
        // ClassCastException.
        InMinewDevice inDevice = (InMinewDevice) device;
        String mac = inDevice.getMacAddress();
        BaseBleManager bleManager = BaseBleManager.getInstance();
        // Any stored connection, even one still connecting, blocks a second attempt, so repeated
        // calls open only one GATT per MAC.
        if (bleManager.getGatt(mac) != null) {
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // autoConnect false asks for a direct connection attempt now, rather than waiting in the
        // background for the tag to appear.
        BluetoothGatt gatt = adapter.getRemoteDevice(mac).connectGatt(this, false, new TagCallback(inDevice));
        if (gatt != null) {
            // Stored before any callback arrives, which is what lets the duplicate check above
            // cover the connecting phase.
            bleManager.addGatt(mac, gatt);
        }
    }

    public void disConnect(MinewDevice device) {
        // Removed before closing, so the RSSI loop and the disconnect handler no longer treat it
        // as this tag's connection.
        BluetoothGatt gatt = BaseBleManager.getInstance().removeGatt(((InMinewDevice) device).getMacAddress());
        if (gatt != null) {
            // close unregisters the callback, so no disconnected event follows and no loss is
            // recorded or reported for this disconnect.
            gatt.close();
        }
    }

    private MinewDeviceManagerListener managerListener() {
        return MinewDeviceManager.getInstance(this).getMinewDeviceManagerListener();
    }

    private void reportLink(InMinewDevice device, boolean connected) {
        // The device listener hears the Connected value first; then the manager listener gets the
        // link status and the whole bound list.
        MinewDeviceListener listener = device.getListener();
        if (listener != null) {
            listener.onUpdateValue(device, MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, connected));
        }
        MinewDeviceManagerListener managerListener = managerListener();
        if (managerListener != null) {
            managerListener.onDeviceChangeStatus(device, connected
                    ? DeviceLinkStatus.DeviceLinkStatus_Connected : DeviceLinkStatus.DeviceLinkStatus_Disconnected);
            managerListener.onUpdateBindDevice(MinewDeviceManager.bindDevices);
        }
    }

    /**
     * Records when and where the tag was lost: the time as text and the phone's last known
     * location, from GPS, else the network.
     */
    private void markDisappeared(InMinewDevice device) {
        // The time is stored as text in the default locale and time zone, not as a number.
        device.setDisappearTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only last known fixes are used and no new fix is requested, so the place may be
            // older than the loss.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                // The cast to float keeps about seven significant digits, roughly 1e-5 degrees at
                // these magnitudes.
                device.setDisappearLati((float) location.getLatitude());
                device.setDisappearLong((float) location.getLongitude());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The instruction that a write to an alert service means, or null for a settings write.
     */
    private static InstrucIndex instructionOf(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Any non-zero first byte counts as high; a null or empty value counts as none.
        boolean high = value != null && value.length > 0 && value[0] != 0;
        UUID service = characteristic.getService().getUuid();
        // For example, writing {0x02} to SEARCH_SERVICE gives Search and {0x00} gives
        // CancelSearch; the same bytes on LOSE_ALERT_SERVICE give LoseAlertHigh and LoseAlertNone.
        if (BleUuids.SEARCH_SERVICE.equals(service)) {
            return high ? InstrucIndex.InstrucIndex_Search : InstrucIndex.InstrucIndex_CancelSearch;
        } else if (BleUuids.LOSE_ALERT_SERVICE.equals(service)) {
            return high ? InstrucIndex.InstrucIndex_LoseAlertHigh : InstrucIndex.InstrucIndex_LoseAlertNone;
        }
        return null;
    }

    /**
     * One callback per connect call, tied to the device it was created for; its methods run on a
     * Bluetooth binder thread, not the main thread.
     */
    private class TagCallback extends BluetoothGattCallback {
        private final InMinewDevice device;

        TagCallback(InMinewDevice device) {
            this.device = device;
        }

        /** Reads the signal every second while this gatt is still the tag's open connection. */
        private void readRssiLater(final BluetoothGatt gatt) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops once the stored connection is gone or replaced, or the device is
                    // marked disconnected, so a loop from an older connection ends when a newer
                    // one takes the MAC.
                    if (BaseBleManager.getInstance().getGatt(device.getMacAddress()) == gatt && device.isConnected()) {
                        gatt.readRemoteRssi();
                        // Rescheduled only after a passing check, so a stopped loop never restarts
                        // on its own.
                        readRssiLater(gatt);
                    }
                }
            }, RSSI_PERIOD);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Marked connected before the poll is scheduled, so the first tick one second
                // later passes the isConnected check.
                device.setConnected(true);
                // Discovery must finish before onServicesDiscovered can enable the button
                // notification.
                gatt.discoverServices();
                readRssiLater(gatt);
                reportLink(device, true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A failed attempt to reach a tag that was already lost reports nothing again.
                boolean wasConnected = device.isConnected();
                device.setConnected(false);
                // Removes the entry only if it is this gatt, so a newer connection stored for the
                // same MAC is left alone.
                if (BaseBleManager.getInstance().getGatt(device.getMacAddress()) == gatt) {
                    BaseBleManager.getInstance().removeGatt(device.getMacAddress());
                }
                // Closing frees the client; a later connect finds no stored entry and opens a
                // fresh GATT.
                gatt.close();
                if (wasConnected) {
                    // The loss is recorded before reporting, so listeners that read the device
                    // already see the new time and place.
                    markDisappeared(device);
                    reportLink(device, false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BleUuids.BUTTON_SERVICE);
            // Tags without the button service or characteristic get no press events.
            if (service == null) {
                return;
            }
            BluetoothGattCharacteristic button = service.getCharacteristic(BleUuids.BUTTON_CHARACTERISTIC);
            // setCharacteristicNotification only enables delivery on the phone; the tag starts
            // sending after the descriptor write below.
            if (button == null || !gatt.setCharacteristicNotification(button, true)) {
                return;
            }
            BluetoothGattDescriptor descriptor = button.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            MinewDeviceListener listener = device.getListener();
            // Only notifications from the button characteristic count as a press; any other change
            // is ignored, and so is the notified value itself.
            if (listener != null && BleUuids.BUTTON_CHARACTERISTIC.equals(characteristic.getUuid())) {
                listener.onReceiveInstructionfromDevice(InstrucIndex.InstrucIndex_ButtonPushed, device);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            MinewDeviceListener listener = device.getListener();
            InstrucIndex instruction = instructionOf(characteristic);
            // Writes that map to no instruction, such as settings writes, are not reported.
            if (listener != null && instruction != null) {
                listener.onSendData(device, instruction, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed reads are dropped without changing the stored RSSI.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Stored on the device before the listener is told, so a listener that reads the
            // device gets the new value.
            device.setRssi(rssi);
            MinewDeviceListener listener = device.getListener();
            if (listener != null) {
                listener.onUpdateValue(device, MinewDeviceValue.index(ValueIndex.ValueIndex_Rssi, rssi));
            }
        }
    }
}
