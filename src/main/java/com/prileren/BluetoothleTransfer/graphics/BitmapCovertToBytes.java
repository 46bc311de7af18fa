/*
 * Contract for converting a Bitmap to bytes, or throwing BitmapResolutionException.
 */
package com.prileren.BluetoothleTransfer.graphics;

import android.graphics.Bitmap;

public interface BitmapCovertToBytes {
    byte[] toByteArray(Bitmap bitmap) throws BitmapResolutionException;
}
