/*
 * Packs a 250x132 bitmap into one bit per pixel, two rows at a time. Rotating and mirroring swaps
 * the axes to 132 wide by 250 tall, and each pixel is then compared with one value from
 * Utils.doThreshold. Within each two-bit slot of a byte, the top row's pixel takes the higher bit.
 * Both bitmaps are recycled before returning, so the input must not be used afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd250X132BW implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bmp) throws BitmapResolutionException {
        if (bmp.getWidth() != 250 || bmp.getHeight() != 132) {
            throw new BitmapResolutionException("Bitmap wrong resolution (250, 132):(" + bmp.getWidth() + ", " + bmp.getHeight() + ")");
        }
        // Rotate and mirror the image into the display orientation
        Matrix matrix = new Matrix();

        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        Bitmap modifiedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        int width = modifiedBitmap.getWidth();
        int height = modifiedBitmap.getHeight();

        int[] pixels = new int[width * height];

        modifiedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The array is 132 * 250 / 8 = 4125 bytes, which 125 row pairs of 33 bytes fill exactly,
        // because 132 columns split evenly into groups of four.
        byte[] res = new byte[(width * height) / 8];
        int shift = 0, curByte = 0;
        int threshold = Utils.doThreshold(pixels, width, height, null);
        // Each byte packs four vertical pixel pairs (two rows at a time)
        for (int i = 0; i < height; i += 2) {
            // Height 250 is even, so i + 1 always indexes a real row.
            for (int j = 0; j < width; j++) {
                int g = pixels[i * width + j];

                int l = (Color.red(g) * 38 + Color.green(g) * 75 + Color.blue(g) * 15) >> 7;
                if (l > threshold) l = 128;
                else l = 0;

                int g1 = pixels[(i + 1) * width + j];

                int l1 = (Color.red(g1) * 38 + Color.green(g1) * 75 + Color.blue(g1) * 15) >> 7;
                if (l1 > threshold) l1 = 128;
                else l1 = 0;

                // For slot shift, the top pixel lands in bit 7 - 2*shift and the bottom pixel in
                // the bit below it, so at shift 1 they give 0x20 and 0x10.
                res[curByte] = (byte) (res[curByte] | ((l >> (shift * 2)) | ((l1 >> (shift * 2 + 1)))));

                shift++;
                if (shift == 4) {
                    res[curByte] = (byte) (res[curByte] & 0xff);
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
