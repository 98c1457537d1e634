/*
 * Checks the phone-side alarm of a tag whose AppLoseAlert is on. The phone posts a notification on
 * every connect and every loss, and plays an alarm sound on loss that the tag's button then
 * controls; find mode keeps a lost tag silent. The test reads the tag's private soundPool and
 * isPlaying fields, and soundPool stays null until an alarm is first needed.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.media.SoundPool;

import com.ixrenex.finder.minewTag.MinewTag;
import com.melrelix.device.MinewDeviceValue;
import com.melrelix.device.enums.ValueIndex;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class TagAlarmTest extends AppTestBase {
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects each posted notification's main text, in posting order.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    private MinewTag alertingTag() {
        startDeviceLayer();
        MinewTag tag = boundTag(MAC, "Keys");
        // AppLoseAlert is set on the device value directly, with no detail screen involved.
        tag.mMinewDevice.setValue(MinewDeviceValue.index(ValueIndex.ValueIndex_AppLoseAlert, true));
        return tag;
    }

    @Test
    public void lostTagRingsThePhoneUntilItsButtonOrItsReturn() {
        MinewTag tag = alertingTag();
        BluetoothGatt gatt = connect(tag);
        assertEquals(1, notifications().size());
        assertEquals("Keys connected", notifications().get(0));
        // No sound pool is built while the tag is connected.
        assertNull(ReflectionHelpers.getField(tag, "soundPool"));

        shadowOf(gatt).notifyDisconnection(MAC);
        assertTrue(notifications().contains("Keys Disconnected"));
        ShadowSoundPool sound = shadowOf((SoundPool) ReflectionHelpers.getField(tag, "soundPool"));
        // The sound's loading is reported complete by hand, after which the alarm sound has been
        // played.
        sound.notifyResourceLoaded(R.raw.alarmsound, true);
        assertTrue(sound.wasResourcePlayed(R.raw.alarmsound));

        sound.clearPlayed();
        // While the tag is lost, the first press plays the alarm again with isPlaying true, and
        // the second press plays nothing and leaves isPlaying false.
        press(gatt);
        assertTrue(sound.wasResourcePlayed(R.raw.alarmsound));
        assertTrue((Boolean) ReflectionHelpers.getField(tag, "isPlaying"));
        sound.clearPlayed();
        press(gatt);
        assertFalse(sound.wasResourcePlayed(R.raw.alarmsound));
        assertFalse((Boolean) ReflectionHelpers.getField(tag, "isPlaying"));
        press(gatt);
        sound.clearPlayed();

        // Reconnecting posts the third notification and plays nothing by itself. A button press on
        // the connected tag still plays the alarm sound.
        gatt = connect(tag);
        assertEquals(3, notifications().size());
        assertFalse(sound.wasResourcePlayed(R.raw.alarmsound));
        press(gatt);
        assertTrue(sound.wasResourcePlayed(R.raw.alarmsound));
    }

    @Test
    public void findModeKeepsALostTagQuiet() {
        MinewTag tag = alertingTag();
        tag.setFindMode(true);
        // With find mode on, losing the tag builds no sound pool at all.
        shadowOf(connect(tag)).notifyDisconnection(MAC);
        assertNull(ReflectionHelpers.getField(tag, "soundPool"));
    }
}
