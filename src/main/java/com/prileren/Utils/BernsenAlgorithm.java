/*
 * Computes, for each pixel of a packed-colour image, the midpoint of the darkest and brightest
 * grey levels in a window around it. ToBinary converts the pixels to grey bytes and copies them
 * into a zero-filled buffer widened by half a window on each side. It then calls
 * calcWindowThreshold once per pixel, so every window stays in bounds. The window size, set at
 * construction, is the only state.
 */
package com.prileren.Utils;

import android.graphics.Color;
import android.util.Size;

public class BernsenAlgorithm implements Algorithm {
    /**
     * Window width and height in pixels; the one-argument constructor sets both to its argument.
     */
    private Size windowSize = new Size(3, 3);

    public BernsenAlgorithm(){}
    public BernsenAlgorithm(int windowRadius){
        windowSize = new Size(windowRadius, windowRadius);
    }

    /**
     * The window's top-left corner is (x, y) in the padded buffer of stride w, which centres it on
     * original pixel (x, y); samples 40 and 201 give (201+40)/2 = 120.
     */
    private int calcWindowThreshold(byte[] image, int x, int y, int w) {
        int maxValue = 0;
        int minValue = 255;
        for (int row = 0, startX = y * w; row < windowSize.getHeight(); row++, startX += w) {
            for (int col = 0; col < windowSize.getWidth(); col++) {
                int t = image[startX + x + col] & 0xff;
                if (t > maxValue) {
                    maxValue = t;
                }
                if (t < minValue) {
                    minValue = t;
                }
            }
        }
        return (maxValue + minValue) / 2;
    }

    private byte[] toGrayImage(int[] inPixels, int width, int height) {
        byte[] image = new byte[width * height];
        for (int row = 0, startY = 0; row < height; row++, startY += width) {
            for (int col = 0; col < width; col++) {
                int pixel = inPixels[startY + col];
                // The weights sum to 128, so the shift by 7 keeps results in 0..255; pure white
                // gives 255.
                int y = (38 * Color.red(pixel) +
                        75 * Color.green(pixel) +
                        15 * Color.blue(pixel)) >> 7;
                image[startY + col] = (byte) (y & 0xff);
            }
        }
        return image;
    }

    @Override
    public int[] ToBinary(int[] inPixels, int width, int height) {
        int offsetX = windowSize.getWidth() / 2;
        int offsetY = windowSize.getHeight() / 2;
        int originalImageStride = width;
        int paddedStride = width + 2 * offsetX;

        byte[] grayImage = toGrayImage(inPixels, width, height);
        int[] outPixels = new int[inPixels.length];

        // Border bytes stay zero, so edge windows always see a minimum of 0; a 3x3 window on a 4x2
        // image gives stride 6 and a 24-byte buffer.
        byte[] extendImage = new byte[paddedStride * (height + 2 * offsetY)];
        for (int row = 0; row < height; row++) {
            int sSrcY = row * originalImageStride;
            int sDstY = (row + offsetY) * paddedStride;
            for (int col = 0; col < width; col++) {
                extendImage[sDstY + offsetX + col] = grayImage[sSrcY + col];
            }
        }

        // Each output entry is the raw mid-range value of its window.
        for (int row = 0, rowStart = 0; row < height; row++, rowStart += originalImageStride) {
            for (int col = 0; col < width; col++) {
                int threshold = calcWindowThreshold(extendImage, col, row, paddedStride);
                outPixels[rowStart + col] = threshold;
            }
        }
        return outPixels;
    }
}
