/*
 * Robolectric tests of BluetoothLEManager's device list and its adapter restart, run through the
 * activity of a Phone. The first test puts a StandInLabel in range and scans until the manager
 * lists it. It then checks lookups by address string and by BluetoothDevice, and the fields read
 * from the advertisement. The second test restarts the adapter and follows the progress dialog
 * until the adapter is back on.
 */
package com.prileren.BluetoothleController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.prileren.host.Phone;
import com.prileren.host.StandInLabel;
import com.prileren.xunjian.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEManagerTest {
    Phone phone;
    BluetoothLEManager manager;
    BluetoothAdapter adapter;

    @Before
    public void start() {
        phone = new Phone(line -> {});
        manager = BluetoothLEManager.getInstance(phone.activity);
        adapter = phone.activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void lookUpsFindScannedLabelsByAnyCase() throws Exception {
        // The type 0x10b, power level 3 and RSSI -70 given here are what the asserts below read
        // back from the scanned BluetoothLEDevice.
        new StandInLabel(phone.activity, "AA:BB:CC:DD:EE:03", 0x10b, 3, -70, line -> {});
        phone.grant();
        phone.call("startScan", MainActivity::startScan);
        assertTrue(phone.runUntil(() -> manager.deviceInList(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")), 5_000));
        phone.call("stopScan", MainActivity::stopScan);
        // The lower-case address finds the entry scanned under the upper-case one, so lookup
        // ignores case. The assertSame below shows that a lookup by BluetoothDevice returns the
        // very same object.
        BluetoothLEDevice found = manager.deviceForBluetoothDev("aa:bb:cc:dd:ee:03");
        assertEquals(0x10b, found.getDeviceType());
        assertEquals(3, found.getPowerLevel());
        assertEquals(-70, found.getRssi());
        assertSame(found, manager.deviceForBluetoothDev(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")));

        manager.resetDeviceList();
        assertFalse(manager.deviceInList(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03")));
        // An address that is not in the list still yields a device, and the lookup adds it to the
        // list. Its type is 0, which is what getDeviceType gives when no service data is at hand.
        BluetoothLEDevice unknown = manager.deviceForBluetoothDev("AA:BB:CC:DD:EE:04");
        assertEquals(0, unknown.getDeviceType());
        assertTrue(manager.deviceInList(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04")));
        // A lower-case lookup returns a device whose address reads upper-case.
        assertEquals("AA:BB:CC:DD:EE:05", manager.deviceForBluetoothDev("aa:bb:cc:dd:ee:05").getAddress());
    }

    @Test
    public void restartBluetoothTurnsTheAdapterOffAndOn() {
        // The dialog shows at once, the adapter goes off within 2 s and is on again by the time
        // the dialog closes, and the dialog's progress is left at 95.
        manager.restartBluetooth(phone.activity, phone.activity);
        ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(phone.runUntil(() -> !adapter.isEnabled(), 2_000));
        assertTrue(phone.runUntil(() -> !dialog.isShowing(), 10_000));
        assertTrue(adapter.isEnabled());
        assertEquals(95, dialog.getProgress());
    }
}
