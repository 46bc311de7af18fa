/*
 * Picks one global grey-level cut by Otsu's method and can also write a 0/255 image. The colour
 * overload converts pixels to grey bytes and passes them to the byte overload. That overload
 * rebuilds the histogram, chooses the level with the largest between-class variance, and stores
 * the histogram, peak count and threshold in fields read by the getters. Every call overwrites
 * those fields, so the getters reflect only the latest call.
 */
package com.prileren.Utils;

import android.graphics.Color;

/**
 * OTSU 自动获取阈值法
 */
public class OtsuThresholder {
    private int[] histData = new int[256];
    /**
     * The largest bin count in the histogram, not a grey level.
     */
    private int maxLevelValue;
    private int threshold;
    
    public int[] getHistData() {
	return histData;
    }

    public int getMaxLevelValue() {
	return maxLevelValue;
    }

    public int getThreshold() {
	return threshold;
    }
    
    /**
     * 直方图
     */
    public int doThreshold(int[] rgba, int xSize, int ySize, byte[] binary) {
        // Convert to 8-bit greyscale array
        byte[] greyPixels = new byte[xSize * ySize];
        for (int y = 0; y < ySize; y++) {
            for (int x = 0; x < xSize; x++) {
                int index = y * xSize + x;
                int rgb = rgba[index];
		int r = Color.red(rgb);
		int g = Color.green(rgb);
		int b = Color.blue(rgb);
                int grey = (38 * r + 75 * g + 15 * b) >> 7;
                 greyPixels[index] = (byte) (grey & 0xff);
            }
        }

        return doThreshold(greyPixels, binary);
    }
    
    
    /**
     * 直方图
     */
    public int doThreshold(byte[] inputGreyPixels, byte[] outputBinPixels) 
    {
        for (int i = 0; i < histData.length; i++) {
            histData[i] = 0;
        }
        maxLevelValue = 0;
        
        // Calculate histogram
        for (int i = 0; i < inputGreyPixels.length; i++) {
            // Masking with 0xff reads the signed byte as 0..255, so the histogram index never goes
            // negative.
            int a = inputGreyPixels[i] & 0xff;
            histData[a]++;
            if (histData[a] > maxLevelValue) {
                maxLevelValue = histData[a];
            }
        }
        
        final int total = inputGreyPixels.length;
        float sum = 0.0F;
        for (int t = 0; t < 256; t++) {
            sum += t * histData[t];
        }
        
        float sumB  = 0.0F;
        int wB = 0;
        int wF = 0;
        float varMax = 0.0F;
        threshold = 0;
        // wB counts pixels at or below t and wF the rest; the scan stops once no pixels remain
        // above t.
        for (int t = 0; t < 256; t++) {
            wB += histData[t];
            if (wB == 0) {
                continue;
            }
            
            wF = total - wB;
            if (wF == 0) {
                break;
            }
            
            sumB += (t * histData[t]);
            
            float mB = sumB / wB;
            float mF = (sum - sumB) / wF;
            float varBetween = (float) wB * (float) wF * (mB - mF) * (mB - mF);
            
            if (varBetween > varMax) {
                varMax = varBetween;
                threshold = t;
            }
        }
        
        // Apply threshold to create binary image
        if (outputBinPixels != null) { 
            for (int i = 0; i < inputGreyPixels.length; i++) {
                int a = inputGreyPixels[i] & 0xff;
                // Pixels above the threshold become 255; the threshold level itself is the last
                // level of the dark class, as in the converters.
                outputBinPixels[i] = (a <= threshold) ? (byte)0 : (byte)255;
            }
        }

        // The fallback changes only the returned and stored value, since the binary output above
        // already used the computed level; a single-grey or empty image never splits, leaves 0 and
        // returns 128.
        if (threshold == 0) {
            threshold = 128;
        }

        return threshold;
    }
}
