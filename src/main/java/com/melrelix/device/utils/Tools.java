/*
 * Decodes raw Bluetooth LE advertisement bytes into a JSON record of their 16-bit service data,
 * and picks a power-of-two sample size for bitmap decoding. Both methods are static and keep no
 * state. computeSampleSize reads only outWidth and outHeight from the options, so these must be
 * filled in before the call.
 */
package com.melrelix.device.utils;

import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    private static final int TYPE_SERVICE_DATA_16 = 0x16;

    /**
     * Walks the advertisement's structures (length, type, data) and returns a JSONObject whose
     * "serviceData" is the upper-case hex of the 16-bit service data, UUID bytes first as sent,
     * e.g. "02185A" for a 0x1802 tag. A record without service data gives no such key.
     */
    public static JSONObject decodeAdvData(byte[] advData) {
        JSONObject advObject = new JSONObject();
        int pos = 0;
        // A null array skips the loop and yields an empty object.
        while (advData != null && pos < advData.length) {
            int length = advData[pos] & 0xFF;
            // A zero length byte ends the walk. So does a structure whose declared length runs
            // past the array, and that tail is dropped rather than read out of bounds.
            if (length == 0 || pos + 1 + length > advData.length) {
                break;
            }
            int type = advData[pos + 1] & 0xFF;
            if (type == TYPE_SERVICE_DATA_16) {
                StringBuilder hex = new StringBuilder();
                // The length byte counts the type byte plus the data, so the data runs from pos +
                // 2 up to pos + length. For {3, 0x16, 0x02, 0x18}, length is 3 and i takes 2 and
                // 3, giving "0218".
                for (int i = pos + 2; i < pos + 1 + length; i++) {
                    hex.append(String.format("%02X", advData[i] & 0xFF));
                }
                try {
                    // put replaces an existing key, so when several service-data structures
                    // appear, the last one wins.
                    advObject.put("serviceData", hex.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            pos += length + 1;
        }
        return advObject;
    }

    /**
     * The smallest power of two that brings the decoded image within maxNumOfPixels; it is not
     * raised further once the shorter side would drop below minSideLength. -1 leaves a bound out.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // Held as long so the pixel product below cannot overflow int for large images.
        long width = options.outWidth;
        long height = options.outHeight;
        int sampleSize = 1;
        // Doubles while the scaled pixel count, using truncating division, exceeds the cap. With
        // 1000 x 700 and a cap of 122500, 700000 and 175000 are too many and 250 x 175 = 43750
        // fits, so the result is 4. Adding minSideLength 300 stops at 2, since 700 / 4 = 175 is
        // below 300.
        while (maxNumOfPixels != -1 && (width / sampleSize) * (height / sampleSize) > maxNumOfPixels
                && (minSideLength == -1 || Math.min(width, height) / (sampleSize * 2) >= minSideLength)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
