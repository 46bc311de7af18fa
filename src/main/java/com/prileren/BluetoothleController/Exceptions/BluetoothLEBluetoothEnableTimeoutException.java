/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.prileren.BluetoothleController.Exceptions;

public class BluetoothLEBluetoothEnableTimeoutException extends RuntimeException {
    public BluetoothLEBluetoothEnableTimeoutException(String message) {
        super(message);
    }
}
