/*
 * Hosts a bundled web page in a WebView and bridges it to Bluetooth LE scanning, image transfer
 * and QR-code scanning. The page calls the @JavascriptInterface methods through the object named
 * Android, and results flow back through the page's deviceFound, progressUpdate, statusUpdate and
 * scanResult functions. Each callback builds JSON text by concatenation, then quotes that whole
 * text as a JS string literal, so the page receives a string it must parse. The scan manager and
 * transfer client fields are assigned only in onCreate, after the page starts loading, and the
 * bridge methods depend on them.
 */
package com.prileren.xunjian;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prileren.BluetoothleController.BluetoothLEDevice;
import com.prileren.BluetoothleController.BluetoothLEManager;
import com.prileren.BluetoothleTransfer.BluetoothTransferClient;
import com.prileren.BluetoothleTransfer.BluetoothTransferClientProgressCallback;
import com.prileren.BluetoothleTransfer.BluetoothTransferDefinitions;
import com.prileren.BluetoothleTransfer.RemoteDeviceSetting;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import org.json.JSONObject;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Codes sent to the page in the status field; filterStatusUpdate maps the transfer client's
     * states onto them.
     */
    public static final int STATUS_UPDATE_START = 1;
    public static final int STATUS_UPDATE_SUCCESS = 2;
    public static final int STATUS_UPDATE_FAIL = 3;
    public static final int STATUS_UPDATE_UPDATING = 4;
    public static final int STATUS_UPDATE_NONE = 5;

    private WebView mWebView;

    private BluetoothLEManager mBluetoothLEManager;
    private BluetoothTransferClient mBluetoothTransferClient;
    /**
     * Ties the capture activity launched by qrcodeScan to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On API 31 and up, the Bluetooth scan and connect grants are runtime permissions,
        // requested together under code 10000 when either is missing.
        if (Build.VERSION.SDK_INT >= 31) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 10000);
            }
        }

        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDatabaseEnabled(true); // 启动数据库来存储
        // android 自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //JS可以打开新页面
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The HTTP cache is never read, so each load goes to the source.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient());
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        mWebView.loadUrl("file:///android_asset/dist/index.html");
        // Exposes this activity to the page as window.Android; only methods marked
        // @JavascriptInterface can be called from script.
        mWebView.addJavascriptInterface(this, "Android");

        mBluetoothLEManager = BluetoothLEManager.getInstance(MainActivity.this);
        mBluetoothLEManager.prepareForScanForDevices(this);
        mBluetoothLEManager.setBluetoothLEManagerCB(new BluetoothLEManager.BluetoothLEManagerCB() {
            @Override
            public void deviceFound(BluetoothLEDevice bluetoothLEDevice) {
                Log.d(TAG,"bluetoothLEDevice: " + bluetoothLEDevice.getAddress()  + " type: " + bluetoothLEDevice.getDeviceType());
                // The mac is quoted while type, power and rssi go in as bare numbers, so an rssi
                // of -60 appears as "rssi":-60.
                String res = "{\"mac\":" + JSONObject.quote(String.valueOf(bluetoothLEDevice.getAddress())) + ",\"type\":" + bluetoothLEDevice.getDeviceType() + ",\"power\":" + bluetoothLEDevice.getPowerLevel() + ",\"rssi\":" + bluetoothLEDevice.getRssi() + "}";
                // The second quote turns the JSON text into a JS string literal, so deviceFound
                // receives a string, not an object.
                String cb = "javascript:deviceFound(" + JSONObject.quote(res) + ")";
                Log.d(TAG, "===========>>>> cb: " + cb);
                mWebView.evaluateJavascript(cb, value -> Log.d(TAG, "===========>>>> value: " + value));
            }

            @Override
            public void deviceFound(List<BluetoothLEDevice> list) {}
        });

        mBluetoothTransferClient = new BluetoothTransferClient(MainActivity.this, new BluetoothTransferClientProgressCallback() {
            @Override
            public void progressUpdate(String mac, float percent, int currentBlock) {
                Log.d(TAG, mac + "==percent==" + percent);
                // The progress float is written in Java's text form, so 0.5 becomes
                // "progress":0.5.
                String res = "{\"mac\":" + JSONObject.quote(String.valueOf(mac)) + ",\"progress\":" + percent + "}";
                String cb = "javascript:progressUpdate(" + JSONObject.quote(res) + ")";
                Log.d(TAG, "===========>>>> cb: " + cb);
                mWebView.evaluateJavascript(cb, value -> Log.d(TAG, "===========>>>> value: " + value));
            }

            @Override
            public void statusUpdate(String mac, BluetoothTransferDefinitions.StatusEnumeration statusEnumeration) {
                Log.d(TAG, mac + "==statusEnumeration==" + statusEnumeration);
                // The status code is wrapped in quotes, so the page sees for example "status":"3"
                // as a string.
                String res = "{\"mac\":" + JSONObject.quote(String.valueOf(mac)) + ",\"status\":\"" + filterStatusUpdate(statusEnumeration) + "\"}";
                String cb = "javascript:statusUpdate(" + JSONObject.quote(res) + ")";
                Log.d(TAG, "===========>>>> cb: " + cb);
                mWebView.evaluateJavascript(cb, value -> Log.d(TAG, "===========>>>> value: " + value));
            }
        });
    }

    /**
     * Collapses the client's many states into the five codes above; a null argument throws
     * NullPointerException from the switch. For example, ClientImageTransferTimeoutFailed maps to
     * 3.
     */
    int filterStatusUpdate(BluetoothTransferDefinitions.StatusEnumeration statusEnumeration) {
        switch (statusEnumeration) {
            // 开始
            case ClientInitializing:
                return STATUS_UPDATE_START;
            // 正常
            case ClientDeviceReady:
            case ClientCompleteFeedbackOK:
            case ClientReady:
            case ClientImageTransfer:
                return STATUS_UPDATE_NONE;
            // 成功
            case ClientSetNewAddressOK:
            case ClientCompleteDeviceDisconnectedPositive:
            case ClientCompleteDeviceDisconnectedDuringProgramming:
            case ClientExitRemoteDeviceSettingRequestResponse:
                return STATUS_UPDATE_SUCCESS;
            // 失败
            case ClientDeviceConnectTimeout:
            case ClientDeviceDiscoverTimeout:
            case ClientDeviceMtuSetTimeoutFail:
            case ClientServiceMissingOnPeripheral:
            case ClientGotEnableUpdateScreenResponseFail:
            case ClientProcessStartCommandSentFail:
            case ClientImageTransferFailed:
            case ClientImageTransferTimeoutFailed:
            case ClientGotSetNewAddressResponseFail:
            case ClientSetRemoteDeviceSettingRequestResponseFail:
            case ClientExitRemoteDeviceSettingRequestResponseFail:
                return STATUS_UPDATE_FAIL;
            // 更新中
            default:
                return STATUS_UPDATE_UPDATING;
        }
    }

    @JavascriptInterface
    public String display(String mac, int idx, String bmpStr, String rxLabelStr, int period, long templateVersion) {
        try {
            // x, y and mode are fixed here, while period, the label text and templateVersion come
            // from the page.
            RemoteDeviceSetting remoteDeviceSetting = RemoteDeviceSetting.builder()
                    .x(188).y(16)
                    .mode((byte) 0x1f)
                    .periodic(period)
                    .qrcode(rxLabelStr)
                    .startTime(templateVersion)
                    .build();

            String[] cuttingStr = bmpStr.split(",");
            byte[] bytes = Base64.decode(cuttingStr[1], Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode, which makes the next line
            // throw, skips the transfer and returns null to the page.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Toast.makeText(this, mac + idx + "/height:" + bitmap.getHeight() + "/width:" + bitmap.getWidth(), Toast.LENGTH_SHORT).show();
            // Progress and status for this mac come back through the callbacks registered in
            // onCreate.
            mBluetoothTransferClient.start(mac, bitmap, idx, remoteDeviceSetting);
        } catch (Exception e) {
            Log.e(TAG, "display failed", e);
            return null;
        }
        return mac;
    }

    @JavascriptInterface
    public void toast(String msg) {
        Log.d(TAG, "==========>>>> Toast: " + msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void startScan() {
        Log.d(TAG, "==========>>>> startScan");
        // Each device found is pushed to the page through the deviceFound callback set up in
        // onCreate.
        mBluetoothLEManager.scanForDevices();
    }

    @JavascriptInterface
    public void stopScan() {
        Log.d(TAG, "==========>>>> stopScan");
        mBluetoothLEManager.stopScan();
    }

    @JavascriptInterface
    public void qrcodeScan() {
        // Settings travel to CaptureActivity as an extra under "zxingConfig", and the decoded text
        // comes back through onActivityResult.
        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);
        config.setShake(true);
        config.setDecodeBarCode(true);
        config.setReactColor(R.color.white);
        config.setFrameLineColor(R.color.colorDivision);
        config.setScanLineColor(R.color.white);
        config.setFullScreenScan(false);
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes send nothing to the page.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing extra becomes the text "null" through String.valueOf, so
                    // scanResult receives "null".
                    String content = data.getStringExtra("codedContent");
                    // Posting through runOnUiThread keeps the evaluateJavascript call on the UI
                    // thread that the WebView uses.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // scanned text is quoted as a JS string literal so it cannot break out of the call
                            String cb = "javascript:scanResult(" + JSONObject.quote(String.valueOf(content)) + ")";
                            mWebView.evaluateJavascript(cb, value -> Log.d(TAG, "===========>>>> value: " + value));
                        }
                    });
                }
            }
        }
    }
}
