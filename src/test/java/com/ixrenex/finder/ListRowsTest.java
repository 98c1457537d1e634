/*
 * Checks how DeviceListAdapter binds rows for tags, and the sample sizes Tools.computeSampleSize
 * picks. Rows are built straight from tags made with fixed values, with no device layer. A picture
 * saved in the DCIM files directory decides whether a row shows a head image.
 */
package com.ixrenex.finder;

import static com.melrelix.device.Fixtures.*;
import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrenex.finder.minewTag.MinewTag;
import com.melrelix.device.InMinewDevice;
import com.melrelix.device.utils.Tools;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class ListRowsTest extends AppTestBase {
    private static MinewTag tag(String mac, String nickname, boolean connected, String lostAt) {
        InMinewDevice device = new InMinewDevice();
        device.setMacAddress(mac);
        // RSSI -55 gives the 1.01 m distance the first row expects, the same value DeviceLayerTest
        // derives.
        device.setRssi(-55);
        device.setConnected(connected);
        device.setDisappearTime(lostAt);
        MinewTag tag = new MinewTag(device);
        tag.setNickname(nickname);
        return tag;
    }

    @Test
    public void rowsShowNameLinkAndPicture() throws Exception {
        File dcim = app().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // Copies the launcher icon into the DCIM files directory under the file name the adapter
        // looks up for the first row's tag. Only row 0 therefore gets a head image.
        try (InputStream in = app().getResources().openRawResource(R.drawable.ic_launcher);
             FileOutputStream out = new FileOutputStream(new File(dcim, "AABBCCDDEE01.png"))) {
            out.write(in.readAllBytes());
        }
        DeviceListAdapter adapter = new DeviceListAdapter(app());
        adapter.setData(Arrays.asList(tag(MAC, "Keys", true, null),
                tag(MAC2, "", false, "2026-12-15 10:30:00"), tag(MAC2, null, false, null)));
        String[][] expected = {{"Keys", "Connected, distance 1.01m"},
                {"Anti-loss tag", "Disconnected, lost at 2026-12-15 10:30:00"},
                {"Anti-loss tag", "Disconnected, lost at unknown"}};
        for (int i = 0; i < 3; i++) {
            // A new holder for every row, parented to a bare FrameLayout, so no state carries over
            // from an earlier bind.
            DeviceListAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i][0], ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) holder.itemView.findViewById(R.id.data)).getText().toString());
            assertEquals(i == 0, holder.itemView.findViewById(R.id.iv_headimage).getBackground() != null);
        }
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatFitsTheCap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 700;
        // For 1000 x 700 with a 122500-pixel cap the result is 4. A minimum side of 300 holds it
        // at 2, and -1 for both bounds leaves it at 1.
        assertEquals(4, Tools.computeSampleSize(options, -1, 350 * 350));
        assertEquals(2, Tools.computeSampleSize(options, 300, 350 * 350));
        assertEquals(1, Tools.computeSampleSize(options, -1, -1));
    }
}
