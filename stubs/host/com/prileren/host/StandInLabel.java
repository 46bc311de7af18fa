/*
 * Stand-in for an electronic shelf label, a device that cannot be had here. It lives in Robolectric's
 * Bluetooth shadows: while a scan runs it advertises service 0xFEF0 with its type code as service
 * data, its TX power and an rssi; when the app connects to its address it offers service fef0 with
 * the command characteristic fef1 (write, notify) and the block characteristic fef2 (write), and
 * it speaks the label protocol of BluetoothTransferClient for real, answering each request after a
 * short radio delay on its own thread. What it receives in a transfer it inflates, reports and
 * writes to target/labels/<mac>.bin.
 */
package com.prileren.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class StandInLabel {
    static final UUID SERVICE = UUID.fromString("0000fef0-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    static final UUID BLOCKS = UUID.fromString("0000fef2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RADIO_DELAY_MS = 30;
    private static final int ADVERTISING_INTERVAL_MS = 100;

    public final String mac;
    /** Every command written on fef1, in order. */
    private final List<byte[]> commands = new ArrayList<>();
    /** What the last transfer inflated to. */
    public volatile byte[] inflated;
    /** Set, the label answers the settings command with a failure. */
    public volatile boolean refusesSettings;

    private final Consumer<String> out;
    private final BluetoothAdapter adapter;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "label radio");
        thread.setDaemon(true);
        return thread;
    });
    private final ScanResult advertisement;

    public StandInLabel(Context context, String mac, int type, int power, int rssi, Consumer<String> out) {
        this.mac = mac;
        this.out = out;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        byte[] record = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{3, 0x03}).putShort((short) 0xfef0)
                .put(new byte[]{5, 0x16}).putShort((short) 0xfef0).putShort((short) type)
                .put(new byte[]{2, 0x0a, (byte) power}).array();
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        radio.scheduleWithFixedDelay(this::advertise, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void advertise() {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null)
            return;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans().toArray(new ShadowBluetoothLeScanner.ScanParams[0])) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(advertisement))))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
    }

    /** One connection: the label's side of the GATT link. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic blocks = new BluetoothGattCharacteristic(BLOCKS,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        int mtu = 23;
        int announced;
        int next;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(control);
            service.addCharacteristic(blocks);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(control);
            shadow.setGattCallback(this);
            later(() -> shadow.notifyConnection(mac));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            this.mtu = mtu;
            later(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            boolean isBlock = characteristic.getUuid().equals(BLOCKS);
            later(() -> {
                if (isBlock)
                    block(value);
                else
                    command(value);
            });
            // The app hears the write confirmed here, on the calling thread and at once, before
            // the label handles the value RADIO_DELAY_MS later; on Android the confirmation of a
            // write with response follows the peripheral's answer.
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        /** The label answers after a short radio delay, on its own thread. */
        void later(Runnable answer) {
            radio.schedule(answer, RADIO_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        void notifyApp(int... bytes) {
            byte[] value = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                value[i] = (byte) bytes[i];
            control.setValue(value);
            app.onCharacteristicChanged(gatt, control, value);
        }

        void command(byte[] value) {
            synchronized (commands) {
                commands.add(value);
            }
            ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (in.get()) {
                case 0x01:
                    notifyApp(0x01, (mtu - 3) & 0xff, (mtu - 3) >> 8);
                    break;
                case 0x40:
                    byte mode = in.get();
                    long time = in.getInt() & 0xffffffffL;
                    long startTime = in.getInt() & 0xffffffffL;
                    long periodic = in.getInt() & 0xffffffffL;
                    short y = in.getShort();
                    short x = in.getShort();
                    byte[] qrcode = new byte[in.get() & 0xff];
                    in.get(qrcode);
                    out.accept(String.format("label %s: settings mode=0x%02x time=%d startTime=%d periodic=%d y=%d x=%d qrcode=\"%s\"",
                            mac, mode, time, startTime, periodic, y, x, new String(qrcode)));
                    notifyApp(0x40, refusesSettings ? 0x01 : 0x00);
                    break;
                case 0x50:
                    notifyApp(0x50, 0x00);
                    break;
                case 0x02:
                    announced = in.getInt();
                    next = 0;
                    received.reset();
                    notifyApp(0x02, 0x00);
                    break;
                case 0x03:
                    requestBlock();
                    break;
                case 0x19:
                    StringBuilder address = new StringBuilder();
                    for (int i = 6; i >= 1; i--)
                        address.append(String.format(i == 6 ? "%02X" : ":%02X", value[i]));
                    out.accept("label " + mac + ": new address " + address);
                    notifyApp(0x19, 0x00);
                    break;
                case 0x20:
                    out.accept("label " + mac + ": reboots");
                    break;
            }
        }

        void requestBlock() {
            notifyApp(0x05, 0x00, next & 0xff, (next >> 8) & 0xff, (next >> 16) & 0xff, next >>> 24);
        }

        void block(byte[] value) {
            int number = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (number != next)
                return;
            received.write(value, 4, value.length - 4);
            next++;
            if (received.size() < announced) {
                requestBlock();
                return;
            }
            notifyApp(0x05, 0x08);
            try {
                inflated = inflate(received.toByteArray());
                File file = new File("target/labels/" + mac.replace(':', '-') + ".bin");
                file.getParentFile().mkdirs();
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(inflated);
                }
                out.accept("label " + mac + ": received " + inflated.length + " bytes, written to " + file.getPath());
            } catch (DataFormatException | IOException e) {
                out.accept("label " + mac + ": transfer unreadable: " + e);
            }
        }
    }

    /** Inflates one whole zlib stream, as a label does with a transfer. */
    public static byte[] inflate(byte[] stream) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput())
                throw new DataFormatException("stream ends early");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The commands received so far that begin with this byte. */
    public List<byte[]> commandsStartingWith(int first) {
        List<byte[]> found = new ArrayList<>();
        synchronized (commands) {
            for (byte[] command : commands)
                if (command[0] == (byte) first)
                    found.add(command);
        }
        return found;
    }

}
