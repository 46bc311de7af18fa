/*
 * Converts a 400x300 bitmap into two flags per pixel, one from luminance and one from the red
 * channel. Rotating and mirroring swaps the axes to 300 wide by 400 tall, and the pixels are read
 * in row pairs, with both flags of the top and bottom pixel compared against one threshold from
 * Utils.doThreshold. getPixelByte places a column's four flags in a high or low nibble, and the
 * switch joins two adjacent columns into each stored byte. Both bitmaps are recycled before
 * returning, so the input must not be used afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd400x300BWR implements BitmapCovertToBytes {

    @Override
    public byte[] toByteArray(Bitmap bmp) throws BitmapResolutionException {
        if (bmp.getWidth() != 400 || bmp.getHeight() != 300) {
            throw new BitmapResolutionException("Bitmap wrong resolution (400, 300):(" + bmp.getWidth() + ", " + bmp.getHeight() + ")");
        }
        // Rotate and mirror the image into the display orientation
        Matrix matrix = new Matrix();

        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        Bitmap modifiedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        int width = modifiedBitmap.getWidth();
        int height = modifiedBitmap.getHeight();

        int[] pixels = new int[width * height];

        modifiedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The array is 300 * 400 / 4 = 30000 bytes, filled as 200 row pairs of 150 bytes each, two
        // columns per byte.
        byte[] res = new byte[(width * height) / 4];
        int threshold = Utils.doThreshold(pixels, width, height, null);
        // whiteDotBlackBackground holds an even state's high nibble until the following odd state
        // ORs in the low nibble and stores it.
        int whiteDotBlackBackground = 0, blackDotWhiteBackground = 0, curByte = 0;
        // curPixelState runs on across rows, but 300 columns is a multiple of 6, so each row pair
        // begins in state 0.
        int curPixelState = 0;
        for (int i = 0; i < height; i += 2) {
            for (int j = 0; j < width; j++) {
                int g = pixels[i * width + j];

                // Example: a pixel of red 255, green 0 and blue 0 has luminance 255 * 38 >> 7 = 75
                // and a red value of 255, so for any threshold from 75 to 254 only its red flag is
                // set.
                int blackBackgroundTopBN = (Color.red(g) * 38 + Color.green(g) * 75 + Color.blue(g) * 15) >> 7;
                if (blackBackgroundTopBN > threshold) blackBackgroundTopBN = 128;
                else blackBackgroundTopBN = 0;

                int whiteBackgroundTopBN = Color.red(g);
                if (whiteBackgroundTopBN > threshold) whiteBackgroundTopBN = 128;
                else whiteBackgroundTopBN = 0;

                int g1 = pixels[(i + 1) * width + j];

                int blackBackgroundBottomBN = (Color.red(g1) * 38 + Color.green(g1) * 75 + Color.blue(g1) * 15) >> 7;
                if (blackBackgroundBottomBN > threshold) blackBackgroundBottomBN = 128;
                else blackBackgroundBottomBN = 0;

                int whiteBackgroundBottomBN = Color.red(g1);
                if (whiteBackgroundBottomBN > threshold) whiteBackgroundBottomBN = 128;
                else whiteBackgroundBottomBN = 0;
                //if both are set, clear the white value
                if (whiteBackgroundTopBN == 128 && blackBackgroundTopBN == 128) {
                    // When both flags are set, the luminance flag is kept, so each pixel ends with
                    // its luminance flag, its red flag, or neither, and never both; a white pixel
                    // of 255, 255, 255 keeps only the luminance flag.
                    whiteBackgroundTopBN = 0;
                    blackBackgroundTopBN = 128;
                }

                if (whiteBackgroundBottomBN == 128 && blackBackgroundBottomBN == 128) {
                    whiteBackgroundBottomBN = 0;
                    blackBackgroundBottomBN = 128;
                }

                // Even states fill the high nibble, odd states add the low nibble and store the byte
                switch (curPixelState) {
                    // Cases 2 to 5 repeat cases 0 and 1, so only the parity of the state matters.
                    case 0:
                        whiteDotBlackBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 1);
                        whiteDotBlackBackground = whiteDotBlackBackground & 0xF0;
                        break;
                    case 1:
                        blackDotWhiteBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 0);
                        whiteDotBlackBackground = blackDotWhiteBackground | whiteDotBlackBackground;
                        // Example: a column whose top pixel has only the red flag, with a dark
                        // bottom pixel, gives 0x80 in an even state. A next column whose top pixel
                        // has only the luminance flag adds 0x02, so 0x82 is stored.
                        res[curByte] = (byte) whiteDotBlackBackground;
                        curByte++;
                        break;
                    case 2:

                        whiteDotBlackBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 1);
                        whiteDotBlackBackground = whiteDotBlackBackground & 0xF0;
                        break;

                    case 3:
                        blackDotWhiteBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 0);
                        whiteDotBlackBackground = blackDotWhiteBackground | whiteDotBlackBackground;
                        res[curByte] = (byte) whiteDotBlackBackground;
                        curByte++;
                        break;
                    case 4:

                        whiteDotBlackBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 1);
                        whiteDotBlackBackground = whiteDotBlackBackground & 0xF0;
                        break;

                    case 5:
                        blackDotWhiteBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 0);
                        whiteDotBlackBackground = blackDotWhiteBackground | whiteDotBlackBackground;
                        res[curByte] = (byte) whiteDotBlackBackground;
                        curByte++;
                        break;
                }

                curPixelState++;
                if (curPixelState == 6) {
                    curPixelState = 0;
                }
            }
        }

        bmp.recycle();
        modifiedBitmap.recycle();

        return res;
    }

    /**
     * Takes four flags, each 0 or 128, and shifts them into one nibble. State 1 sets bit 7 from
     * whiteBackgroundTopBN, bit 6 from whiteBackgroundBottomBN, bit 5 from blackBackgroundTopBN
     * and bit 4 from blackBackgroundBottomBN, and any other state uses the same order in bits 3 to
     * 0.
     */
    private int getPixelByte(int blackBackgroundTopBN, int whiteBackgroundTopBN,
                             int blackBackgroundBottomBN, int whiteBackgroundBottomBN, int pixelByteState) {
        int pixelByte;

        if (pixelByteState == 1) {
            blackBackgroundTopBN = blackBackgroundTopBN >> 2;
            blackBackgroundBottomBN = blackBackgroundBottomBN >> 3;
            whiteBackgroundBottomBN = whiteBackgroundBottomBN >> 1;

        } else {
            blackBackgroundTopBN = blackBackgroundTopBN >> 6;
            whiteBackgroundTopBN = whiteBackgroundTopBN >> 4;
            blackBackgroundBottomBN = blackBackgroundBottomBN >> 7;
            whiteBackgroundBottomBN = whiteBackgroundBottomBN >> 5;
        }

        // The shifted flags never share a bit, so OR combines them without loss.
        pixelByte = (blackBackgroundTopBN | whiteBackgroundTopBN | blackBackgroundBottomBN | whiteBackgroundBottomBN);

        return pixelByte;
    }

}
