/*
 * Turns a 212x104 bitmap into a 1-bit-per-pixel buffer. After a size check the image is rotated by
 * -90 degrees into 104 columns by 212 rows, and each pixel's weighted gray is compared with a
 * threshold from Utils.doThreshold. Bits are packed row by row, most significant bit first, into
 * 104*212/8 = 2756 bytes. The caller's bitmap and the rotated copy are both recycled, so the
 * caller must not use its bitmap afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd212x104BW implements BitmapCovertToBytes {
    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 212 && bitmap.getHeight() == 104))
            throw new BitmapResolutionException("Bitmap wrong resolution (212, 104):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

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
        byte[] epdArray = new byte[w * h / 8];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        int i = 0;
        int index = 0;
        for (int k = 0; k < h; k ++) {
            for (int j = 0; j < w; j ++) {
                int color = pixels[ k * w + j];

                // Weights 38, 75 and 15 sum to 128, so the shift by 7 keeps gray within 0..255;
                // white gives 255.
                grayValue = (Color.red(color) * 0x26 + Color.green(color) * 0x4b + 0x0f * Color.blue(color)) >> 7;
                int lower_8 = 0;

                // a pixel brighter than the threshold sets its bit
                if (grayValue > threshold)
                    lower_8 = 0x80;

                epdArray[index] = (byte)(epdArray[index] | (lower_8 >> i));
                i++;
                if (i > 7) {
                    index ++;
                    i = 0;
                }
            }
        }

        original.recycle();
        bitmap.recycle();

        return epdArray;
    }
}
