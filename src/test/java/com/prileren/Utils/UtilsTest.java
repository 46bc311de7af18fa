/*
 * Robolectric tests of Utils and the binarisation classes. They cover parsing an address into six
 * bytes, the gzip round trip, Otsu thresholding with its single-level case, Floyd-Steinberg
 * dithering of flat grey, and the mid-range of each Bernsen window.
 */
package com.prileren.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void addresses() {
        // Four hex parts, split on colons or dots and in either case, become 0xff 0xff followed by
        // the parts in order. Three or five parts give null.
        byte[] expected = {(byte) 0xff, (byte) 0xff, 0x11, 0x22, 0x33, (byte) 0xaa};
        assertArrayEquals(expected, Utils.getAddress("11:22:33:AA"));
        assertArrayEquals(expected, Utils.getAddress("11.22.33.aa"));
        assertNull(Utils.getAddress("11:22:33"));
        assertNull(Utils.getAddress("11:22:33:44:55"));
    }

    @Test
    public void gzipRoundTrips() {
        byte[] data = "label label label label".getBytes(StandardCharsets.UTF_8);
        byte[] zipped = Utils.gZip(data);
        // 0x1f 0x8b is the gzip magic number, so gZip writes a full gzip stream that unGZip reads
        // back.
        assertEquals(0x1f, zipped[0]);
        assertEquals((byte) 0x8b, zipped[1]);
        assertArrayEquals(data, Utils.unGZip(zipped));
    }

    @Test
    public void otsuSplitsTwoLevelsAndFallsBackOnOne() {
        int dark = Color.rgb(50, 50, 50), light = Color.rgb(200, 200, 200);
        int[] pixels = {dark, light, light, dark, light, dark};
        byte[] binary = new byte[6];
        // The returned threshold is 50, the dark level. Dark pixels map to 0 and light ones to -1,
        // that is 0xff.
        assertEquals(50, Utils.doThreshold(pixels, 3, 2, binary));
        assertArrayEquals(new byte[]{0, -1, -1, 0, -1, 0}, binary);

        OtsuThresholder otsu = new OtsuThresholder();
        // A histogram with a single level, 90 counted four times, gives 128, and getMaxLevelValue
        // reports the peak count of 4.
        assertEquals(128, otsu.doThreshold(new byte[]{90, 90, 90, 90}, null));
        assertEquals(4, otsu.getHistData()[90]);
        assertEquals(4, otsu.getMaxLevelValue());
    }

    @Test
    public void ditheringSpreadsTheError() {
        Bitmap grey = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        int[] out = Utils.floydSteinbergDithering(grey);
        // Mid-grey 128 alternates 0 and 255 along the first row, and roughly half of the 256
        // pixels, between 97 and 159, end up white.
        assertArrayEquals(new int[]{0, 0xff, 0, 0xff}, Arrays.copyOf(out, 4));
        long white = Arrays.stream(out).filter(v -> v == 0xff).count();
        assertTrue(white > 96 && white < 160);

        // the last pixel gets 1/16 of the first one's error, not more
        Bitmap small = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.rgb(100, 100, 100));
        assertArrayEquals(new int[]{0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0}, Utils.floydSteinbergDithering(small));
    }

    @Test
    public void bernsenTakesTheMidRangeOfEachWindow() {
        int[] pixels = new int[8];
        Arrays.fill(pixels, Color.BLACK);
        // Only pixel 0 is white, so the windows that reach it, those centred on columns 0 and 1 of
        // either row, give the mid-range (255 + 0) / 2 = 127, and all others give 0.
        pixels[0] = Color.WHITE;
        // 4x2 picture, 3x3 windows padded with black
        assertArrayEquals(new int[]{127, 127, 0, 0, 127, 127, 0, 0}, new BernsenAlgorithm().ToBinary(pixels, 4, 2));
    }
}
