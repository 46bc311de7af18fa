/*
 * Turns a 296x128 bitmap into a 1-bit-per-pixel buffer. After a size check it is rotated by -90
 * degrees into a 128-wide, 296-tall image whose rows are source columns taken from the rightmost.
 * Each pixel whose weighted gray is above the Utils.doThreshold value becomes a 1 bit. Bits are
 * packed most significant first, 16 bytes per row and 4736 bytes in all. The caller's bitmap and
 * the rotated copy are both recycled.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd296x128BW implements BitmapCovertToBytes {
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
        byte[] epdArray = new byte[w * h / 8];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        int i = 0;
        int index = 0;
        for (int k = 0; k < h; k ++) {
            for (int j = 0; j < w; j ++) {
                int color = pixels[ k * w + j];
                int lower_8 = 0;

                grayValue = (Color.red(color) * 0x26 + Color.green(color) * 0x4b + 0x0f * Color.blue(color)) >> 7;

                if (grayValue > threshold)
                    lower_8 = 0x80;

                // i picks the bit: the first pixel of a byte ORs in 0x80 and the fourth (i=3) ORs
                // in 0x10; after the eighth pixel, index advances.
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
