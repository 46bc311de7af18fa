/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.prileren.BluetoothleTransfer.graphics;

public class BitmapResolutionException extends RuntimeException {
    public BitmapResolutionException(String message) {
        super(message);
    }
}
