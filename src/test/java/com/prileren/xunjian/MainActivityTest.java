package com.prileren.xunjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.prileren.BluetoothleController.BluetoothLEManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void forgetManager() {
        ReflectionHelpers.setStaticField(BluetoothLEManager.class, "instance", null);
    }

    @Test
    public void startShowsThePageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/dist/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") == activity);
    }

    @Test
    public void toastShowsTheMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
