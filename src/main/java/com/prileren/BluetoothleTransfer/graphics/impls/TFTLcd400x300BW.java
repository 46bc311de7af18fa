/*
 * Converts a 400x300 bitmap into a byte array that carries two flags per pixel. Rotating and
 * mirroring swaps the axes to 300 wide by 400 tall, and the pixels are read two rows at a time.
 * For each column of a row pair, toByteArray compares the luminance and the red value of the top
 * and bottom pixel with one threshold from Utils.doThreshold. getPixelByte puts the four flags of
 * a column into either the high or the low nibble, and the switch joins two adjacent columns into
 * one stored byte. Both bitmaps are recycled, so the input must not be used afterwards.
 */
package com.prileren.BluetoothleTransfer.graphics.impls;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

public class TFTLcd400x300BW implements BitmapCovertToBytes {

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

        // Two bits per pixel gives 300 * 400 / 4 = 30000 bytes, filled as 200 row pairs of 150
        // bytes each, one byte for every two columns.
        byte[] res = new byte[(width * height) / 4];
        int threshold = Utils.doThreshold(pixels, width, height, null);
        // whiteDotBlackBackground holds the high nibble from an even state until the next odd
        // state ORs in the low nibble and stores the byte.
        int whiteDotBlackBackground = 0, blackDotWhiteBackground = 0, curByte = 0;
        // curPixelState is never reset between rows, but 300 columns is a multiple of 6, so every
        // row pair still starts in state 0.
        int curPixelState = 0;
        for (int i = 0; i < height; i += 2) {
            for (int j = 0; j < width; j++) {
                int g = pixels[i * width + j];

                // The weights 38, 75 and 15 add up to 128, so the shift by 7 gives a weighted
                // average in 0..255. It is compared with the same threshold as the raw red value
                // below, and a value equal to the threshold counts as below.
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
                    whiteBackgroundTopBN = 0;
                    blackBackgroundTopBN = 128;
                }

                if (whiteBackgroundBottomBN == 128 && blackBackgroundBottomBN == 128) {
                    whiteBackgroundBottomBN = 0;
                    blackBackgroundBottomBN = 128;
                }

                // This step sets the white flag again whenever the luminance flag is set, which
                // undoes the clearing above. The net white flag is therefore set when luminance or
                // red is above the threshold, and the luminance flag keeps its computed value.
                if (((blackBackgroundTopBN & 0x80) == 128)) {
                    whiteBackgroundTopBN = 128;
                }

                if (((blackBackgroundBottomBN & 0x80) == 128)) {
                    whiteBackgroundBottomBN = 128;
                }

                // Even states fill the high nibble, odd states add the low nibble and store the byte
                switch (curPixelState) {
                    // Cases 2 to 5 repeat cases 0 and 1, so only whether the state is even or odd
                    // changes the output.
                    case 0:
                        whiteDotBlackBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 1);
                        whiteDotBlackBackground = whiteDotBlackBackground & 0xF0;
                        break;
                    case 1:
                        blackDotWhiteBackground = getPixelByte(blackBackgroundTopBN, whiteBackgroundTopBN, blackBackgroundBottomBN, whiteBackgroundBottomBN, 0);
                        whiteDotBlackBackground = blackDotWhiteBackground | whiteDotBlackBackground;
                        // Example: a column whose top pixel is above the threshold in both
                        // luminance and red, with a bottom pixel below in both, gives 0xA0 in an
                        // even state. The same column pattern in the odd state adds 0x0A, and 0xAA
                        // is stored.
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
     * Takes four flags, each 0 or 128, and shifts them into one nibble. For state 1 it sets bit 7
     * from whiteBackgroundTopBN, bit 6 from whiteBackgroundBottomBN, bit 5 from
     * blackBackgroundTopBN and bit 4 from blackBackgroundBottomBN. Any other state uses the same
     * order in bits 3 to 0.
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

        // Each shifted flag occupies its own bit, so the OR never overlaps them; all four set
        // gives 0xF0 in state 1 and 0x0F otherwise.
        pixelByte = (blackBackgroundTopBN | whiteBackgroundTopBN | blackBackgroundBottomBN | whiteBackgroundBottomBN);

        return pixelByte;
    }

}
