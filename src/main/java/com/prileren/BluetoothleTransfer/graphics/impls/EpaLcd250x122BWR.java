/*
 * Turns a 250x122 bitmap into a gray plane followed by a red plane. toByteArray checks the size
 * and draws the input onto a white 250x128 bitmap. toByteArrayWarpper then transposes that copy,
 * thresholds each pixel the same way as the other two-plane converters and concatenates the
 * planes. Every bitmap involved, the caller's included, is recycled along the way.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class EpaLcd250x122BWR implements BitmapCovertToBytes {
    /**
     * Performs no size check of its own and recycles the bitmap it is given. The height of its
     * input becomes the output row width, so a height that is a multiple of 8 keeps every output
     * row on whole bytes.
     */
    public byte[] toByteArrayWarpper(Bitmap bitmap ) throws BitmapResolutionException {
        Bitmap original = bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        // Rotating by 90 and then mirroring horizontally transposes the image: output row y is
        // source column y, read top to bottom, so 250x128 becomes 128 wide and 250 tall.
        matrix.postScale(-1, 1);

        //rotate the Bitmap
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // With padded input this is 128*250/8 = 4000 bytes per plane, 8000 in total.
        byte[][] epdArray = new byte[2][w * h / 8];

        int grayValue = 0;
        int threshold = Utils.doThreshold(pixels, w, h, null);
        Log.d("EpaLcd250x122BWR", "=====width="+w+" height="+h+" ==>>>>> threshold: "+threshold);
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

    @Override
    public byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException {
        if (!(bitmap.getWidth() == 250 && bitmap.getHeight() == 122))
            throw new BitmapResolutionException("Bitmap wrong resolution (250, 122):("+bitmap.getWidth()+", "+bitmap.getHeight()+")");

        // pad the height up to a multiple of 8 on a white background
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), (bitmap.getHeight() + 7 ) & ~7, Bitmap.Config.ARGB_8888);
        bitmap2.eraseColor(Color.parseColor("#FFFFFF"));

        // Drawing at (0,0) leaves rows 122 to 127 white. Without those rows, 122*250 = 30500
        // pixels would not fill a whole number of bytes.
        Canvas cvs = new Canvas(bitmap2);
        cvs.drawBitmap(bitmap, 0, 0, null);
        // The caller's bitmap is recycled only once its pixels have been copied into bitmap2.
        bitmap.recycle();

        return toByteArrayWarpper(bitmap2);
    }
}
