/*
 * Drives one Bluetooth LE peripheral at a time through a command exchange that uploads image data,
 * changes its address or applies device settings. The public start, setAddress,
 * setRemoteDeviceSetting and syncTime methods only queue a ClientUserData request. A single worker
 * thread takes each request and runs step, which connects, raises the MTU, finds the service and
 * then branches on msgType. Commands go out on the ...fef1 characteristic, and their replies come
 * back as notifications on it; cb routes these to handler methods that only set the shared
 * internalState field. The worker polls internalState in sleep loops with a countdown per stage,
 * and status and progress reach the caller's callback on the UI thread.
 */
package com.prileren.BluetoothleTransfer;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.prileren.BluetoothleController.BluetoothLEDevice;
import com.prileren.BluetoothleController.BluetoothLEManager;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements the progress callback itself so that every status or progress report, from any
 * thread, passes through the two overrides at the end and is re-posted to the UI thread.
 */
public class BluetoothTransferClient implements BluetoothTransferClientProgressCallback {

    private static final String TAG = BluetoothTransferClient.class.getSimpleName();


    /**
     * Caller's listener. When it is null, statusUpdate and progressUpdate drop every report.
     */
    private BluetoothTransferClientProgressCallback callback;
    private Context context;
    /**
     * Read by the worker loop before each take, so setting it stops the worker once the request
     * now running finishes; onDestroy also interrupts a take that is waiting.
     */
    volatile boolean isStopping;
    /**
     * Holds at most 200 pending requests. Because put blocks when the queue is full, a start call
     * can wait until the worker drains an entry.
     */
    private LinkedBlockingQueue<ClientUserData> linkedBlockingQueue = new LinkedBlockingQueue<>(200);

    /**
     * Created anew for each image transfer in step(dev, action). It is read by
     * sendEnableUpdateScreenToDevice and sendDataBlockToDevice.
     */
    BluetoothTransferReader transferReader;
    /**
     * Set by checkCharacteristics. Only image data blocks are written here, while all commands go
     * to notifyGattCharacteristic.
     */
    BluetoothGattCharacteristic writeGattCharacteristic;
    BluetoothGattCharacteristic notifyGattCharacteristic;
    /**
     * Handshake state shared by the worker, the short sender threads and the BLE callback. The
     * worker sets an "expected" value, and a handler overwrites it with the reply result, which
     * ends the matching wait loop.
     */
    volatile StatusEnumeration internalState;
    /**
     * Negotiated payload size per data block. It is reset to 20 before each negotiation and
     * replaced only by a positive value from handleBlockSizeResponse.
     */
    int blockSize = 0;

    Thread worker;

    /**
     * Worker body. take blocks until a request arrives, and requests are handled strictly one
     * after another in queue order, each to completion.
     */
    Runnable handleLinkedBlockingQueueThread = new Runnable() {
        @Override
        public void run() {
            while(!isStopping){
                try {
                    step(linkedBlockingQueue.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Starts the worker thread right away, so each instance owns one thread for its lifetime. The
     * context must be an Activity, because the status and progress methods cast it.
     */
    public BluetoothTransferClient(Context context, BluetoothTransferClientProgressCallback callback){
        this.context = context;
        this.callback = callback;
        isStopping = false;
        worker = new Thread(handleLinkedBlockingQueueThread);
        worker.start();
    }

    /**
     * Sets the flag and interrupts the worker, so one blocked in take ends at once, and one
     * running a request ends when it finishes.
     */
    public void onDestroy(){
        isStopping = true;
        worker.interrupt();
    }

    /**
     * Runs one queued request end to end. It connects, waits for ready, raises the MTU, sets high
     * priority, waits for the service, and then hands off to the address or settings step or
     * negotiates block size and transfers the image. Every failure path reports a status and
     * returns. The device is disconnected on all paths except a connect or discovery timeout.
     */
    void step(ClientUserData action) {
        final BluetoothLEDevice device = BluetoothLEManager.getInstance(context).deviceForBluetoothDev(action.address);
                // start and check characteristics
                Log.d(TAG, "BluetoothLE Thread started !");
                internalState = StatusEnumeration.ClientInitializing;
                statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientInitializing);
                // The callback must be registered before connectDevice so that deviceReady and the
                // timeout events can update internalState.
                device.myCB = cb;
                device.connectDevice();

                // if connect failed or discover failed !
                while (internalState != StatusEnumeration.ClientDeviceReady) {
                    sleepWait(100);
                    // This loop has no countdown of its own. It relies on the device reporting a
                    // connect or discovery timeout, and otherwise polls every 100 ms until ready.
                    if ((internalState == StatusEnumeration.ClientDeviceConnectTimeout) || (internalState == StatusEnumeration.ClientDeviceDiscoverTimeout)) {
                        statusUpdate(device.bluetoothDevice.getAddress(), internalState);
                        return;
                    }
                }

                // The MTU request runs on its own thread so the worker can poll for
                // mtuValueChanged meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        device.requestMTUChange(255);

                    }
                }).start();

                // 300 polls at 20 ms give the peripheral about 6 s to report the new MTU. On
                // expiry the device is disconnected and ClientDeviceMtuSetTimeoutFail is reported.
                int mtuCounter = 300;
                internalState = StatusEnumeration.ClientDeviceMTUSet;
                while(true) {
                    // wait for the MTU change
                    if(internalState != StatusEnumeration.ClientDeviceGotMTU) {
                        if (--mtuCounter == 0) {
                            Log.d(TAG, "===>>> requestMTUChange: requestMTUChange");
                            device.disconnectDevice();
                            statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientDeviceMtuSetTimeoutFail);
                            return;
                        }
                        sleepWait(20);
                    } else {
                        break;
                    }
                }
                device.bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                // Fixed 1.5 s pause after the priority request, before service lookup begins.
                sleepWait(1500);

            // checkCharacteristics ends by setting either ClientServiceFounded or
            // ClientServiceMissingOnPeripheral, which is what the loop below waits on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkCharacteristics(device);

                }
            }).start();

            while (internalState != StatusEnumeration.ClientServiceFounded) {
                sleepWait(20);
                if ((StatusEnumeration.ClientDeviceConnectTimeout == internalState) || (internalState == StatusEnumeration.ClientServiceMissingOnPeripheral)) {
                    statusUpdate(device.bluetoothDevice.getAddress(), internalState);
                    device.disconnectDevice();
                    return;
                }
            }

            // msgType 1 comes from setAddress and msgType 2 from setRemoteDeviceSetting. Both
            // finish inside their own step method. msgType 0, from every start overload, falls
            // through to the image transfer.
            if (action.msgType == 1) {
                Log.d(TAG, "address:" + device.getAddress() + " set new address");
                stepSetNewAddress(device, action);
                return;
            } else if (action.msgType == 2) {
                stepRemoteDeviceSettings(device, action.data);
                return;
            }


            int counter = 150;
            int retries = 0;

            // 20 serves as the sentinel that a reply has not changed the size. Any other positive
            // value from the peripheral ends the retry loop.
            blockSize = 20;
            while (true) {
                counter = 150;
                // Each attempt waits up to 150 × 20 ms, about 3 s. If no reply arrives at all, the
                // whole request fails on that first attempt instead of retrying.
                internalState = StatusEnumeration.ClientBlockSizeRequestSent;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "===>>> setCharacteristicsAndCheck: sendBlockSizeRequest");
                        sendBlockSizeRequest(device);
                    }
                }).start();
                while (internalState != StatusEnumeration.ClientGotBlockSizeResponse) {

                    sleepWait(20);
                    if ((StatusEnumeration.ClientDeviceConnectTimeout == internalState) || (internalState == StatusEnumeration.ClientServiceMissingOnPeripheral)) {
                        Log.d(TAG, "===>>> counter:" + counter + " internalState:" + internalState + " retries:" + retries);
                        statusUpdate(device.getAddress(), StatusEnumeration.ClientServiceMissingOnPeripheral);
                        device.disconnectDevice();
                        return;
                    }
                    counter--;
                    if (counter == 0) {
                        Log.d(TAG, "===>>> counter:" + counter + " internalState:" + internalState + " retries:" + retries);
                        statusUpdate(device.getAddress(), StatusEnumeration.ClientServiceMissingOnPeripheral);
                        device.disconnectDevice();
                        return;
                    }
                }

                // retry while the device still reports the default block size
                if (retries >= 3 || blockSize != 20) {
                    // If every reply says 20, requests go out with retries 0, 1, 2 and 3. After
                    // the fourth reply retries is 3, so the loop ends and transfer proceeds with
                    // 20-byte blocks.
                    break;
                }
                retries++;
            }

            internalState = StatusEnumeration.ClientReady;
            statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientReady);
            // Returns true only when internalState reached ClientImageTransferOK; every other
            // outcome has already reported its own failure status.
            boolean success = step(device, action);

            sleepWait(500);
            // All done
            device.disconnectDevice();
            // After a successful transfer the disconnect is awaited for 50 × 10 ms, about 0.5 s. A
            // disconnect while still in ClientImageTransfer is reported as a failure. If the
            // countdown runs out, the loop falls through and still reports
            // ClientCompleteDeviceDisconnectedPositive.
            if (success) {
                counter = 50;
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnecting;
                while (internalState != StatusEnumeration.ClientCompleteDeviceDisconnectedPositive) {
                    sleepWait(10);
                    if (internalState == StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming) {
                        statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming);
                        return;
                    } else if (--counter == 0) {
                        break;
                    }

                }
                statusUpdate(device.getAddress(), StatusEnumeration.ClientCompleteDeviceDisconnectedPositive);
            }
        }

    /**
     * Sends the 0x40 settings command, waits for its reply, then sends 0x50 and waits for that
     * reply. Each wait is 100 polls of 10 ms, about 1 s. data must be a RemoteDeviceSetting, or
     * the sender thread throws ClassCastException. On either failure it disconnects and returns.
     */
    void stepRemoteDeviceSettings(final BluetoothLEDevice device, final Object data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendRemoteDeviceSettings(device, ((RemoteDeviceSetting)data).toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        internalState = StatusEnumeration.ClientSetRemoteDeviceSettingRequestSend;
        int counter = 100;
        while (internalState != StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponse) {
            if (internalState == StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail || --counter == 0) {
                Log.d(TAG, "===>>>sendEnableUpdateScreenToDevice false :" + counter);
                statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail);
                device.disconnectDevice();
                return;
            }
            sleepWait(10);
        }

        // The 0x50 command is sent only after the 0x40 reply reports success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendExitRemoteDeviceSettings(device);
            }
        }).start();
        internalState = StatusEnumeration.ClientExitRemoteDeviceSettingRequestSend;
        counter = 100;
        while (internalState != StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponse) {
            if (internalState == StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponseFail || --counter == 0) {
                Log.d(TAG, "===>>>sendExitRemoteDeviceSettings false :" + counter);
                statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponseFail);
                device.disconnectDevice();
                return;
            }
            sleepWait(10);
        }
        statusUpdate(device.getAddress(), StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponse);
        device.disconnectDevice();
        return;
    }

        /**
         * Writes the 0x19 address command and waits up to 150 × 20 ms, about 3 s, for a success
         * reply. It then pauses 1 s, fires the 0x20 command on a separate thread, reports
         * ClientSetNewAddressOK and disconnects without waiting for any reply to 0x20.
         */
        void stepSetNewAddress(final BluetoothLEDevice dev, final ClientUserData action) {
        final byte[] mac = action.source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendNewAddressRequest(dev, mac);
            }
        }).start();

        int counter = 150;
        while (internalState != StatusEnumeration.ClientGotSetNewAddressResponse) {
            sleepWait(20);
            if (internalState == StatusEnumeration.ClientGotSetNewAddressResponseFail || --counter == 0) {
                Log.d(TAG, "===>>>sendNewAddressRequest false :" + counter);
                statusUpdate(dev.getAddress(), StatusEnumeration.ClientGotSetNewAddressResponseFail);
                dev.disconnectDevice();
                return;
            }
        }


        sleepWait(1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                rebootTargetRequest(dev);
            }
        }).start();


        statusUpdate(dev.getAddress(), StatusEnumeration.ClientSetNewAddressOK);
        dev.disconnectDevice();
        return;
    }

    /**
     * Performs the image upload after block size is known. It optionally applies settings from
     * action.data first, then sends the 0x02 size command, then 0x03, then answers the
     * peripheral's block requests until the last block is sent or the peripheral confirms
     * completion.
     */
    boolean step(final BluetoothLEDevice dev, final ClientUserData action) {
        try {
            // One 2000-tick budget, about 20 s at 10 ms per poll, is shared by the settings wait
            // and the 0x02 wait. Ticks used by the first wait are not restored before the second.
            int counter = 2000;
            if (action.data != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRemoteDeviceSettings(dev, ((RemoteDeviceSetting)action.data).toByteArray());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                internalState = StatusEnumeration.ClientSetRemoteDeviceSettingRequestSend;
                while (internalState != StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponse) {
                    if (internalState == StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail || --counter == 0) {
                        Log.d(TAG, "===>>>sendRemoteDeviceSettings false :" + counter);
                        statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail);
                        return false;
                    }
                    sleepWait(10);
                }
            }
            sleepWait(500);
            // The reader is built from the raw bytes, the masked type and the negotiated
            // blockSize. It must exist before the 0x02 sender thread starts, because that command
            // carries transferReader.getTotalSize().
            transferReader = new BluetoothTransferReader(context, action.source, action.type, blockSize);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendEnableUpdateScreenToDevice(dev);
                }
            }).start();

            internalState = StatusEnumeration.ClientEnableUpdateScreenSent;

            while (internalState != StatusEnumeration.ClientGotEnableUpdateScreenResponse) {
                if (internalState == StatusEnumeration.ClientGotEnableUpdateScreenResponseFail || --counter == 0) {
                    Log.d(TAG, "===>>>sendEnableUpdateScreenToDevice false :" + counter);
                    statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientGotEnableUpdateScreenResponseFail);
                    return false;
                }
                sleepWait(10);
            }

            // The 0x03 wait gets a fresh 2000 ticks. It ends when a 0x05 block request or
            // completion notice sets ClientImageTransfer or a later state.
            counter = 2000;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendStartProcessCmdToDevice(dev);
                }
            }).start();

            internalState = StatusEnumeration.ClientProcessStartCommandSent;

            while (internalState != StatusEnumeration.ClientImageTransfer && internalState != StatusEnumeration.ClientImageTransferOK) {
                if (internalState == StatusEnumeration.ClientProcessStartCommandSentFail || --counter == 0) {
                    Log.d(TAG, "===>>>sendStartProcessCmdToDevice false :" + counter);
                    statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientProcessStartCommandSentFail);
                    return false;
                }
                sleepWait(10);
            }
            statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientImageTransfer);
            // Idle timeout for the transfer. Each served block resets this field to 100, so the
            // transfer fails only after about 10 s (100 polls of 100 ms) without any block
            // request.
            clientImageTransferDownCounter = 100;
            while (internalState != StatusEnumeration.ClientImageTransferOK) {
                sleepWait(100);
                if (internalState == StatusEnumeration.ClientProgrammingAbortedByUser) {
                    statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientProgrammingAbortedByUser);
                    return false;
                } else if (internalState == StatusEnumeration.ClientImageTransferFailed) {
                    statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientImageTransferFailed);
                    return false;
                } else if(clientImageTransferDownCounter-- == 0) {
                    statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientImageTransferTimeoutFailed);
                    return false;
                }
            }
            // Reached when a block send finds no further blocks, or when the peripheral sends 0x05
            // with status 0x08.
            statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientCompleteFeedbackOK);
        } catch (IOException e) {
            e.printStackTrace();
            statusUpdate(dev.bluetoothDevice.getAddress(), StatusEnumeration.ClientImageTransferFailed);
            return false;
        }
            return true;
    }

    public void start(String address, byte[] source, int type) throws InterruptedException {
        // type is masked to its low 16 bits, so for example 0x12345 is queued as 0x2345. source is
        // queued as given, with no copy made here.
        linkedBlockingQueue.put(ClientUserData.builder()
                .address(address)
                .source(source)
                .type(0xffff & type)
                .msgType(0)
                .build());
    }

    public void start(String address, byte[] source, int type, Object data) throws InterruptedException {
        linkedBlockingQueue.put(ClientUserData.builder()
                .address(address)
                .source(source)
                .data(data)
                .type(0xffff & type)
                .msgType(0)
                .build());
    }

    /**
     * Converts the bitmap using compressFormat as the type and recycles it. The bitmap must not be
     * used by the caller afterwards.
     */
    public void start(String address, Bitmap bitmap, int compressFormat, Object data) throws InterruptedException {
            byte[] source = BitmapCovertToBytesAdapter.toByteArray(compressFormat, bitmap);
            bitmap.recycle();
            start(address, source, compressFormat, data);
    }

    public void start(String address, Bitmap bitmap, int compressFormat) throws BitmapResolutionException, InterruptedException {
        byte[] source = BitmapCovertToBytesAdapter.toByteArray(compressFormat, bitmap);
        bitmap.recycle();
        start(address, source, compressFormat);
    }

    /**
     * Only the bitmap and type feed the request. x, y and filename do not reach the queued data.
     */
    public void start(String address, Bitmap bitmap, int type, int x, int y, String filename) throws BitmapResolutionException, InterruptedException {
        byte[] source = BitmapCovertToBytesAdapter.toByteArray(type, bitmap);
        bitmap.recycle();
        start(address, source, type);
    }

    /**
     * Converts each bitmap in order, recycling each one, and queues the concatenated bytes as a
     * single transfer of the given type.
     */
    public void start(String address, List<Bitmap> bitmaps, int type) throws BitmapResolutionException, InterruptedException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Bitmap bitmap : bitmaps) {
            baos.write(BitmapCovertToBytesAdapter.toByteArray(type, bitmap));
            bitmap.recycle();
        }
        start(address, baos.toByteArray(), type);
    }

    /**
     * Queues a msgType 2 request. An interrupt while the queue is full drops the request after
     * printing the trace.
     */
    public void setRemoteDeviceSetting(String address, Object data){
        try {
            linkedBlockingQueue.put(ClientUserData.builder()
                    .address(address)
                    .msgType(2)
                    .data(data)
                    .build());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void syncTime(String address, long time) {
        Log.d(TAG, "===>>> syncTime address:: "+ address + " time:: " + time);
        // Mode 1 together with the time value makes up the settings payload sent by
        // stepRemoteDeviceSettings.
        setRemoteDeviceSetting(address, RemoteDeviceSetting.builder()
                        .mode((byte) 1)
                        .time(time)
                        .build());

    }

    /**
     * Does nothing if either string is empty or null, or if Utils.getAddress returns null for
     * newMac. A dotted old address is rewritten with colons, so "AA.BB.CC.DD.EE.FF" becomes
     * "AA:BB:CC:DD:EE:FF" before lookup.
     */
    public void setAddress(String oldMac, String newMac) throws InterruptedException {
        if (!TextUtils.isEmpty(oldMac) && !TextUtils.isEmpty(newMac)) {
            byte[] source = Utils.getAddress(newMac);
            if (source == null) {
                return;
            } else {
                String address = null;
                if (oldMac.contains(".")) {
                    address = oldMac.replace(".", ":");
                } else {
                    address = oldMac;
                }
                linkedBlockingQueue.put(ClientUserData.builder()
                        .address(address)
                        .source(source)
                        .msgType(1)
                        .build());
            }
        }
    }

    /**
     * An interrupt only shortens the sleep, and the interrupt is swallowed. Polling loops
     * therefore continue with their counters unchanged.
     */
    void sleepWait(int val) {
        try {
            Thread.sleep(val);
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while in sleepWait !");
        }
    }

    /**
     * Success requires the ...fef0 service, both the ...fef1 and ...fef2 characteristics, and a
     * return of 0 when enabling notification on ...fef1. Any other outcome sets
     * ClientServiceMissingOnPeripheral.
     */
    private void checkCharacteristics(BluetoothLEDevice device) {
        BluetoothGattService gattService = device.bluetoothGatt.getService(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_SERVICE));

        if (gattService != null) {
            writeGattCharacteristic = gattService.getCharacteristic(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_WRITE_CHAR));
            notifyGattCharacteristic = gattService.getCharacteristic(UUID.fromString(BluetoothTransferDefinitions.BLE_TRANSFER_CONTROL_CHAR));

            if (writeGattCharacteristic != null && notifyGattCharacteristic != null) {
                int ret = device.setCharacteristicNotificationSync(notifyGattCharacteristic, true);
                if (ret == 0) {
                    internalState = StatusEnumeration.ClientServiceFounded;
                    return;
                }
            }
        }
        internalState = StatusEnumeration.ClientServiceMissingOnPeripheral;
    }


    /**
     * mac needs at least 6 bytes. The 7-byte command is 0x19 followed by mac[5] down to mac[0].
     */
    private void sendNewAddressRequest(BluetoothLEDevice dev, byte[] mac) {
        byte[] data = new byte[7];
        // the new address is sent in reversed byte order
        data[0] = BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS;
        data[1] = mac[5];
        data[2] = mac[4];
        data[3] = mac[3];
        data[4] = mac[2];
        data[5] = mac[1];
        data[6] = mac[0];

        dev.writeCharacteristicAsync(notifyGattCharacteristic, data);
    }


    private void rebootTargetRequest(BluetoothLEDevice dev) {
        dev.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_REBOOT_TARGET);
    }

    private void sendBlockSizeRequest(BluetoothLEDevice device) {
        device.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE);
        Log.d(TAG, "BluetoothTransferClient sendBlockSizeRequest");
    }

    /**
     * Frames the serialized settings behind a leading 0x40 byte. A 3-byte payload becomes 4 bytes
     * on the wire.
     */
    private void sendRemoteDeviceSettings(BluetoothLEDevice device, byte[] data) {
        byte[] remoteDeviceSetting = new byte[data.length + 1];
        remoteDeviceSetting[0] = BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME;
        System.arraycopy(data, 0, remoteDeviceSetting, 1, data.length);
        device.writeCharacteristicAsync(notifyGattCharacteristic, remoteDeviceSetting);
    }

    private void sendExitRemoteDeviceSettings(BluetoothLEDevice device) {
        device.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME_EXIT);
        Log.d(TAG, "BluetoothTransferClient sendExitRemoteDeviceSettings");
    }

    /**
     * Sends 0x02, then the total size as four little-endian bytes, then 0x00. A size of 0x00012345
     * is sent as 02 45 23 01 00 00.
     */
    private void sendEnableUpdateScreenToDevice(final BluetoothLEDevice device) {
        int imageSize = transferReader.getTotalSize();
        byte[] updateScreenCmd = new byte[]{BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN,
                (byte) (imageSize & 0x000000FF), (byte) ((imageSize >> 8) & 0x000000FF),
                (byte) ((imageSize >> 16) & 0x000000FF), (byte) ((imageSize >> 24) & 0x000000FF),
                0x00};
        device.writeCharacteristicAsync(notifyGattCharacteristic, updateScreenCmd);
    }

    private void sendStartProcessCmdToDevice(final BluetoothLEDevice device) {
        device.writeCharacteristicAsync(notifyGattCharacteristic, BluetoothTransferDefinitions.CONTROL_POINT_CMD_START_PROCESS);
    }

    /**
     * These handlers are called only after handleControlPointMessage has checked the opcode and a
     * length of at least 2. A status byte of 0 means success, and any other value means failure.
     */
    private void handleRemoteDeviceSettingResponse(BluetoothLEDevice dev, byte[] data) {
        if (data[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME)
            return;
        if (data[1] == 0x00) {
            internalState = StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponse;
        } else {
            internalState = StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail;
        }
    }

    private void handleExitRemoteDeviceSettingResponse(BluetoothLEDevice dev, byte[] data) {
        if (data[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME_EXIT)
            return;
        if (data[1] == 0x00) {
            internalState = StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponse;
        } else {
            internalState = StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponseFail;
        }
    }

    /**
     * Needs 3 bytes. The size is built from bytes 1 and 2, and a non-positive result is ignored
     * without changing state, so the worker's 3 s wait can still expire.
     */
    private void handleBlockSizeResponse(BluetoothLEDevice device, byte[] data) {
        if (data.length < 3 || data[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE)
            return;
        int size = BluetoothTransferDefinitions.BUILD_UINT16(data[2], data[1]);
        if (size <= 0) {
            Log.d(TAG, "Invalid block size : " + size);
            return;
        }
        blockSize = size;
        Log.d(TAG, "Block Size is : " + blockSize);
        internalState = StatusEnumeration.ClientGotBlockSizeResponse;
    }
    /**
     * Offsets outside 0 to totalBlocks-1, or a missing reader, are logged and ignored without
     * changing state.
     */
    private void sendDataBlockToDevice(BluetoothLEDevice device, long offset) {
        if (transferReader == null || offset < 0 || offset >= transferReader.getTotalBlocks()) {
            Log.d(TAG, "sendDataBlock block out of range::" + offset);
            return;
        }
        transferReader.setBlockNumber((int) offset);
        Log.d(TAG, "sendDataBlock block::" + offset + " transferReader:" + transferReader.getBlockNumber() + " " + transferReader.getTotalBlocks());
        // Resets the idle countdown watched by step(dev, action), so a steady stream of block
        // requests keeps the transfer alive.
        clientImageTransferDownCounter = 100;
        progressUpdate(device.bluetoothDevice.getAddress(), transferReader.getPercent(), transferReader.getBlockNumber());
        // A non-zero return from the write is treated as a failure and ends the transfer. The
        // block is written on ...fef2 with the negotiated size.
        if (device.writeCharacteristicAsync(writeGattCharacteristic, transferReader.next()) != 0) {
            internalState = StatusEnumeration.ClientImageTransferFailed;
            return;
        }
        // Completion is taken from the sender's side, as soon as the block just written was the
        // last one.
        if (!transferReader.hasNext()) {
            internalState = StatusEnumeration.ClientImageTransferOK;
        }
    }

    private void handleSetNewAddress(BluetoothLEDevice dev, byte[] data) {
        if (data[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS)
            return;
        if (data[1] == 0x00) {
            internalState = StatusEnumeration.ClientGotSetNewAddressResponse;
        } else {
            internalState = StatusEnumeration.ClientGotSetNewAddressResponseFail;
        }
    }

    private void handleUpdateScreenResponse(BluetoothLEDevice dev, byte[] data) {
        if (data[0] != BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN)
            return;
        if (data[1] == 0x00) {
            internalState = StatusEnumeration.ClientGotEnableUpdateScreenResponse;
        } else {
            internalState = StatusEnumeration.ClientGotEnableUpdateScreenResponseFail;
        }
    }

    /**
     * Dispatches notifications from ...fef1 by their first byte. Null or 1-byte messages and
     * unknown opcodes are ignored.
     */
    private void handleControlPointMessage(final BluetoothLEDevice dev, final byte[] data) {
        if (data == null || data.length < 2)
            return;
        switch (data[0]) {
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_GET_BLOCK_SIZE:
                handleBlockSizeResponse(dev, data);
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_ENABLE_UPDATE_SCREEN:
                handleUpdateScreenResponse(dev, data);
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME:
                handleRemoteDeviceSettingResponse(dev, data);
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_CTRL_SET_TIME_EXIT:
                handleExitRemoteDeviceSettingResponse(dev, data);
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_SET_NEW_ADDRESS:
                handleSetNewAddress(dev, data);
                break;
            case BluetoothTransferDefinitions.CONTROL_POINT_CMD_IMAGE_BLOCK_WRITE_CHAR_RESPONSE:
                // A block request needs 6 bytes, with the offset in bytes 2 to 5. It is served on
                // a new thread so the BLE callback thread is not held up by the write.
                if (data[1] == 0x00) { // request block data response
                    if (data.length < 6)
                        break;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long offset = BluetoothTransferDefinitions.BUILD_UINT32(data[5], data[4], data[3], data[2]);
                            sendDataBlockToDevice(dev, offset);
                        }
                    }).start();
                    internalState = StatusEnumeration.ClientImageTransfer;
                } else if (data[1] == 0x08) { // Mcu Upload Data Transfer Completion Confirmation
                    // Completion confirmed by the peripheral also ends the transfer wait in
                    // step(dev, action).
                    internalState = StatusEnumeration.ClientImageTransferOK;
                }
                break;
        }
    }

    /**
     * BLE event listener installed on each device in step. Apart from logging and status
     * forwarding, it acts only by setting internalState or passing ...fef1 values to
     * handleControlPointMessage.
     */
    private BluetoothLEDevice.BluetoothLEDeviceCB cb = new BluetoothLEDevice.BluetoothLEDeviceCB() {
        @Override
        public void waitingForConnect(BluetoothLEDevice device, int milliSecondsLeft, int retry) {
            Log.d(TAG, "Address: " + device.bluetoothDevice.getAddress() + " milliSecondsLeft: " + milliSecondsLeft + " retry: " + retry);
            statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientDeviceConnecting);
        }

        @Override
        public void waitingForDiscovery(BluetoothLEDevice device, int milliSecondsLeft, int retry) {
            statusUpdate(device.bluetoothDevice.getAddress(), StatusEnumeration.ClientDeviceDiscovering);
        }

        @Override
        public void deviceReady(BluetoothLEDevice device) {
            Log.d(TAG, "Device is ready !");
            internalState = StatusEnumeration.ClientDeviceReady;
        }

        @Override
        public void deviceConnectTimedOut(BluetoothLEDevice device) {
            Log.d(TAG, "Device connect timeout !");
            internalState = StatusEnumeration.ClientDeviceConnectTimeout;
        }

        @Override
        public void deviceDiscoveryTimedOut(BluetoothLEDevice device) {
            Log.d(TAG, "Device discovery timeout !");
            internalState = StatusEnumeration.ClientDeviceDiscoverTimeout;
        }

        @Override
        public void deviceFailed(BluetoothLEDevice device) {

        }

        @Override
        public void didUpdateCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic chara) {
            Log.d(TAG, "Characteristic: " + chara.getUuid().toString() + " Value: " + BluetoothTransferDefinitions.byteToHexString(chara.getValue()));
            if (chara.getUuid().toString().equalsIgnoreCase(BluetoothTransferDefinitions.BLE_TRANSFER_CONTROL_CHAR)) {
                handleControlPointMessage(device, chara.getValue());
            }
        }

        @Override
        public void didReadCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic chara) {

        }

        @Override
        public void didUpdateCharacteristicNotification(BluetoothLEDevice device, BluetoothGattCharacteristic chara) {
            Log.d(TAG, "didUpdateCharacteristicNotification: " + chara.getUuid().toString());
        }

        @Override
        public void didUpdateCharacteristicIndication(BluetoothLEDevice device) {
        }

        @Override
        public void didWriteCharacteristicData(BluetoothLEDevice device, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "didWriteCharacteristicData: UUID:" + characteristic.getUuid().toString());
        }

        // A disconnect while internalState is still ClientImageTransfer counts as lost during
        // programming. Any other state is treated as a normal disconnect for the post-transfer
        // wait in step.
        @Override
        public void deviceDidDisconnect(BluetoothLEDevice device) {
            if(internalState != StatusEnumeration.ClientImageTransfer) {
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnectedPositive;
            } else {
                internalState = StatusEnumeration.ClientCompleteDeviceDisconnectedDuringProgramming;
            }
        }

        // Any MTU value counts as success, because the worker waits only for the state change and
        // not for a particular size.
        @Override
        public void mtuValueChanged(int mtu) {
            internalState = StatusEnumeration.ClientDeviceGotMTU;
            Log.d(TAG, "BluetoothTransferClient mtuValueChanged mtu: " + mtu + " internalState:" + internalState);
        }
    };

    /**
     * Shared countdown for the transfer stage, decremented by the worker and reset by
     * sendDataBlockToDevice.
     */
    private volatile int clientImageTransferDownCounter = 100;


    @Override
    public void progressUpdate(final String address, final float percent, final int currentBlock) {
        // Posts to the UI thread through the Activity cast of context, so callback methods always
        // run on the main thread, after this call returns.
        if (callback != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.progressUpdate(address, percent, currentBlock);
                }
            });

        }
    }

    /**
     * Same UI-thread forwarding as progressUpdate. Statuses may reach the callback shortly after
     * the state they describe has already moved on.
     */
    @Override
    public void statusUpdate(final String address, final StatusEnumeration statusEnumeration) {
        if (callback != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.statusUpdate(address, statusEnumeration);
                }
            });
        }
    }
}
