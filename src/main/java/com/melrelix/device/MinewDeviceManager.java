/*
 * Scans for BLE advertisements, keeps a shared list of seen devices keyed by MAC address, and
 * reports them to a listener through three repeating timers. Results from either the legacy or the
 * newer scanner API are filtered by service-data prefix and passed to addDevice. addDevice
 * refreshes a known device or queues a new one onto the range handler's thread. The appear timer
 * flushes newly added devices every 3 s, while the disappear and range timers split the list by a
 * 10 s staleness cutoff every second. Bound devices live in a separate list and are auto-connected
 * through the bound ConnectService when seen, unless auto-processing is disabled; getInstance must
 * run first, since it stores the context and creates both static lists.
 */
package com.melrelix.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melrelix.device.enums.BluetoothState;
import com.melrelix.device.enums.ValueIndex;
import com.melrelix.device.service.ConnectService;
import com.melrelix.device.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MinewDeviceManager {
    /**
     * Set once by getInstance, together with mContext and the two static lists, so every other
     * method assumes getInstance has already run.
     */
    private static MinewDeviceManager single = null;

    private static Context mContext;

    /**
     * Rebuilt on each startScan on the newer API; stopScan passes this same instance to the
     * scanner, so it must not be replaced between the two calls.
     */
    public ScanCallback mScanCallback;

    private ConnectService mService;
    /**
     * When true, addDevice no longer starts connections to bound devices; changed through
     * setDisableAutoProcessing.
     */
    private boolean disableAutoProcessing;
    /**
     * Lets startScan stop a running scan before starting another, so scan callbacks and timers are
     * not registered twice.
     */
    private boolean isScanning;

    private MinewDeviceManagerListener listener;
    /**
     * Devices first added since the last appear tick; filled only by the runnable posted from
     * addDevice and emptied on each appear tick.
     */
    private ArrayList<MinewDevice> mNewMinewDeviceList = new ArrayList<>();

    /**
     * Static and created in getInstance, so all callers share these lists; entries are expected to
     * be InMinewDevice, since every loop here casts them.
     */
    public static List<MinewDevice> scannedDevices;
    public static List<MinewDevice> bindDevices;

    /**
     * The three handlers are created with the manager, so they share the Looper of the thread that
     * first called getInstance; their runnables and the new-device runnable from addDevice
     * therefore run one at a time on that thread.
     */
    Handler appearHandler = new Handler();
    /**
     * Reports the batch of new devices at most every 3 s; the batch is cleared even when no
     * listener is set, so devices found then are never reported as appearing.
     */
    Runnable appearRunnable = new Runnable() {
        @Override
        public void run() {

            if (listener != null) {
                if (mNewMinewDeviceList.size() > 0) {
                    listener.onAppearDevices(mNewMinewDeviceList);
                }
            }

            mNewMinewDeviceList.clear();

            appearHandler.postDelayed(appearRunnable, 3000);
        }
    };

    Handler disappearHandler = new Handler();
    /**
     * Every second, reports devices whose last advertisement is more than 10 s old and clears
     * their alert flag; e.g. a timestamp 12000 ms before now passes 12000 > 10000. This loop does
     * not remove them from scannedDevices, so a stale device is reported again on each tick until
     * a new advertisement refreshes its timestamp.
     */
    Runnable disappearRunnable = new Runnable() {
        @Override
        public void run() {

            if (listener != null) {
                long timeNow = System.currentTimeMillis();

                ArrayList<MinewDevice> disappearDevices = new ArrayList<>();

                for (MinewDevice minewDevice : scannedDevices) {
                    InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
                    if (timeNow - iMinewDevice.getTimestamp() > 10 * 1000) {
                        disappearDevices.add(minewDevice);
                        iMinewDevice.setAlertFlag(false);
                    }
                }
                if (disappearDevices.size() > 0) {
                    listener.onDisappearDevices(disappearDevices);
                }
            }
            disappearHandler.postDelayed(disappearRunnable, 1000);
        }
    };

    Handler rangeHandler = new Handler();
    /**
     * Every second, hands the listener the devices seen within the last 10 s; unlike the other
     * timers it calls the listener even with an empty list. A device exactly 10000 ms old fails
     * both this < test and the disappear > test for that tick.
     */
    Runnable rangeRunnable = new Runnable() {
        @Override
        public void run() {

            if (listener != null) {
                long timeNow = System.currentTimeMillis();

                List<MinewDevice> rangeDevices = new ArrayList<>();
                for (MinewDevice minewDevice : scannedDevices) {
                    InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
                    if (timeNow - iMinewDevice.getTimestamp() < 10 * 1000) {
                        rangeDevices.add(minewDevice);
                    }
                }

                listener.onRangeDevices(rangeDevices);

            }
            rangeHandler.postDelayed(rangeRunnable, 1000);
        }

    };

    /**
     * Legacy-API callback; the legacy scan is started without filters, so the service-data prefix
     * check is done here, and a record that fails to decode or lacks the serviceData key is
     * dropped by the catch.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] localScanRecord) {
            try {
                JSONObject advObject = Tools.decodeAdvData(localScanRecord);
                if (advObject.getString("serviceData").startsWith("0218") || advObject.getString("serviceData").startsWith("D1FF")) {
                    addDevice(device, rssi, localScanRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder binder = (ConnectService.ConnectBinder) service;
            // mService is set only here and cleared by stopService, so connect and disconnect need
            // startService to have run and this binding to have completed first.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Only the context from the first call is stored; later calls return the same instance and
     * ignore their argument.
     */
    public static MinewDeviceManager getInstance(Context context) {
// 双重检查
        if (single == null) {
            synchronized (MinewDeviceManager.class) {
                if (single == null) {
                    single = new MinewDeviceManager();
                    mContext = context;
                    scannedDevices = new ArrayList<>();
                    bindDevices = new ArrayList<>();

                }
            }
        }
        return single;
    }

    /**
     * Starting and then binding keeps the service running beyond this binding; mService becomes
     * usable only once onServiceConnected arrives asynchronously.
     */
    public void startService() {
        Intent intent = new Intent(mContext, ConnectService.class);
        mContext.startService(intent);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if the binding completed; the service started by startService is not stopped
     * here.
     */
    public void stopService() {
        if (mService != null) {
            mContext.unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * Stops any running scan first, then starts the platform scan and posts the three timers;
     * stopScan removes the timers, so repeated calls keep one copy of each loop running.
     */
    public void startScan() {
        if (isScanning)
            this.stopScan();
        isScanning = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter != null)
                bluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            BluetoothLeScanner bluetoothLeScanner = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();

            List<ScanFilter> scanFilters = new ArrayList<>();
            // The scanner delivers a result that matches any filter in the list, so these two
            // filters admit advertisements for either service-data UUID; the prefix check in
            // onScanResult narrows them further.
            ScanFilter scanFilter1802 = new ScanFilter.Builder().setServiceData(ParcelUuid.fromString("00001802-0000-1000-8000-00805f9b34fb"), null).build();
            ScanFilter scanFilterFFD1 = new ScanFilter.Builder().setServiceData(ParcelUuid.fromString("0000ffd1-0000-1000-8000-00805f9b34fb"), null).build();

            scanFilters.add(scanFilter1802);
            scanFilters.add(scanFilterFFD1);

            // A report delay of 0 delivers each result to onScanResult at once rather than in
            // batches.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();

            mScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    try {
                        // Decoding failures and a missing serviceData key are swallowed here, so
                        // such advertisements are silently skipped.
                        JSONObject advObject = Tools.decodeAdvData(result.getScanRecord().getBytes());
                        if (advObject.getString("serviceData").startsWith("0218") || advObject.getString("serviceData").startsWith("D1FF")) {
                            addDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    } catch (Exception ignore) {
                    }
                }
            };
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
            }
        }

        appearHandler.post(appearRunnable);
        disappearHandler.post(disappearRunnable);
        rangeHandler.post(rangeRunnable);
    }

    public void stopScan() {
        isScanning = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter != null && mLeScanCallback != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            BluetoothLeScanner bluetoothLeScanner = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null && mLeScanCallback != null) {
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }

        // Removing the pending runnables ends the three loops, since each one reschedules itself
        // only when it runs.
        appearHandler.removeCallbacks(appearRunnable);
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
    }


    /**
     * Called for every matching advertisement. A bound device that is seen while not connected is
     * asked to connect each time, unless auto-processing is disabled. A known MAC is updated in
     * place on the calling thread; an unknown MAC is created on the range handler's thread, so it
     * joins scannedDevices between timer ticks rather than during a loop over it.
     */
    private void addDevice(final BluetoothDevice device, final int rssi, final byte[] localScanRecord) {


        if (bindDevices != null && bindDevices.size() > 0) {
            for (MinewDevice minewDevice : bindDevices) {
                InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;

                if (device.getAddress().equals(iMinewDevice.getMacAddress())) {
                    if (!iMinewDevice.isConnected() && !disableAutoProcessing) {
                        connect(iMinewDevice);
                    }
                }
            }
        }

        boolean found = false;
        for (MinewDevice minewDevice : scannedDevices) {
            InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
            JSONObject advObject = Tools.decodeAdvData(localScanRecord);
            if (iMinewDevice.getMacAddress().equals(device.getAddress())) {

                try {
                    iMinewDevice.setRssi(rssi);
                    iMinewDevice.setAlertFlag(true);
                    iMinewDevice.setTimestamp(System.currentTimeMillis());
                    String serviceData = advObject.getString("serviceData");
                    if (null != serviceData && !"".equals(serviceData)) {
                        // Battery is read as one hex byte of the service-data string; e.g.
                        // "02185A…" gives substring(4, 6) = "5A" = 90. Any other prefix reads
                        // characters 14–16, so a shorter string throws and the catch leaves the
                        // device id unchanged.
                        if (serviceData.startsWith("0218")) {
                            iMinewDevice.setBattery(Integer.parseInt(serviceData.substring(4, 6), 16));
                            iMinewDevice.setFirmware(InMinewDevice.Firmware.FIRMWARE_1802);
                        } else {
                            iMinewDevice.setBattery(Integer.parseInt(serviceData.substring(14, 16), 16));
                            iMinewDevice.setFirmware(InMinewDevice.Firmware.FIRMWARE_FFD1);
                        }
                    }

                    String deviceId = device.getName();
                    // A missing or empty advertised name is stored as "N/A".
                    if (null == deviceId || "".equals(deviceId)) {
                        deviceId = "N/A";
                    }

                    iMinewDevice.setDeviceId(deviceId);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                found = true;
                break;

            }

        }
        if (!found) {
            final JSONObject advObject = Tools.decodeAdvData(localScanRecord);
            rangeHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Several advertisements may post before the first of these runs.
                    for (MinewDevice scanned : scannedDevices) {
                        if (((InMinewDevice) scanned).getMacAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    InMinewDevice minewDevice = new InMinewDevice();

                    minewDevice.setRssi(rssi);
                    minewDevice.setTimestamp(System.currentTimeMillis());
                    minewDevice.setMacAddress(device.getAddress());
                    minewDevice.setAlertFlag(true);


                    try {
                        String serviceData = advObject.getString("serviceData");
                        if (null != serviceData && !"".equals(serviceData)) {
                            if (serviceData.startsWith("0218")) {
                                minewDevice.setBattery(Integer.parseInt(serviceData.substring(4, 6), 16));
                                minewDevice.setFirmware(InMinewDevice.Firmware.FIRMWARE_1802);
                            } else {
                                minewDevice.setBattery(Integer.parseInt(serviceData.substring(14, 16), 16));
                                minewDevice.setFirmware(InMinewDevice.Firmware.FIRMWARE_FFD1);
                            }
                        }

                        String deviceId = device.getName();
                        if (null == deviceId || "".equals(deviceId)) {
                            deviceId = "N/A";
                        }

                        minewDevice.setDeviceId(deviceId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A device whose MAC is already bound when first seen is never added to
                    // scannedDevices or the appear batch, so the timers do not report it.
                    if (bindDevices != null) {
                        for (MinewDevice boundDevice : bindDevices) {
                            InMinewDevice iMinewDevice = (InMinewDevice) boundDevice;
                            if (iMinewDevice.getMacAddress().equals(device.getAddress())) {
                                return;
                            }
                        }

                        mNewMinewDeviceList.add(minewDevice);
                        scannedDevices.add(minewDevice);
                    } else {
                        mNewMinewDeviceList.add(minewDevice);
                        scannedDevices.add(minewDevice);
                    }

                }
            });
        }

    }

    /**
     * Returns NotSupported when the device lacks the BLE feature; otherwise the result reflects
     * whether the default adapter is enabled.
     */
    public BluetoothState checkBluetoothState() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        } else if (mContext != null) {
            boolean isOpen = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
            if (isOpen) {
                return BluetoothState.BluetoothStatePowerOn;
            } else {
                return BluetoothState.BluetoothStatePowerOff;
            }
        }
        return BluetoothState.BluetoothStatePowerOff;
    }

    public void connect(MinewDevice device) {
        mService.connect(device);
    }

    public void disconnect(MinewDevice device) {
        mService.disConnect(device);
    }

    public MinewDeviceManagerListener getMinewDeviceManagerListener() {
        return listener;
    }

    public void setMinewDeviceManagerListener(MinewDeviceManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Appends without a duplicate check, so binding the same device twice leaves two entries;
     * unbindDevice removes every entry with that MAC.
     */
    public void bindDevice(MinewDevice minewDevice) {
        InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
        iMinewDevice.setBind(true);
        bindDevices.add(minewDevice);
    }

    public void unbindDevice(MinewDevice minewDevice) {
        InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
        iMinewDevice.setBind(false);
        iMinewDevice.setConnected(false);
        disconnect(minewDevice);

        // Walks backward so removing an entry does not shift the entries not yet visited.
        for (int i = bindDevices.size() - 1; i >= 0; i--) {
            MinewDevice boundDevice = bindDevices.get(i);
            if (boundDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue().equals(iMinewDevice.getMacAddress())) {
                bindDevices.remove(boundDevice);
            }
        }
    }

    public List<MinewDevice> getBindDevicesInnative(String jsonResult) {
        List<InMinewDevice> restoredDevices = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonResult, new TypeToken<List<InMinewDevice>>() {
        }.getType());

        List<MinewDevice> minewDevices = new ArrayList<>();
        for (InMinewDevice iMinewDevice : restoredDevices) {
            iMinewDevice.setConnected(false);
            iMinewDevice.setBind(true);
            minewDevices.add(iMinewDevice);
        }
        return minewDevices;
    }

    /**
     * Clears the bind flag and asks the service to disconnect each device before emptying the
     * list, so this needs the service bound as connect does.
     */
    public void reset() {// reset all bound devices.
        for (MinewDevice minewDevice : bindDevices) {
            InMinewDevice iMinewDevice = (InMinewDevice) minewDevice;
            iMinewDevice.setBind(false);
            disconnect(iMinewDevice);
        }
        bindDevices.clear();
    }

    /**
     * Disabling disconnects each bound device, marks it not connected and sends the updated list
     * to the listener. Enabling only clears the flag, so the next advertisement from a bound,
     * unconnected device triggers connect in addDevice.
     */
    public void setDisableAutoProcessing(boolean disable) {
        disableAutoProcessing = disable;
        if (disableAutoProcessing) {
            for (MinewDevice minewDevice : bindDevices) {
                disconnect(minewDevice);
                minewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_Connected, false));
            }
            if (listener != null) {
                listener.onUpdateBindDevice(bindDevices);
            }
        }
    }

    public boolean isDisableAutoProcessing() {
        return disableAutoProcessing;
    }
}
