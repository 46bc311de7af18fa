/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.prileren.BluetoothleController.Exceptions;

public class BluetoothLEPermissionException extends RuntimeException {
    public BluetoothLEPermissionException(String message) {
        super(message);
    }
}
