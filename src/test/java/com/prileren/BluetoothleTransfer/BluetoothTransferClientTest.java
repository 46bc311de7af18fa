/*
 * Robolectric tests of BluetoothTransferClient against a StandInLabel at MAC. The label keeps the
 * commands it receives, picked out by their first byte, and the bytes it inflates. Each test makes
 * one client call and runs the phone until the expected status shows up in statuses. It then
 * checks what the label received.
 */
package com.prileren.BluetoothleTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.prileren.BluetoothleController.BluetoothLEManager;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.host.Phone;
import com.prileren.host.StandInLabel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransferClientTest {
    static final String MAC = "AA:BB:CC:DD:EE:02";

    /**
     * A synchronized list, so the statusUpdate callback and the contains checks polled by runUntil
     * can share it without outside locking.
     */
    final List<StatusEnumeration> statuses = Collections.synchronizedList(new ArrayList<>());
    Phone phone;
    StandInLabel label;
    BluetoothTransferClient client;

    @Before
    public void start() {
        phone = new Phone(line -> {});
        // Type 0x28 matches the type that the picture test converts its bitmaps for.
        label = new StandInLabel(phone.activity, MAC, 0x28, 0, -60, line -> {});
        client = new BluetoothTransferClient(phone.activity, new BluetoothTransferClientProgressCallback() {
            @Override
            public void progressUpdate(String deviceAddress, float percent, int currentBlock) {
            }

            @Override
            public void statusUpdate(String deviceAddress, StatusEnumeration status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void setAddressSendsTheAddressReversedThenReboots() throws Exception {
        // The ClientSetNewAddressOK status comes first, and exactly one 0x20 command then follows
        // within 2 s.
        client.setAddress(MAC, "11:22:33:44");
        assertTrue(phone.runUntil(() -> statuses.contains(StatusEnumeration.ClientSetNewAddressOK), 20_000));
        assertTrue(phone.runUntil(() -> label.commandsStartingWith(0x20).size() == 1, 2_000));
        // Command 0x19 carries the address bytes reversed: 11:22:33:44 goes out as 44 33 22 11,
        // followed by two 0xff bytes.
        assertArrayEquals(new byte[]{0x19, 0x44, 0x33, 0x22, 0x11, (byte) 0xff, (byte) 0xff}, label.commandsStartingWith(0x19).get(0));

        // A three-part address sends nothing, so the count of 0x19 commands stays at one.
        client.setAddress(MAC, "11:22:33");
        phone.run(2_000);
        assertEquals(1, label.commandsStartingWith(0x19).size());
    }

    @Test
    public void syncTimeSetsTheClockThenLeavesSettings() {
        client.syncTime(MAC, 0x5f000000L);
        assertTrue(phone.runUntil(() -> statuses.contains(StatusEnumeration.ClientExitRemoteDeviceSettingRequestResponse), 20_000));
        // The 0x40 command is read little-endian: the command byte, then a byte of 1, then the
        // 32-bit time 0x5f000000 exactly as passed to syncTime.
        ByteBuffer settings = ByteBuffer.wrap(label.commandsStartingWith(0x40).get(0)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x40, settings.get());
        assertEquals(1, settings.get());
        assertEquals(0x5f000000, settings.getInt());
        // Exactly one 0x50 command reached the label.
        assertEquals(1, label.commandsStartingWith(0x50).size());
    }

    @Test
    public void refusedSettingsFailAndDisconnect() {
        // When settings are refused, the client reports the fail status and drops the GATT link
        // within 2 s. No 0x50 command is sent.
        label.refusesSettings = true;
        client.syncTime(MAC, 0x5f000000L);
        assertTrue(phone.runUntil(() -> statuses.contains(StatusEnumeration.ClientSetRemoteDeviceSettingRequestResponseFail), 20_000));
        // The link is taken from the manager singleton's device entry for MAC.
        BluetoothGatt gatt = BluetoothLEManager.getInstance(phone.activity).deviceForBluetoothDev(MAC).bluetoothGatt;
        assertTrue(phone.runUntil(() -> !shadowOf(gatt).isConnected(), 2_000));
        assertEquals(0, label.commandsStartingWith(0x50).size());
    }

    @Test
    public void onDestroyEndsTheWaitingWorker() throws Exception {
        // onDestroy must let the worker thread finish within the 2 s allowed by join.
        client.onDestroy();
        client.worker.join(2_000);
        assertFalse(client.worker.isAlive());
    }

    @Test
    public void severalPicturesGoAsOneTransfer() throws Exception {
        List<Bitmap> pictures = new ArrayList<>();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each picture is all white or all black with one grey pixel at (5, 5). The expected bytes
        // are the two pictures converted for type 0x28 and joined in order, so label.inflated must
        // hold both in one stream.
        for (int color : new int[]{Color.WHITE, Color.BLACK}) {
            Bitmap picture = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            picture.setPixel(5, 5, Color.GRAY);
            pictures.add(picture);
            expected.write(BitmapCovertToBytesAdapter.toByteArray(0x28, picture.copy(Bitmap.Config.ARGB_8888, false)));
        }
        client.start(MAC, pictures, 0x28);
        // The test waits for ClientCompleteDeviceDisconnectedPositive, with 30 s allowed for both
        // pictures.
        assertTrue(phone.runUntil(() -> statuses.contains(StatusEnumeration.ClientCompleteDeviceDisconnectedPositive), 30_000));
        assertArrayEquals(expected.toByteArray(), label.inflated);
    }
}
