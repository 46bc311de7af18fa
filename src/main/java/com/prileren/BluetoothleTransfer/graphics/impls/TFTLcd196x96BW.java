/*
 * Packs a 196x96 bitmap, turned half a turn, into one bit per pixel. A pixel brighter than the
 * value from Utils.doThreshold sets its bit, and the first pixel of each byte goes in the top bit.
 * Rows use a 30-byte stride. Both the input and the turned bitmap are recycled, so callers must
 * not use the input afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd196x96BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bmp) throws BitmapResolutionException {
        if (bmp.getWidth() != 196 || bmp.getHeight() != 96) {
            throw new BitmapResolutionException("Bitmap wrong resolution (196, 96):(" + bmp.getWidth() + ", " + bmp.getHeight() + ")");
        }
        // Invert Image
        Matrix matrix = new Matrix();

        matrix.setRotate(-180);

        Bitmap modifiedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        int width = modifiedBitmap.getWidth();
        int height = modifiedBitmap.getHeight();

        int[] pixels = new int[width * height];

        modifiedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // ceil(196 / 8.0) gives 25 bytes of pixel data per row, and the extra 5 make a 30-byte
        // stride, so res is 96 * 30 = 2880 bytes with the trailing bytes of each row left zero.
        int bpl = (int) Math.ceil(width / 8.0);
        bpl = bpl + 5;
        byte[] res = new byte[height * bpl];
        int threshold = Utils.doThreshold(pixels, width, height, null);
        int curbyte = 0;
        for (int i = 0; i < height; i++) {
            // After 196 pixels curbyte is 24 past the row start with shift at 4, so the step of 6
            // below lands on the next 30-byte row, where shift starts again at 0.
            int shift = 0;
            for (int j = 0; j < width; j++) {
                int g = pixels[i * width + j];

                int l = (Color.red(g) * 38 + Color.green(g) * 75 + Color.blue(g) * 15) >> 7;
                if (l > threshold) l = 128;
                else l = 0;
                res[curbyte] = (byte) ((res[curbyte] | (l >> shift)));
                shift++;
                if (shift == 8) {
                    curbyte++;
                    shift = 0;
                }
            }
            // Skip the partially filled byte and the 5 padding bytes at the end of each row
            curbyte = curbyte + 6;
        }

        bmp.recycle();
        modifiedBitmap.recycle();

        return res;
    }

}
