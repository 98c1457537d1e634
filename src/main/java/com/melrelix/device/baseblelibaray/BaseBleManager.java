/*
 * A process-wide registry from MAC string to open GATT connection; ConnectService adds and removes
 * entries, and writeCharacteristic looks one up and writes a value through it.
 */
package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one BluetoothGatt for each tag's MAC address and writes to the tags through them.
 */
public class BaseBleManager {
    private static BaseBleManager single = null;

    /**
     * Only the synchronized methods touch it, so the plain HashMap is always accessed under this
     * object's lock.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized BaseBleManager getInstance() {
        if (single == null) {
            single = new BaseBleManager();
        }
        return single;
    }

    public synchronized BluetoothGatt getGatt(String mac) {
        return gatts.get(mac);
    }

    public synchronized void addGatt(String mac, BluetoothGatt gatt) {
        gatts.put(mac, gatt);
    }

    /**
     * Returns the removed connection, or null when none was stored, so the caller can close it.
     */
    public synchronized BluetoothGatt removeGatt(String mac) {
        return gatts.remove(mac);
    }

    /**
     * Does nothing when the tag has no connection or lacks the service or characteristic.
     */
    public void writeCharacteristic(String mac, UUID service, UUID characteristic, byte[] bytes) {
        BluetoothGatt gatt = getGatt(mac);
        if (gatt == null) {
            return;
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            return;
        }
        gattCharacteristic.setValue(bytes);
        // This only queues the write; its result arrives later in ConnectService's
        // onCharacteristicWrite for that connection.
        gatt.writeCharacteristic(gattCharacteristic);
    }
}
