/*
 * Turns a 296x128 bitmap into two 1-bit planes after a -90 degree rotation to 128 columns by 296
 * rows. A pixel whose weighted gray exceeds the Utils.doThreshold value sets its bit in plane 0;
 * one whose red channel exceeds it while gray does not sets its bit in plane 1. The planes are
 * packed row by row, most significant bit first, and joined with plane 0 first. Both the caller's
 * bitmap and the rotated copy are recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd296x128BWR implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 296 && bitmap.getHeight() == 128))
            throw new BitmapResolutionException("Bitmap wrong resolution (296, 128):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        Bitmap original = bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        //rotate the Bitmap
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each plane is 128*296/8 = 4736 bytes.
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

                // With a threshold of 128, yellow (255,255,0) has gray 28815>>7 = 225, so both
                // flags are set and the next step drops the red one.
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

        // The output is 9472 bytes, with plane 1 starting at offset 4736.
        byte[] epdtotal = new byte[epdArray[0].length + epdArray[1].length];

        System.arraycopy(epdArray[0], 0, epdtotal, 0, epdArray[0].length);
        System.arraycopy(epdArray[1], 0, epdtotal, epdArray[0].length, epdArray[1].length);

        original.recycle();
        bitmap.recycle();

        return epdtotal;
    }
}
