/*
 * Packs a 400x300 bitmap into a 1-bit-per-pixel buffer with no rotation. Pixels are read in their
 * natural row order, and each weighted gray value above the Utils.doThreshold result becomes a 1
 * bit. Each 400-pixel row takes 50 bytes, 15000 bytes in all. The caller's bitmap is recycled
 * before returning.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd400x300BW implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 400 && bitmap.getHeight() == 300))
            throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] epdArray = new byte[w * h / 8];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        int i = 0;
        int index = 0;
        for (int k = 0; k < h; k ++) {
            for (int j = 0; j < w; j ++) {
                int color = pixels[ k * w + j];

                // The weights 38+75+15 sum to 128, so >>7 divides by their sum; mid gray
                // (128,128,128) gives 128.
                grayValue = (Color.red(color) * 0x26 + Color.green(color) * 0x4b + 0x0f * Color.blue(color)) >> 7;
                int lower_8 = 0;

                // a pixel brighter than the threshold sets its bit
                if (grayValue > threshold)
                    lower_8 = 0x80;

                // Because 400 is a multiple of 8, pixel j of a row lands in bit 7 - j%8 of byte
                // index.
                epdArray[index] = (byte)(epdArray[index] | (lower_8 >> i));
                i++;
                if (i > 7) {
                    index ++;
                    i = 0;
                }
            }
        }

        bitmap.recycle();

        return epdArray;
    }
}
