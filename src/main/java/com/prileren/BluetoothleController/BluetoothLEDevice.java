/*
 * One Bluetooth LE peripheral seen by BluetoothLEManager: its BluetoothDevice, the last scan
 * result that advertised it, and the GATT link to it once connectDevice has run. The type code and
 * power level are read from the advertisement: the first two bytes, little-endian, of the service
 * data under 0xFEF0, and the TX power level. connectDevice blocks the calling thread while it
 * connects and discovers the services, and every GATT event is passed on to myCB.
 */
package com.prileren.BluetoothleController;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluetoothLEDevice {

    private static final String TAG = "BluetoothLEDevice";
    private static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("0000fef0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A connection gets CONNECT_TIMEOUT ms on each of CONNECT_RETRIES attempts, the discovery
     * DISCOVERY_TIMEOUT ms, and the notification descriptor write DESCRIPTOR_TIMEOUT ms; the wait
     * callbacks come every WAIT_STEP ms.
     */
    private static final int CONNECT_TIMEOUT = 2500;
    private static final int CONNECT_RETRIES = 2;
    private static final int DISCOVERY_TIMEOUT = 3000;
    private static final int DESCRIPTOR_TIMEOUT = 2000;
    private static final int WAIT_STEP = 500;

    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt bluetoothGatt;
    public BluetoothLEDeviceCB myCB;
    public ScanResult sR;

    private final Context context;
    private volatile CountDownLatch connected;
    private volatile CountDownLatch discovered;
    private volatile CountDownLatch descriptorWritten;
    private volatile int descriptorStatus;

    public BluetoothLEDevice(BluetoothDevice bluetoothDevice, Context context) {
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
    }

    public BluetoothLEDevice(BluetoothDevice bluetoothDevice, ScanResult scanResult, BluetoothManager bluetoothManager, Context context) {
        this(bluetoothDevice, context);
        this.sR = scanResult;
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public int getRssi() {
        return sR == null ? 0 : sR.getRssi();
    }

    /**
     * The type code from the service data under 0xFEF0, or 0 when the device has no record or the
     * record has no such data.
     */
    public int getDeviceType() {
        ScanRecord record = sR == null ? null : sR.getScanRecord();
        byte[] data = record == null ? null : record.getServiceData(SERVICE_UUID);
        if (data == null || data.length < 2)
            return 0;
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
    }

    public int getPowerLevel() {
        ScanRecord record = sR == null ? null : sR.getScanRecord();
        return record == null ? 0 : record.getTxPowerLevel();
    }

    /**
     * Connects over LE, retrying once, then discovers the services. Exactly one of deviceReady,
     * deviceConnectTimedOut and deviceDiscoveryTimedOut ends it.
     */
    public void connectDevice() {
        for (int retry = 0; retry < CONNECT_RETRIES; retry++) {
            connected = new CountDownLatch(1);
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (await(connected, CONNECT_TIMEOUT, retry, true))
                break;
            bluetoothGatt.close();
            if (retry == CONNECT_RETRIES - 1) {
                myCB.deviceConnectTimedOut(this);
                return;
            }
        }
        discovered = new CountDownLatch(1);
        if (bluetoothGatt.discoverServices() && await(discovered, DISCOVERY_TIMEOUT, 0, false)) {
            myCB.deviceReady(this);
        } else {
            myCB.deviceDiscoveryTimedOut(this);
        }
    }

    private boolean await(CountDownLatch latch, int timeout, int retry, boolean connecting) {
        try {
            for (int left = timeout; left > 0; left -= WAIT_STEP) {
                if (connecting)
                    myCB.waitingForConnect(this, left, retry);
                else
                    myCB.waitingForDiscovery(this, left, retry);
                if (latch.await(Math.min(left, WAIT_STEP), TimeUnit.MILLISECONDS))
                    return true;
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while waiting for " + getAddress());
        }
        return false;
    }

    public void disconnectDevice() {
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    public void requestMTUChange(int mtu) {
        bluetoothGatt.requestMtu(mtu);
    }

    /**
     * Enables or disables notification locally and in the peripheral's 0x2902 descriptor, and waits
     * for that write: 0 on success, otherwise the failing step's negative code or the GATT status.
     */
    public int setCharacteristicNotificationSync(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable))
            return -1;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null)
            return -2;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        descriptorWritten = new CountDownLatch(1);
        if (!bluetoothGatt.writeDescriptor(descriptor))
            return -3;
        try {
            if (!descriptorWritten.await(DESCRIPTOR_TIMEOUT, TimeUnit.MILLISECONDS))
                return -4;
        } catch (InterruptedException e) {
            return -4;
        }
        return descriptorStatus;
    }

    /**
     * Returns 0 when the link accepted the write, 1 when it refused it.
     */
    public int writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, byte[] data) {
        characteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(characteristic) ? 0 : 1;
    }

    public int writeCharacteristicAsync(BluetoothGattCharacteristic characteristic, byte data) {
        return writeCharacteristicAsync(characteristic, new byte[]{data});
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, getAddress() + " connection state: " + newState + " status: " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.countDown();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                myCB.deviceDidDisconnect(BluetoothLEDevice.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                discovered.countDown();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            myCB.mtuValueChanged(mtu);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptorStatus = status;
            descriptorWritten.countDown();
            myCB.didUpdateCharacteristicNotification(BluetoothLEDevice.this, descriptor.getCharacteristic());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            myCB.didUpdateCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            myCB.didReadCharacteristicData(BluetoothLEDevice.this, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            myCB.didWriteCharacteristicData(BluetoothLEDevice.this, characteristic);
        }
    };

    /**
     * Receives the link's events; BluetoothTransferClient installs one before connectDevice.
     */
    public interface BluetoothLEDeviceCB {
        void waitingForConnect(BluetoothLEDevice device, int milliSecondsLeft, int retry);
        void waitingForDiscovery(BluetoothLEDevice device, int milliSecondsLeft, int retry);
        void deviceReady(BluetoothLEDevice device);
        void deviceConnectTimedOut(BluetoothLEDevice device);
        void deviceDiscoveryTimedOut(BluetoothLEDevice device);
        void deviceFailed(BluetoothLEDevice device);
        void didUpdateCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic chara);
        void didReadCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic chara);
        void didUpdateCharacteristicNotification(BluetoothLEDevice device, BluetoothGattCharacteristic chara);
        void didUpdateCharacteristicIndication(BluetoothLEDevice device);
        void didWriteCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic characteristic);
        void deviceDidDisconnect(BluetoothLEDevice device);
        void mtuValueChanged(int mtu);
    }
}
