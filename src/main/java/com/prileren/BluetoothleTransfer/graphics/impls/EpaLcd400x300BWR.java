/*
 * Packs an unrotated 400x300 bitmap into two 1-bit planes. Plane 0 flags pixels whose weighted
 * gray exceeds the Utils.doThreshold value, and plane 1 flags those whose red channel exceeds it
 * while gray does not. Both planes advance together on one bit cursor and are concatenated, plane
 * 0 first. The caller's bitmap is recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd400x300BWR implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 400 && bitmap.getHeight() == 300))
            throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each plane is 400*300/8 = 15000 bytes, 50 per row.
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

                // With a threshold of 128, magenta (255,0,255) gives gray 13515>>7 = 105, so it
                // lands only in the red plane.
                if (Color.red(color) > threshold)
                    high_8 = 0x80;

                // a pixel bright in both gray and red is not marked in the red plane
                if (high_8 == 0x80 && lower_8 == 0x80)
                    high_8 = 0x0;

                // Dark pixels with low red set neither flag, so their bits stay 0 in both planes.
                epdArray[0][index] = (byte)(epdArray[0][index] | (lower_8 >> i));
                epdArray[1][index] = (byte)(epdArray[1][index] | (high_8 >> i));
                i++;
                if (i > 7) {
                    index ++;
                    i = 0;
                }
            }
        }

        // The output is 30000 bytes, with the gray plane at offset 0 and the red plane at 15000.
        byte[] epdtotal = new byte[epdArray[0].length + epdArray[1].length];

        System.arraycopy(epdArray[0], 0, epdtotal, 0, epdArray[0].length);
        System.arraycopy(epdArray[1], 0, epdtotal, epdArray[0].length, epdArray[1].length);

        bitmap.recycle();

        return epdtotal;
    }
}
