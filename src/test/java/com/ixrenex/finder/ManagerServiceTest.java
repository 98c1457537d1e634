/*
 * Checks that ManagerService runs in the foreground and starts a BLE scan only once a bound tag is
 * disconnected, checking again as time passes. It also checks that destroying the service stops
 * those checks.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.service.ManagerService;
import com.melrelix.device.InMinewDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ManagerServiceTest extends AppTestBase {
    private boolean scanning() {
        // Scanning here means at least one scan callback is registered with the default adapter's
        // LE scanner.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void scansOnlyWhileABoundTagIsDisconnected() {
        MinewTag tag = boundTag(MAC, null);
        ((InMinewDevice) tag.mMinewDevice).setConnected(true);
        // The tag is connected before the service starts, so the service's first pass leaves the
        // scanner idle.
        ManagerService service = Robolectric.setupService(ManagerService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        idle(0);
        assertFalse(scanning());

        ((InMinewDevice) tag.mMinewDevice).setConnected(false);
        // Fifteen idle seconds are enough for a later pass to see the disconnected tag and start a
        // scan.
        idle(15000);
        assertTrue(scanning());
    }

    @Test
    public void stoppedServiceScansNoMore() {
        MinewTag tag = boundTag(MAC, null);
        ((InMinewDevice) tag.mMinewDevice).setConnected(true);
        // Created and destroyed at once; the later disconnection must start no scan.
        Robolectric.buildService(ManagerService.class).create().destroy();
        ((InMinewDevice) tag.mMinewDevice).setConnected(false);
        idle(15000);
        assertFalse(scanning());
    }
}
