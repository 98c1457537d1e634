/*
 * Drives DetilActivity, the per-tag detail screen, through a bound tag's life. Its name, distance
 * text and four signal bars follow connection and RSSI. The find-mode and alert rows toggle tag
 * values and save them, the ring row writes search commands, the camera row leads to
 * CameraMainActivity, and the more button renames or unbinds the tag. Each test binds the tag
 * before opening the screen, which is opened with the tag's address in the "deviceAddress" extra.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.enums.ValueIndex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class DetilActivityTest extends AppTestBase {
    private DetilActivity activity;

    private String text(int id) {
        // Trimmed, so leading or trailing whitespace in the view's text does not affect the
        // comparisons.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private int color(int colorId) {
        return activity.getResources().getColor(colorId);
    }

    private int[] bars() {
        // The four distance bars, lit from the first one up as the signal strengthens. A lit bar
        // has the detiltrans60 colour and an unlit one has detiltrans20.
        int[] ids = {R.id.tv_dist1, R.id.tv_dist2, R.id.tv_dist3, R.id.tv_dist4};
        int[] bars = new int[4];
        for (int i = 0; i < 4; i++) {
            bars[i] = ((ColorDrawable) activity.findViewById(ids[i]).getBackground()).getColor();
        }
        return bars;
    }

    private int tint(int id) {
        // The icon tint is read from the ImageView's PorterDuff colour filter, and the cast fails
        // if no filter of that type was set.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private boolean value(MinewTag tag, ValueIndex index) {
        return tag.mMinewDevice.getValue(index).isBool();
    }

    /**
     * Starts the device layer, binds the tag without a nickname and connects it before the screen
     * opens, so the screen starts in the connected state.
     */
    private BluetoothGatt connectedTagOnScreen() {
        startDeviceLayer();
        BluetoothGatt gatt = connect(boundTag(MAC, null));
        activity = openDetail(MAC);
        return gatt;
    }

    @Test
    public void nameDistanceAndBarsFollowTheTag() {
        startDeviceLayer();
        MinewTag tag = boundTag(MAC, "Keys");
        activity = openDetail(MAC);
        assertEquals("Keys", text(R.id.tv_devicename));
        // Before connect, the tag shows "Disconnected" even though the device layer is running.
        assertEquals("Disconnected", text(R.id.tv_distance));

        BluetoothGatt gatt = connect(tag);
        // Right after connect, the tag reads "Near" with all four bars lit.
        assertEquals("Near", text(R.id.tv_distance));
        int lit = color(R.color.detiltrans60);
        int unlit = color(R.color.detiltrans20);
        assertArrayEquals(new int[]{lit, lit, lit, lit}, bars());

        shadowOf(gatt).setRssi(-70);
        // The screen picks up a new RSSI only after a second of idle time. -70 gives "Around" with
        // two bars lit, and -80 gives "Far" with one.
        idle(1000);
        assertEquals("Around", text(R.id.tv_distance));
        assertArrayEquals(new int[]{lit, lit, unlit, unlit}, bars());
        shadowOf(gatt).setRssi(-80);
        idle(1000);
        assertEquals("Far", text(R.id.tv_distance));
        assertArrayEquals(new int[]{lit, unlit, unlit, unlit}, bars());

        // Losing the link greys every bar. The saved bind list records connected false, while the
        // tag list keeps the nickname.
        shadowOf(gatt).notifyDisconnection(MAC);
        idle(0);
        assertEquals("Disconnected", text(R.id.tv_distance));
        assertArrayEquals(new int[]{unlit, unlit, unlit, unlit}, bars());
        assertTrue(saved("bindlist").contains("\"connected\":false"));
        assertTrue(saved("taglist").contains("Keys"));
    }

    @Test
    public void findModeAndAlertRowsToggleAndSave() {
        // No device layer and no connection here: find mode and the alert rows work on the bound
        // tag alone.
        MinewTag tag = boundTag(MAC, "Keys");
        activity = openDetail(MAC);
        assertEquals(color(R.color.detil), tint(R.id.iv_search_mode));

        // Entering find mode greys both the search-mode and alert icons, and writes isFindMode
        // true to the saved tag list at once.
        activity.findViewById(R.id.rl_findmode).performClick();
        assertTrue(tag.isFindMode());
        assertEquals("Find mode", text(R.id.tv_findmode));
        assertEquals(color(R.color.gray), tint(R.id.iv_search_mode));
        assertEquals(color(R.color.gray), tint(R.id.iv_alert));
        assertTrue(saved("taglist").contains("\"isFindMode\":true"));

        // In find mode, the rl_disalert and rl_devicering rows only open a dialog and change no
        // value, so AppLoseAlert stays false.
        activity.findViewById(R.id.rl_disalert).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.rl_devicering).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(value(tag, ValueIndex.ValueIndex_AppLoseAlert));

        // Leaving find mode switches both AppLoseAlert and DeviceLoseAlert on, so each toggle
        // below starts from true.
        activity.findViewById(R.id.rl_findmode).performClick();
        assertFalse(tag.isFindMode());
        assertEquals("Anti-loss mode", text(R.id.tv_findmode));
        assertTrue(value(tag, ValueIndex.ValueIndex_AppLoseAlert));
        assertTrue(value(tag, ValueIndex.ValueIndex_DeviceLoseAlert));

        // Out of find mode, each row click flips its value. rl_disalert turns DeviceLoseAlert off
        // and greys its icon. rl_devicering flips AppLoseAlert, and the bind list saves
        // appLoseAlert false before the next click turns it back on.
        activity.findViewById(R.id.rl_disalert).performClick();
        assertFalse(value(tag, ValueIndex.ValueIndex_DeviceLoseAlert));
        assertEquals(color(R.color.gray), tint(R.id.iv_disalert));
        activity.findViewById(R.id.rl_devicering).performClick();
        assertFalse(value(tag, ValueIndex.ValueIndex_AppLoseAlert));
        assertTrue(saved("bindlist").contains("\"appLoseAlert\":false"));
        activity.findViewById(R.id.rl_devicering).performClick();
        assertTrue(value(tag, ValueIndex.ValueIndex_AppLoseAlert));
        assertEquals(color(R.color.detil), tint(R.id.iv_alert));
    }

    @Test
    public void ringSendsSearchThenCancelSearch() {
        BluetoothGatt gatt = connectedTagOnScreen();

        // The first click writes 0x02 and sets Search; the second writes 0x00 and clears it. These
        // are the same bytes DeviceLayerTest expects for the Search and CancelSearch instructions.
        activity.findViewById(R.id.rl_ring).performClick();
        assertArrayEquals(new byte[]{0x02}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(value(activity.getMinewTag(), ValueIndex.ValueIndex_Search));
        activity.findViewById(R.id.rl_ring).performClick();
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(value(activity.getMinewTag(), ValueIndex.ValueIndex_Search));
    }

    @Test
    public void cameraRowAsksForTheCameraAndTheTagButtonTakesAPicture() {
        BluetoothGatt gatt = connectedTagOnScreen();

        activity.findViewById(R.id.rl_cameramode).performClick();
        // The click requests only the camera permission. Robolectric records the request and
        // starts the platform's permission request activity.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted first, then the result is fed back with request code 3 and
        // grant result 0 (PackageManager.PERMISSION_GRANTED). After that the activity starts
        // CameraMainActivity.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraMainActivity.class.getName(), camera.getComponent().getClassName());

        ActivityController<CameraMainActivity> controller = Robolectric.buildActivity(CameraMainActivity.class, camera).setup();
        // While the camera activity is resumed, MinewTagManager.takepicture is true, and a button
        // press on the tag saves one .jpg into the app's DCIM files directory. Pausing the
        // activity clears the flag.
        assertTrue(MinewTagManager.takepicture);
        press(gatt);
        idle(0);
        File[] pictures = controller.get().getExternalFilesDir(android.os.Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        controller.pause();
        assertFalse(MinewTagManager.takepicture);
    }

    @Test
    public void moreRenamesAndUnbindsTheTag() {
        startDeviceLayer();
        boundTag(MAC, "Keys");
        // The controller is kept so the screen can be paused and resumed later, which is when it
        // shows the new nickname.
        ActivityController<DetilActivity> detail = Robolectric.buildActivity(DetilActivity.class,
                new Intent(app(), DetilActivity.class).putExtra("deviceAddress", MAC)).setup();
        activity = detail.get();

        activity.findViewById(R.id.iv_more).performClick();
        idle(0);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAC, more.getStringExtra("mac"));
        MoreActivity moreActivity = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
        ((EditText) moreActivity.findViewById(R.id.et_nickname)).setText("Bag");
        // Saving writes the new nickname to the saved tag list straight away. The detail screen
        // shows it only after its pause and resume.
        moreActivity.findViewById(R.id.btn_save).performClick();
        assertTrue(saved("taglist").contains("Bag"));
        detail.pause().resume();
        assertEquals("Bag", text(R.id.tv_devicename));

        moreActivity = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
        moreActivity.findViewById(R.id.btn_unbind).performClick();
        // Unbinding ends MoreActivity with result code 5. It empties both bound lists and both
        // saved lists, which are stored as "[]" rather than removed.
        assertEquals(5, shadowOf(moreActivity).getResultCode());
        assertTrue(MinewTagManager.bindTags.isEmpty());
        assertTrue(MinewDeviceManager.bindDevices.isEmpty());
        assertEquals("[]", saved("bindlist"));
        assertEquals("[]", saved("taglist"));
        // Feeding result 5 back to the detail screen makes it finish.
        shadowOf(activity).receiveResult(more, 5, null);
        assertTrue(activity.isFinishing());
    }
}
