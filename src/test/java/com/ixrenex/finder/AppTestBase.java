/*
 * Base for the app-level Robolectric tests: each test gets a new process and the MinewTagManager
 * for it. Helper steps start the device layer, bind and connect tags, open the detail screen, tap
 * list rows and read saved preferences. Tests that connect a tag call startDeviceLayer first,
 * because connect goes through ConnectService.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.melrelix.device.InMinewDevice;
import com.melrelix.device.enums.ValueIndex;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A fresh app process for each test, and the steps that many of the app's jobs start with. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MinewTagManager tagManager;

    @Before
    public void newApp() {
        newProcess();
        // Fetched after newProcess(), so the manager belongs to this test's app() and not to an
        // earlier one.
        tagManager = MinewTagManager.getInstance(app());
    }

    @After
    public void settle() {
        idle(0);
    }

    /** ConnectService started and bound, as MainActivity has it. */
    protected void startDeviceLayer() {
        // ConnectService is made available before the manager starts its service. idle(0) then
        // lets the queued start and bind finish before the test goes on.
        connectService();
        tagManager.startService();
        idle(0);
    }

    /** A tag bound as a tap on it in MainActivity binds it. */
    protected MinewTag boundTag(String mac, String nickname) {
        InMinewDevice device = new InMinewDevice();
        device.setMacAddress(mac);
        MinewTag tag = new MinewTag(device);
        tag.setNickname(nickname);
        tag.setContext(app());
        tagManager.bindDevice(tag);
        return tag;
    }

    /** Connects a bound tag through ConnectService, the tag answering. */
    protected static BluetoothGatt connect(MinewTag tag) {
        MinewTagManager.getInstance(app()).connect(tag);
        // The tag's address is read back from its device values and handed to link. The returned
        // BluetoothGatt is what tests use to change RSSI, drop the link or press the tag's button.
        return link(tag.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue());
    }

    protected DetilActivity openDetail(String mac) {
        Intent intent = new Intent(app(), DetilActivity.class).putExtra("deviceAddress", mac);
        DetilActivity activity = Robolectric.buildActivity(DetilActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    protected static void clickRow(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout. Without an exact measure and
        // layout, findViewHolderForAdapterPosition returns null and the click throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected static String saved(String key) {
        // Reads the "devicesdk" preferences in private mode, and gives null when the key was never
        // saved.
        return app().getSharedPreferences("devicesdk", 0).getString(key, null);
    }
}
