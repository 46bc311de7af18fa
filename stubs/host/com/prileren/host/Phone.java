/*
 * Stand-in for the phone around the app and for the page in its WebView, on Robolectric, the app's
 * host here. It starts MainActivity, keeps the main looper running, calls the `Android` bridge as
 * the WebView does (on a JavaBridge thread with its own Looper, one call at a time), grants the
 * permissions the app asked for, and hands every JavaScript call that MainActivity evaluates, every
 * toast and every exception that a bridge call throws to its listener, in order.
 */
package com.prileren.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.prileren.BluetoothleController.BluetoothLEManager;
import com.prileren.xunjian.MainActivity;
import com.prileren.xunjian.R;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class Phone {
    public interface BridgeCall {
        void call(MainActivity page) throws Exception;
    }

    public final MainActivity activity;
    private final WebView webView;
    private final Consumer<String> listener;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final Handler bridge;
    private String lastScript;
    private int toasts;

    public Phone(Consumer<String> listener) {
        this.listener = listener;
        // the manager is one per process; a new phone starts it anew with its own activity
        ReflectionHelpers.setStaticField(BluetoothLEManager.class, "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        HandlerThread javaBridge = new HandlerThread("JavaBridge");
        javaBridge.start();
        bridge = new Handler(javaBridge.getLooper());
        toasts = ShadowToast.shownToastCount();
    }

    /** The user allows every permission that the app asks for. */
    public void grant() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(activity.getApplication()).grantPermissions(info.requestedPermissions);
    }

    /** Calls the bridge as the page does and waits for the call to return, the app running meanwhile. */
    public void call(String name, BridgeCall call) {
        CountDownLatch done = new CountDownLatch(1);
        bridge.post(() -> {
            try {
                call.call(activity);
            } catch (Throwable e) {
                listener.accept("exception from " + name + ": " + e);
            } finally {
                done.countDown();
            }
        });
        runUntil(() -> done.getCount() == 0, 60_000);
    }

    /**
     * Android's part in a QR-code scan: runs the CaptureActivity that MainActivity asked for, with
     * that intent, and hands its result back to MainActivity.
     */
    public void answerCapture() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null)
            return;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        Intent result = shadowOf(capture).getResultIntent();
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), result);
        run(0);
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Keeps the main looper running until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            while (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                report();
            }
            report();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() >= end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void report() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // each evaluation builds its text anew, so a new object is a new call
        if (script != null && script != lastScript) {
            lastScript = script;
            listener.accept(script);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            listener.accept("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
