/*
 * Maps a row-major pixel array of the given width and height to per-pixel output values.
 */
package com.prileren.Utils;

public interface Algorithm {
    int[] ToBinary(int[] inPixels, int width, int height);
}
