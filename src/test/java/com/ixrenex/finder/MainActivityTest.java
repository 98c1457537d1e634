/*
 * Starts MainActivity as a user would. The first test checks that it restores saved tags, asks for
 * location permission and for Bluetooth to be enabled, starts ManagerService and ConnectService,
 * scans, and splits advertising tags between the bound list and the in-range list. The second test
 * taps an in-range row to bind and connect a tag, then taps the bound row to open its detail
 * screen.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.ixrenex.finder.service.ManagerService;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.service.ConnectService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MainActivityTest extends AppTestBase {
    /**
     * Saved tag records, paired by position with TAG_LIST. The first is marked connected; the
     * second has only an address.
     */
    private static final String BIND_LIST = "[{\"macAddress\":\"" + MAC + "\",\"connected\":true},{\"macAddress\":\"" + MAC2 + "\"}]";
    /**
     * Per-tag app settings: entry i supplies the nickname and find mode of the tag restored from
     * bind-list entry i.
     */
    private static final String TAG_LIST = "[{\"isFindMode\":true,\"nickname\":\"Keys\"},{\"isFindMode\":false,\"nickname\":\"Bag\"}]";

    @Test
    public void startRestoresTagsStartsServicesAndScansAndShowsBothLists() {
        // commit writes synchronously, so both lists are in place before the activity reads them
        // during setup.
        app().getSharedPreferences("devicesdk", 0).edit().putString("bindlist", BIND_LIST).putString("taglist", TAG_LIST).commit();
        // Bluetooth LE is reported as supported but the adapter is off, which is what makes the
        // activity ask for ACTION_REQUEST_ENABLE.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connectService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);

        MinewTag keys = MinewTagManager.bindTags.get(0);
        MinewTag bag = MinewTagManager.bindTags.get(1);
        assertEquals("Keys", keys.getNickname());
        assertTrue(keys.isFindMode());
        assertEquals("Bag", bag.getNickname());
        assertFalse(bag.isFindMode());
        // The device layer's bound list holds the very device objects of the restored tags, in the
        // same order.
        assertEquals(Arrays.asList(keys.mMinewDevice, bag.mMinewDevice), MinewDeviceManager.bindDevices);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app()).getNextStartedActivity().getAction());

        // The services are checked in start order: ManagerService first, then ConnectService.
        Intent managerService = shadowOf(app()).getNextStartedService();
        assertEquals(ManagerService.class.getName(), managerService.getComponent().getClassName());
        assertEquals(ConnectService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The bound tag's advertisement makes the app open a GATT link on its own. The unknown
        // address only joins the in-range list, so the bound list has two rows and the range list
        // has one.
        advertise(MAC, -60, adv1802(0x50));
        advertise("AA:BB:CC:DD:EE:09", -60, adv1802(0x50));
        idle(1000);
        assertNotNull(BaseBleManager.getInstance().getGatt(MAC));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_bind)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_range)).getAdapter().getItemCount());
    }

    @Test
    public void tappingATagInRangeBindsConnectsAndSavesIt() {
        connectService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        advertise(MAC, -60, adv1802(0x50));
        idle(1000);

        // Tapping the only in-range row binds that tag in both managers with the same device
        // object, connects it, and saves it with bind true.
        clickRow((RecyclerView) activity.findViewById(R.id.rv_range), 0);

        assertEquals(MAC, MinewTagManager.bindTags.get(0).mMinewDevice.getValue(
                com.melrelix.device.enums.ValueIndex.ValueIndex_MacAddress).getStringValue());
        assertSame(MinewTagManager.bindTags.get(0).mMinewDevice, MinewDeviceManager.bindDevices.get(0));
        assertNotNull(BaseBleManager.getInstance().getGatt(MAC));
        assertTrue(saved("bindlist").contains(MAC));
        assertTrue(saved("bindlist").contains("\"bind\":true"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_bind)).getAdapter().getItemCount());
        // The range list drops the now-bound tag only after another second of idle time.
        idle(1000);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_range)).getAdapter().getItemCount());

        // Tapping the bound row starts the detail screen with the tag's address as
        // "deviceAddress".
        clickRow((RecyclerView) activity.findViewById(R.id.rv_bind), 0);
        assertEquals(MAC, shadowOf(app()).getNextStartedActivity().getStringExtra("deviceAddress"));
    }
}
