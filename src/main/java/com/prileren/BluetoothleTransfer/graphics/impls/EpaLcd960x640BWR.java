/*
 * Packs an unrotated 960x640 bitmap into a gray plane and a red plane of one bit per pixel each.
 * Weighted gray above the Utils.doThreshold value sets plane 0, and red above it while gray is not
 * sets plane 1. Rows pack most significant bit first, and the planes are concatenated, plane 0
 * first. The caller's bitmap is recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd960x640BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 960 && bitmap.getHeight() == 640))
            throw new BitmapResolutionException("Bitmap wrong resolution (960, 640):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // 960*640/8 = 76800 bytes per plane, 120 per row.
        byte[][] epdArray = new byte[2][w * h / 8];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        int i = 0;
        int index = 0;
        for (int k = 0; k < h; k ++) {
            for (int j = 0; j < w; j ++) {
                int color = pixels[ k * w + j];
                int lower_8 = 0;
                int high_8 = 0;

                grayValue = (Color.red(color) * 0x26 + Color.green(color) * 0x4b + 0x0f * Color.blue(color)) >> 7;

                if (grayValue > threshold)
                    lower_8 = 0x80;

                // With a threshold of 128, pure red gives gray 75 and red 255, so it is marked red
                // only; white gives 255 for both, and its red flag is cleared below.
                if (Color.red(color) > threshold)
                    high_8 = 0x80;

                // a pixel bright in both gray and red is not marked in the red plane
                if (high_8 == 0x80 && lower_8 == 0x80)
                    high_8 = 0x0;

                epdArray[0][index] = (byte)(epdArray[0][index] | (lower_8 >> i));
                epdArray[1][index] = (byte)(epdArray[1][index] | (high_8 >> i));
                i++;
                if (i > 7) {
                    index ++;
                    i = 0;
                }
            }
        }

        // The output is 153600 bytes, with the red plane starting at 76800.
        byte[] epdtotal = new byte[epdArray[0].length + epdArray[1].length];

        System.arraycopy(epdArray[0], 0, epdtotal, 0, epdArray[0].length);
        System.arraycopy(epdArray[1], 0, epdtotal, epdArray[0].length, epdArray[1].length);

        bitmap.recycle();

        return epdtotal;
    }
}
