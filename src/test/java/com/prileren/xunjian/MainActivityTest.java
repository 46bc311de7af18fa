/*
 * Robolectric tests that drive MainActivity through the Phone host. Each test gets a fresh Phone
 * whose listener appends, in order, every JavaScript the activity evaluates in its WebView, every
 * toast as "toast: TEXT" and every exception a bridge call throws; the test then asserts on that
 * list. Bridge methods are called with phone.call, which runs them on a separate bridge thread
 * while the main looper keeps running. Labels are StandInLabel objects on the same activity, and
 * QR scans read the frame file named by the camera.frame system property. Permissions stay denied
 * until a test calls phone.grant().
 */
package com.prileren.xunjian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prileren.BluetoothleTransfer.BitmapCovertToBytesAdapter;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions.StatusEnumeration;
import com.prileren.host.Phone;
import com.prileren.host.StandInLabel;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Synchronized because Phone feeds it from two threads: exceptions from a bridge call arrive
     * on its JavaBridge thread, while scripts and toasts arrive on the test thread as it runs the
     * main looper.
     */
    final List<String> page = Collections.synchronizedList(new ArrayList<>());
    Phone phone;

    @Before
    public void start() {
        // A new Phone per test also resets the BluetoothLEManager singleton, so no scan or
        // connection carries over from an earlier test.
        phone = new Phone(page::add);
    }

    /**
     * Matches whole scripts exactly, so a status for another MAC or another code does not count.
     */
    boolean pageGot(String script) {
        return page.contains(script);
    }

    /**
     * Builds the exact script expected for a status change: a JSON object escaped inside a
     * JavaScript string, with the status quoted as a string. For example, status(MAC, 2) gives
     * javascript:statusUpdate("{\"mac\":\"AA:BB:CC:DD:EE:01\",\"status\":\"2\"}").
     */
    static String status(String mac, int status) {
        return "javascript:statusUpdate(\"{\\\"mac\\\":\\\"" + mac + "\\\",\\\"status\\\":\\\"" + status + "\\\"}\")";
    }

    /**
     * Encodes the bitmap as a PNG data URL, the picture form that display() takes; NO_WRAP keeps
     * the Base64 on one line.
     */
    static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void startShowsThePageWithTheBridge() throws Exception {
        // The page must come from the bundled asset, and its Android bridge must be the activity
        // object itself, hence the identity check.
        WebView webView = phone.activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/dist/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") == phone.activity);
        try (InputStream in = phone.activity.getAssets().open("dist/index.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Each callback name used in the scripts asserted below must be defined as a function
            // in the built page.
            for (String function : new String[]{"deviceFound", "progressUpdate", "statusUpdate", "scanResult"})
                assertTrue(function, html.contains("function " + function + "("));
        }
    }

    @Test
    public void toastShowsTheMessage() {
        phone.call("toast", activity -> activity.toast("hello"));
        assertEquals("toast: hello", page.get(0));
    }

    @Test
    public void qrCodeScanHandsTheTextToThePage() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("SKU-4711", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap frame = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 120; x++)
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", file.getPath());
        phone.call("qrcodeScan", MainActivity::qrcodeScan);
        // peek leaves the request queued, so answerCapture below can still take it and run the
        // capture screen.
        ShadowActivity.IntentForResult request = shadowOf(phone.activity).peekNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.hasExtra("zxingConfig"));
        phone.answerCapture();
        // The whole list is compared, so the scan must produce exactly this one call.
        assertEquals(List.of("javascript:scanResult(\"SKU-4711\")"), page);

        // A fully transparent picture holds no code, so the capture finishes cancelled and the
        // page must get nothing new: the size stays 1.
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        phone.call("qrcodeScan", MainActivity::qrcodeScan);
        phone.answerCapture();
        assertEquals(1, page.size());
    }

    @Test
    public void scanReportsEachLabelOnceAndNeedsLocation() throws Exception {
        // The label advertises as soon as it is built, but without granted permissions the scan
        // must be refused, with BluetoothLEPermissionException named in the first message.
        new StandInLabel(phone.activity, MAC, 0x0b, 4, -60, line -> {});
        phone.call("startScan", MainActivity::startScan);
        assertTrue(page.get(0), page.get(0).contains("BluetoothLEPermissionException"));

        // Cleared so that the list below holds only what the permitted scan sends.
        page.clear();
        phone.grant();
        phone.call("startScan", MainActivity::startScan);
        // The label advertises every 100 ms, so repeated results arrive during this second; the
        // page must still get a single deviceFound, with type 0x0b written as 11.
        phone.run(1000);
        phone.call("stopScan", MainActivity::stopScan);
        assertEquals(List.of("javascript:deviceFound(\"{\\\"mac\\\":\\\"" + MAC + "\\\",\\\"type\\\":11,\\\"power\\\":4,\\\"rssi\\\":-60}\")"), page);
    }

    @Test
    public void displaySendsTheConvertedPicture() throws Exception {
        StandInLabel label = new StandInLabel(phone.activity, MAC, 0x0b, 4, -60, line -> {});
        phone.grant();
        // A 212 by 104 white picture with one black and one red pixel.
        Bitmap picture = Bitmap.createBitmap(212, 104, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        picture.setPixel(10, 20, Color.BLACK);
        picture.setPixel(30, 40, Color.RED);
        String dataUrl = png(picture);
        phone.call("display", activity -> activity.display(MAC, 0x0b, dataUrl, "Apple", 3600, 1));
        assertTrue(phone.runUntil(() -> pageGot(status(MAC, 2)), 30_000));
        int progress = page.indexOf("javascript:progressUpdate(\"{\\\"mac\\\":\\\"" + MAC + "\\\",\\\"progress\\\":100.0}\")");
        // Progress must reach 100.0 before status 2 is sent.
        assertTrue(progress >= 0 && progress < page.indexOf(status(MAC, 2)));
        // What the label inflated from the transfer must match, byte for byte, the adapter's
        // conversion of the same picture for type 0x0b.
        assertArrayEquals(BitmapCovertToBytesAdapter.toByteArray(0x0b, picture.copy(Bitmap.Config.ARGB_8888, false)), label.inflated);

        page.clear();
        String wrongSize = png(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        // Starts non-null, so the null check proves display ran and returned null.
        String[] returned = {MAC};
        phone.call("display", activity -> returned[0] = activity.display(MAC, 0x0b, wrongSize, "Apple", 3600, 1));
        phone.run(1000);
        // A picture of the wrong size gives the page a single toast and no progress or status call
        // within a second.
        assertEquals(1, page.size());
        assertTrue(page.get(0).startsWith("toast: "));
        assertNull(returned[0]);
    }

    @Test
    public void aLabelOutOfRangeFails() {
        // No StandInLabel has this address, so the page must get status 3 for it within 20 s.
        phone.call("display", activity -> activity.display("AA:BB:CC:DD:EE:99", 0x0b,
                png(Bitmap.createBitmap(212, 104, Bitmap.Config.ARGB_8888)), "", 3600, 1));
        assertTrue(phone.runUntil(() -> pageGot(status("AA:BB:CC:DD:EE:99", 3)), 20_000));
    }

    @Test
    public void statusCodesForThePage() {
        // Checks one StatusEnumeration value for each of these five codes that filterStatusUpdate
        // returns.
        MainActivity activity = phone.activity;
        assertEquals(MainActivity.STATUS_UPDATE_START, activity.filterStatusUpdate(StatusEnumeration.ClientInitializing));
        assertEquals(MainActivity.STATUS_UPDATE_NONE, activity.filterStatusUpdate(StatusEnumeration.ClientImageTransfer));
        assertEquals(MainActivity.STATUS_UPDATE_SUCCESS, activity.filterStatusUpdate(StatusEnumeration.ClientCompleteDeviceDisconnectedPositive));
        assertEquals(MainActivity.STATUS_UPDATE_FAIL, activity.filterStatusUpdate(StatusEnumeration.ClientDeviceConnectTimeout));
        assertEquals(MainActivity.STATUS_UPDATE_UPDATING, activity.filterStatusUpdate(StatusEnumeration.ClientDeviceConnecting));
    }
}
