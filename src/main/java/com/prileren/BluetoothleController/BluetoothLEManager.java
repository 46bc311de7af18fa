/*
 * Discovers Bluetooth LE devices through one process-wide instance. It turns the adapter on if
 * needed, runs a low-latency scan filtered by one service UUID on a background thread, and keeps
 * every device seen in a map keyed by its upper-cased address. Each scan result lands in the map,
 * and each first sighting is posted through a Handler so the registered BluetoothLEManagerCB hears
 * of it on the thread that built the manager. The scan thread runs until stopScan sets a shared
 * flag, and scanForDevices stops and replaces any live thread before starting a new one. Callers
 * use prepareForScanForDevices to get the adapter and location permission ready, then call
 * scanForDevices, and can look devices up later with deviceForBluetoothDev.
 */
package com.prileren.BluetoothleController;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prileren.BluetoothleController.Exceptions.BluetoothLEBluetoothEnableTimeoutException;
import com.prileren.BluetoothleController.Exceptions.BluetoothLEPermissionException;
import com.prileren.Utils.CheckPermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLEManager {

    private static final String TAG = "BluetoothLEManager";
 private static final int SCAN_PERMISSIONS_CODE = 1;
 /**
  * Seconds to wait for the adapter to turn on; the loops multiply it by 10 because they poll every
  * 100 ms.
  */
 private static final int BT_ENABLE_TIMEOUT = 5;
 /**
  * Number of 50 ms polls, plus one, that scanForDevices waits for an old scan thread to end, about
  * 550 ms in all.
  */
 private static final int SCAN_TERMINATE_TIMEOUT = 10;

    /**
     * The only instance; it is created by the first getInstance call and never replaced.
     */
    private static BluetoothLEManager instance;
    private BluetoothLEManagerCB managerCB;
    /**
     * Every device seen, keyed by the upper-cased address so that lookups match whatever case a
     * caller passes.
     */
    private Map<String,BluetoothLEDevice> deviceMap = new HashMap<>();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private Handler handler;
    /**
     * Set by stopScan and polled by scanRoutine every 500 ms; it is cleared again before each
     * scan thread starts.
     */
    private volatile boolean stopScan = false;
    private Thread scanThread;

    private Context context;



    /**
     * The context must be an Activity because it is cast to one here; it is kept for the life of
     * the instance and handed to every BluetoothLEDevice made.
     */
    private BluetoothLEManager (Context context){
        Log.d(TAG,    "==>>> BluetoothLEManager V1.0.3 ");

        CheckPermissionUtils.initPermission((Activity)context);


        this.context =  context;
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // The Handler binds to the looper of the thread running this constructor, so callback
        // calls land on that thread rather than on the scan thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A message with what 1 hands the callback a copy of every stored device; a
                // message with what 2 carries one newly found device in obj, as posted by
                // scanRoutine.
                switch (message.what) {
                    case 1:
                        ArrayList<BluetoothLEDevice> mDevices = new ArrayList<>(deviceMap.values());
                        if (instance.managerCB != null)
                            instance.managerCB.deviceFound(mDevices);
                        break;
                    case 2:
                        if (instance.managerCB != null)
                            instance.managerCB.deviceFound((BluetoothLEDevice) message.obj);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static BluetoothLEManager getInstance(Context context){
        if(instance == null){
            instance = new BluetoothLEManager(context);
        }
        return instance;
    }

    public void setBluetoothLEManagerCB (BluetoothLEManagerCB cb){
        managerCB = cb;
    }

    /**
     * Turns the adapter on and asks for location permission, but returns with no report when there
     * is no adapter or the adapter stays off, so callers learn the outcome only from
     * scanForDevices.
     */
    public void prepareForScanForDevices (Activity activity){
        BluetoothAdapter mBtAdapter = bluetoothManager.getAdapter();
        if (mBtAdapter == null){
            // TODO: report as Error as bluetooth is not available
            return;
        }


        if (!mBtAdapter.isEnabled()){
            mBtAdapter.enable();
            // The loop polls every 100 ms; c starts at 50, so it gives up after 51 failed checks,
            // about 5 seconds.
            int c = 10*BT_ENABLE_TIMEOUT;
            while(!mBtAdapter.isEnabled()){
                try{Thread.sleep(100);}catch(InterruptedException ex){
                    Log.d (TAG, "prepareForScanForDevices: Interrupted while sleeping when waiting for bluetooth adapter enable !");
                }
                if(--c<0)
                    break;
            }
            if (c<0)
                return; // still not enabled
        }
        // The answer to a permission request reaches the Activity's onRequestPermissionsResult
        // later with request code 1; this method does not wait for it.
        if((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, SCAN_PERMISSIONS_CODE);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[]
                        {Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION}, SCAN_PERMISSIONS_CODE);
            }
        }

    }

    /**
     * Forgets all seen devices, so the next scan reports each one again as newly found.
     */
    public void resetDeviceList (){
        deviceMap.clear();
    }

    /**
     * Makes the same checks as prepareForScanForDevices but fails loudly. An adapter that stays
     * off for about 5 seconds throws the timeout exception, and missing fine location permission
     * throws BluetoothLEPermissionException; otherwise it starts the scan by passing 0, the value
     * of PERMISSION_GRANTED.
     */
    public void scanForDevices () throws BluetoothLEPermissionException {
        BluetoothAdapter mBtAdapter = bluetoothManager.getAdapter();
        if (mBtAdapter == null){
            // TODO: report as Error as bluetooth is not available
            return;
        }


        if (!mBtAdapter.isEnabled()){
            mBtAdapter.enable();
            int c = 10*BT_ENABLE_TIMEOUT;
            while(!mBtAdapter.isEnabled()){
                try{Thread.sleep(100);}catch(InterruptedException ex){
                    Log.d (TAG, "prepareForScanForDevices: Interrupted while sleeping when waiting for bluetooth adapter enable !");
                }
                if(--c<0)
                    throw new BluetoothLEBluetoothEnableTimeoutException("Timed out after waiting for " + BT_ENABLE_TIMEOUT + " seconds for bluetooth enable");
            }
        }
        if((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
         throw new BluetoothLEPermissionException("Permission denied");
        }
        scanForDevices(0);
    }

    /**
     * This method throws a BluetoothLEPermissionException, and the calling method should in this case ask to obtain appropriate permissions
     * @param permissionResult
     */

    public void scanForDevices (int permissionResult) throws BluetoothLEPermissionException{

        // Logs one stack frame to show who started the scan; the length check avoids an index
        // error on a short trace.
        StackTraceElement e[] = Thread.currentThread().getStackTrace();
        if(e.length>3)
            Log.d(TAG,"scanForDevices from : "+e[3].getClassName()+ " "+e[3].getMethodName());

        // A caller can pass the grant result from onRequestPermissionsResult straight in; any
        // value other than PERMISSION_DENIED starts the scan.
        if (permissionResult == PackageManager.PERMISSION_DENIED)
            throw new BluetoothLEPermissionException("Permission denied");
        // There are three cases: a finished thread is replaced at once, a live thread is asked to
        // stop and replaced once it ends, and with no thread yet a first one starts. The stopScan
        // flag is reset before each new thread starts so that it does not end at once.
        if(scanThread!=null)
            if(scanThread.getState()== Thread.State.TERMINATED){
                stopScan = false;
                scanThread = new Thread(scanRoutine);
                scanThread.start();
            }
            else{
            stopScan();
            int i = SCAN_TERMINATE_TIMEOUT;
            while (!(scanThread.getState()== Thread.State.TERMINATED)){
                try {
                    Thread.sleep(50,0);
                } catch (InterruptedException e1) {

                }
                // The scan thread checks its flag only every 500 ms, so this wait of about 550 ms
                // can run out; in that case the method returns without starting a new scan.
                if (--i<0){
                    Log.d(TAG,"Timeout while waiting for scanThread to die ...");
                    return;
                }
            }
            Log.d(TAG,"Scan thread stopped, restarting");
            stopScan = false;
            scanThread = new Thread(scanRoutine);
            scanThread.start();
        }
        else{
            stopScan = false;
            scanThread = new Thread(scanRoutine);
            scanThread.start();
        }
    }

    /**
     * Turns the adapter off and back on in a background thread while a horizontal progress dialog
     * on c shows the steps; progress updates are posted through activity.runOnUiThread.
     */
    public void restartBluetooth (Context c, final Activity activity){
        final BluetoothAdapter mBtAdapter = bluetoothManager.getAdapter();
        final ProgressDialog progress;
        progress = new ProgressDialog(c);
        progress.setTitle("Restarting Bluetooth");
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                try {
                    if (mBtAdapter.isEnabled()) {
                        mBtAdapter.disable();
                        // Disable phase: ten 200 ms steps move the bar from 0 to 45, and the phase
                        // is skipped when the adapter is already off.
                        for(i=0;i<10;++i){
                            Thread.sleep(200,0);
                            // A final copy is needed because the Runnable can capture only
                            // effectively final locals, not the loop variable i.
                            final int count = i;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setProgress(count *5);
                                }
                            });

                        }
                    }
                    mBtAdapter.enable();
                    // Enable phase: ten 250 ms steps move the bar from 50 to 95 before the dialog
                    // is dismissed.
                    for(i=0;i<10;++i){
                        Thread.sleep(250,0);
                        final int count = i;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(50+count *5);
                            }
                        });

                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Only sets the flag; scanRoutine stops the scanner on its next poll, up to 500 ms later.
     */
    public void stopScan (){
        stopScan = true;
    }

    /**
     * Returns the stored device for the address, or else builds one, stores it and returns it. The
     * placeholder ScanResult has no scan record, an RSSI of 0 and a timestamp of 0, so the new
     * device carries no advertised data.
     */
    public BluetoothLEDevice deviceForBluetoothDev (String address){
        BluetoothLEDevice dev = deviceMap.get(address.toUpperCase());
        if (dev != null)
            return dev;
       BluetoothDevice bd =  adapter.getRemoteDevice(address.toUpperCase());
        dev = new BluetoothLEDevice(bd, this.context);
        dev.sR = new ScanResult(bd,null,0,0l);
        Log.d(TAG,"Did not find deviceForBluetoothDev, but added a new device instead to the list");
        deviceMap.put(bd.getAddress().toUpperCase(),dev);
        return dev;
    }

    /**
     * Works like the address form but starts from a BluetoothDevice, so the address is not parsed.
     */
    public BluetoothLEDevice deviceForBluetoothDev (BluetoothDevice bd){
        BluetoothLEDevice dev = deviceMap.get(bd.getAddress().toUpperCase());
        if (dev != null)
            return dev;
        dev = new BluetoothLEDevice(bd, this.context);
        dev.sR = new ScanResult(bd,null,0,0l);
        deviceMap.put(bd.getAddress().toUpperCase(),dev);
        Log.d(TAG,"Did not find deviceForBluetoothDev, but added a new device instead to the list");
        return dev;
    }

    /**
     * Tests membership by the upper-cased address; scanRoutine relies on it to tell first
     * sightings from repeats.
     */
    public boolean deviceInList (BluetoothDevice bd){
       return  (deviceMap.get(bd.getAddress().toUpperCase()) != null);
    }

    /**
     * Body of each scan thread: it enables the adapter if needed, starts a filtered scan, then
     * sleeps until stopScan is set.
     */
    Runnable scanRoutine = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG,"scanRoutine started");
            BluetoothAdapter mBtAdapter = bluetoothManager.getAdapter();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> sc = new ArrayList<>(1);


            // Only advertisements carrying this service UUID are reported; upper-casing does not
            // change how the UUID parses.
            sc.add (new ScanFilter.Builder().
                    setServiceUuid(ParcelUuid.fromString("0000fef0-0000-1000-8000-00805f9b34fb".toUpperCase())).build());
            int c;
            if(!mBtAdapter.isEnabled()){
                mBtAdapter.enable();
                // Uses the same budget of about 5 seconds as BT_ENABLE_TIMEOUT; on timeout the
                // thread ends without scanning.
                c = 50;
                while(!mBtAdapter.isEnabled()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Log.d(TAG,"scanRoutine: Interrupted while sleeping when waiting for bluetooth adapter enable !");
                    }
                    if(--c<0)
                        return;
                }

            }
            BluetoothLeScanner mLEScanner = mBtAdapter.getBluetoothLeScanner();
            ScanCallback mScanCB = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    super.onScanResult(callbackType, result);
                    // A fresh device object is made for every advertisement, carrying this
                    // result's RSSI and data.
                    final BluetoothLEDevice d = new BluetoothLEDevice(result.getDevice(),result, bluetoothManager, context);
                    Log.d(TAG,"address: " + d.getAddress() + " type: " + d.getDeviceType() + " rssi: " + d.getRssi() + " power: " + d.getPowerLevel());
                    // The list check must come before the put below, or no device would ever count
                    // as new and the callback would never hear of it. Repeats only replace the
                    // stored object, so the map holds the latest result for each address.
                    if (!deviceInList(result.getDevice()))
                        if(handler!=null)
                            handler.obtainMessage(2,d).sendToTarget(); // send a message to the parent
                    deviceMap.put(d.getAddress().toUpperCase(),d);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    Log.d(TAG,"onBatchScanResults");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.d(TAG,"onScanFailed");
                }
            };

            // The system keeps scanning after this call; this thread only waits, polling the flag
            // every 500 ms.
            mLEScanner.startScan(sc, scanSettings, mScanCB);
                // keep scanning until stopScan() is called
                while(!stopScan) {
                    try {
                        Thread.sleep(500, 0);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Interrupted");
                    }
                }
                // The scanner rejects calls while Bluetooth is off, so stopping is skipped if the
                // adapter was turned off meanwhile.
                if (mBtAdapter.isEnabled()){
                    mLEScanner.stopScan(mScanCB);
                }
            Log.d(TAG,"scanRoutine stopped");
        }
    };
    /**
     * Receives results on the Handler's thread: the single form for each newly seen device and the
     * list form for a full snapshot.
     */
    public interface BluetoothLEManagerCB {
        public void deviceFound (BluetoothLEDevice d);
        public void deviceFound (List<BluetoothLEDevice> dl);

    }

}
