/*
 * Turns a 212x104 bitmap into two 1-bit planes after rotating it by -90 degrees, so each output
 * row is one source column, starting from the rightmost. Plane 0 marks pixels whose weighted gray
 * exceeds the Utils.doThreshold value; plane 1 marks pixels whose red channel exceeds it while
 * gray does not. Both planes share one bit cursor and are concatenated, plane 0 first, into 5512
 * bytes. The caller's bitmap and the rotated copy are both recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd212x104BWR implements BitmapCovertToBytes {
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
        // Each plane holds 104*212/8 = 2756 bytes, and each row of 104 pixels ends on a byte
        // boundary.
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

                // The same threshold is applied to the raw red channel; with a threshold of 128,
                // pure red gives gray 9690>>7 = 75, so only its red bit is set.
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

        byte[] epdtotal = new byte[epdArray[0].length + epdArray[1].length];

        System.arraycopy(epdArray[0], 0, epdtotal, 0, epdArray[0].length);
        System.arraycopy(epdArray[1], 0, epdtotal, epdArray[0].length, epdArray[1].length);

        original.recycle();
        bitmap.recycle();

        return epdtotal;
    }
}
