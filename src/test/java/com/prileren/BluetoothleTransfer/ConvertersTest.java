package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each converter gets a white picture with a black and, for two-colour types, a red pixel placed
 * so that the bytes show its rotation or mirroring: a light pixel is a set bit unless the type
 * says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {
    static final int BLACK = Color.BLACK, RED = Color.RED;

    /** pixels: x, y, colour, ... */
    static byte[] convert(int type, int w, int h, int... pixels) {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int i = 0; i < pixels.length; i += 3)
            picture.setPixel(pixels[i], pixels[i + 1], pixels[i + 2]);
        return BitmapCovertToBytesAdapter.toByteArray(type, picture);
    }

    static void assertBytes(byte[] out, int length, int... indexAndValue) {
        assertEquals(length, out.length);
        for (int i = 0; i < indexAndValue.length; i += 2)
            assertEquals("byte " + indexAndValue[i], (byte) indexAndValue[i + 1], out[indexAndValue[i]]);
    }

    @Test
    public void rotatedPlanes() {
        // turned a quarter left: output row 211 - x, column y, 104 pixels a row
        assertBytes(convert(0x08, 212, 104, 0, 0, BLACK), 2756, 2743, 0x7f, 0, 0xff);
        assertBytes(convert(0x0b, 212, 104, 0, 0, BLACK, 211, 0, RED), 5512,
                2743, 0x7f, 2756 + 2743, 0x00, 0, 0x7f, 2756, 0x80, 1, 0xff, 2757, 0x00);
        assertBytes(convert(0x28, 296, 128, 0, 0, BLACK), 4736, 4720, 0x7f, 0, 0xff);
        assertBytes(convert(0x30, 296, 128, 0, 0, BLACK), 4736, 4720, 0x7f);
        assertBytes(convert(0x2b, 296, 128, 0, 0, BLACK, 295, 0, RED), 9472, 4720, 0x7f, 0, 0x7f, 4736, 0x80);
        assertBytes(convert(0x33, 296, 128, 295, 0, RED), 9472, 0, 0x7f, 4736, 0x80);
    }

    @Test
    public void unrotatedPlanes() {
        assertBytes(convert(0x48, 400, 300, 9, 0, BLACK), 15000, 1, 0xbf, 0, 0xff);
        assertBytes(convert(0x4b, 400, 300, 9, 0, BLACK, 0, 1, RED), 30000, 1, 0xbf, 50, 0x7f, 15050, 0x80, 15001, 0x00);
        assertBytes(convert(0x8b, 960, 640, 9, 0, BLACK, 0, 1, RED), 153600, 1, 0xbf, 120, 0x7f, 76920, 0x80);
    }

    @Test
    public void transposedAndPaddedPlanes() {
        // 250x122 is drawn on a white 250x128, then row x, column y; rows 122 to 127 stay white
        assertBytes(convert(0x10b, 250, 122, 0, 1, BLACK, 1, 0, RED), 8000, 0, 0xbf, 15, 0xff, 16, 0x7f, 4016, 0x80, 4000, 0x00);
    }

    @Test
    public void twoBitsAPixel() {
        // white 01, red 10, black 00, four pixels a byte from the high bits
        assertBytes(convert(0x6a, 640, 384, 1, 0, RED, 2, 0, BLACK), 61440, 0, 0x61, 1, 0x55);
        assertBytes(convert(0x7a, 640, 384, 1, 0, RED, 2, 0, BLACK), 61440, 0, 0x61);
    }

    @Test
    public void tftRowPairs() {
        // row x, column y; a byte holds two columns of a row pair as nibbles (red top, red bottom,
        // light top, light bottom); white is light and red on 0x40, light only on 0x42
        assertBytes(convert(0x40, 400, 300, 0, 0, BLACK, 1, 2, RED), 30000, 0, 0x5f, 1, 0xef, 2, 0xff);
        assertBytes(convert(0x42, 400, 300, 0, 0, BLACK, 1, 2, RED), 30000, 0, 0x13, 1, 0x63, 2, 0x33);
        // turned a quarter left and mirrored: row 249 - x, column 131 - y, four row-pair columns a byte
        assertBytes(convert(0xa0, 250, 132, 249, 131, BLACK, 248, 130, BLACK), 4125, 0, 0x6f, 1, 0xff);
    }

    @Test
    public void tftTurnedHalfway() {
        // rows of 30 bytes, the last five of them empty
        assertBytes(convert(0xc0, 196, 96, 195, 95, BLACK), 2880, 0, 0x7f, 24, 0xf0, 25, 0x00, 30, 0xff);
        // every byte inverted: white is a clear bit
        assertBytes(convert(0xe0, 640, 360, 639, 359, BLACK), 28800, 0, 0x80, 1, 0x00);
    }

    @Test
    public void aPictureOfTheWrongSizeIsRefused() {
        for (int type : new int[]{0x08, 0x0b, 0x28, 0x2b, 0x48, 0x4b, 0x40, 0x42, 0x6a, 0x8b, 0xa0, 0xc0, 0xe0, 0x10b})
            assertThrows(BitmapResolutionException.class, () -> convert(type, 100, 50));
    }
}
