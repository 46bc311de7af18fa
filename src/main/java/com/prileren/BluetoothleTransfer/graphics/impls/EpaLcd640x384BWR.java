/*
 * Encodes an unrotated 640x384 bitmap as two bits per pixel in one interleaved buffer, four pixels
 * per byte from the high bits down. For each pixel, the weighted gray and the raw red channel are
 * compared with the Utils.doThreshold value. Red above the threshold while gray is not gives code
 * 10, gray above gives 01, and anything else gives 00. Rows of 640 pixels fill 160 bytes, 61440 in
 * all, and the caller's bitmap is recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd640x384BWR implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 640 && bitmap.getHeight() == 384))
            throw new BitmapResolutionException("Bitmap wrong resolution (640, 384):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // 640*384/4 = 61440 bytes: a quarter byte per pixel, instead of the eighth used by the
        // plane layouts.
        byte[] epdArray = new byte[w * h / 4];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        // Only a byte cursor is kept, since each byte is completed within one pass of the inner
        // loop.
        int index = 0;
        for (int k = 0; k < h; k ++) {
            // four pixels per byte, two bits each
            for (int j = 0; j < w; ) {
                // j moves on by four per pass, reading pixels j to j+3; this needs the width to be
                // a multiple of 4, which 640 is.
                int color0 = pixels[ k * w + j++];
                int lower_8_0 = 0;
                int high_8_0 = 0;

                grayValue = (Color.red(color0) * 0x26 + Color.green(color0) * 0x4b + 0x0f * Color.blue(color0)) >> 7;

                if (grayValue > threshold)
                    lower_8_0 = 0x80;

                // The red flag is not cleared here when gray is also bright. Instead, the code
                // selection below lets gray win, so white, whose red is also high, gets 01.
                if (Color.red(color0) > threshold)
                    high_8_0 = 0x80;

                int color1 = pixels[ k * w + j++];
                int lower_8_1 = 0;
                int high_8_1 = 0;

                grayValue = (Color.red(color1) * 0x26 + Color.green(color1) * 0x4b + 0x0f * Color.blue(color1)) >> 7;

                if (grayValue > threshold)
                    lower_8_1 = 0x80;

                if (Color.red(color1) > threshold)
                    high_8_1 = 0x80;

                int color2 = pixels[ k * w + j++];
                int lower_8_2 = 0;
                int high_8_2 = 0;

                grayValue = (Color.red(color2) * 0x26 + Color.green(color2) * 0x4b + 0x0f * Color.blue(color2)) >> 7;

                if (grayValue > threshold)
                    lower_8_2 = 0x80;

                if (Color.red(color2) > threshold)
                    high_8_2 = 0x80;

                int color3 = pixels[ k * w + j++];
                int lower_8_3 = 0;
                int high_8_3 = 0;

                grayValue = (Color.red(color3) * 0x26 + Color.green(color3) * 0x4b + 0x0f * Color.blue(color3)) >> 7;

                if (grayValue > threshold)
                    lower_8_3 = 0x80;

                if (Color.red(color3) > threshold)
                    high_8_3 = 0x80;

                // pixel0: red above threshold while gray is not sets the high bit
                if (high_8_0 == 0x80 && lower_8_0 == 0)
                    epdArray[index] = -0x80;
                else
                    epdArray[index] = (byte)(lower_8_0 == 0x80 ? 0x40 :0);

                // pixel1: red above threshold while gray is not sets the high bit
                if (high_8_1 == 0x80 && lower_8_1 == 0)
                    epdArray[index] = (byte)(epdArray[index] | 0x20);
                else
                    epdArray[index] = (byte)(epdArray[index] | (lower_8_1 == 0x80 ? 0x10 :0));

                // pixel2: red above threshold while gray is not sets the high bit
                if (high_8_2 == 0x80 && lower_8_2 == 0)
                    epdArray[index] = (byte)(epdArray[index] | 0x08);
                else
                    epdArray[index] = (byte)(epdArray[index] | (lower_8_2 == 0x80? 0x04 :0));

                // pixel3: red above threshold while gray is not sets the high bit
                if (high_8_3 == 0x80 && lower_8_3 == 0)
                    epdArray[index] = (byte)(epdArray[index] | 0x02);
                else
                    epdArray[index] = (byte)(epdArray[index] | (lower_8_3 == 0x80? 0x01 :0));

                // The pixel0 branch assigns the byte rather than ORing into it, so no clearing is
                // needed; -0x80 is the byte 0x80. For example, white, red, black, white gives
                // 0x40|0x20|0x00|0x01 = 0x61, and index then moves to the next byte.
                index ++;
            }
        }

        bitmap.recycle();

        return epdArray;
    }
}
