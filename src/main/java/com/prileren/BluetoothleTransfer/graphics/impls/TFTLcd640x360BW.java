/*
 * Packs a 640x360 bitmap, mirrored on both axes, into one bit per pixel, row by row, with the
 * first pixel of each byte in the top bit. A pixel above the Utils.doThreshold value first sets
 * its bit, and each completed byte is then inverted, so in the result a set bit marks a pixel at
 * or below the threshold. Both bitmaps are recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd640x360BW implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bmp) throws BitmapResolutionException {
        if (bmp.getWidth() != 640 || bmp.getHeight() != 360) {
            throw new BitmapResolutionException("Bitmap wrong resolution (640, 360):(" + bmp.getWidth() + ", " + bmp.getHeight() + ")");
        }
        // Invert Image
        Matrix matrix = new Matrix();

        matrix.setScale(-1, -1);
        Bitmap modifiedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        int width = modifiedBitmap.getWidth();
        int height = modifiedBitmap.getHeight();

        int[] pixels = new int[width * height];

        modifiedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The array is 640 * 360 / 8 = 28800 bytes, and because 640 is a multiple of 8, each row
        // fills exactly 80 bytes and starts with shift at 0.
        byte[] res = new byte[(width * height) / 8];
        int threshold = Utils.doThreshold(pixels, width, height, null);
        int curByte, shift;
        shift = 0;
        curByte = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int g = pixels[i * width + j];

                int l = (Color.red(g) * 38 + Color.green(g) * 75 + Color.blue(g) * 15) >> 7;
                if (l > threshold) l = 128;
                else l = 0;
                res[curByte] = (byte) (res[curByte] | (l >> shift));

                shift++;
                // Example: one bright pixel followed by seven dark ones builds 0x80, which is
                // stored inverted as 0x7F.
                if (shift > 7) {
                    // invert the completed byte
                    res[curByte] = (byte) (~res[curByte] & 0xff);
                    curByte++;
                    shift = 0;
                }
            }
        }

        bmp.recycle();
        modifiedBitmap.recycle();

        return res;
    }

}
