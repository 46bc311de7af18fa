/*
 * Holds one message for a device: the device identifier string, a type, a message type and the raw
 * bytes. It also has a start date, which the constructors leave null for the caller to set.
 */
package com.prileren.BluetoothleController;

import java.util.Date;

public class BluetoothLEMessageTransaction {

    public static final String TAG = "BluetoothLEMessageTransaction";
    public String dev;
    public Date transactionStartDate;
    public byte[] dat;
    public int type;
    public int messageType;


    public BluetoothLEMessageTransaction(String dev, int type, int messageType, byte[] dat){
        this.dev = dev;
        this.type = type;
        this.dat = dat;
        this.messageType = messageType;
    }

    /**
     * Shorthand that uses 0 as the message type.
     */
    public BluetoothLEMessageTransaction(String dev, int type, byte[] dat){
        this (dev, type, 0, dat);
    }

    @Override
    public String toString() {
        return "BluetoothLEUpdateScreenTransaction{" +
                "dev='" + dev + '\'' +
                ", transactionStartDate=" + transactionStartDate +
                ", type=" + type +
                '}';
    }
}
