/*
 * Converts an Android Bitmap into the byte array a given display expects by picking a converter
 * for each device type code. A static table, filled once when the class loads, maps each type
 * value to a BitmapCovertToBytes implementation. toByteArray looks up the masked code and hands
 * the bitmap to that converter, which may throw BitmapResolutionException.
 */
package com.prileren.BluetoothleTransfer;

import android.graphics.Bitmap;
import android.util.Log;

import com.prileren.BluetoothleTransfer.graphics.BitmapCovertToBytes;
import com.prileren.BluetoothleTransfer.graphics.BitmapResolutionException;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd212x104BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd212x104BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd250x122BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd296x128BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd296x128BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd400x300BW;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd400x300BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd640x384BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.EpaLcd960x640BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd196x96BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd250X132BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd400x300BW;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd400x300BWR;
import com.prileren.BluetoothleTransfer.graphics.impls.TFTLcd640x360BW;

import java.util.HashMap;
import java.util.Map;

public class BitmapCovertToBytesAdapter {

    private static final String TAG = "BitmapCovertToBytesAdapter";

    /**
     * Keyed by DeviceType.getValue(). Several type codes map to separate instances of the same
     * converter class, so each key resolves on its own. The map is written only in the static
     * block below and only read after that.
     */
    private static Map<Integer, BitmapCovertToBytes> delegates = new HashMap<Integer, BitmapCovertToBytes>();

    static {
        delegates.put(DeviceType.EPA_LCD_212x104_BW.getValue(), new EpaLcd212x104BW());
        delegates.put(DeviceType.EPA_LCD_212x104_BWR.getValue(), new EpaLcd212x104BWR());
        delegates.put(DeviceType.EPA_LCD_296x128_BW.getValue(), new EpaLcd296x128BW());
        // EPA_LCD_296x128_BW_1 shares a converter class with EPA_LCD_296x128_BW. The same pairing
        // recurs for the 296x128 BWR and 640x384 entries below.
        delegates.put(DeviceType.EPA_LCD_296x128_BW_1.getValue(), new EpaLcd296x128BW());
        delegates.put(DeviceType.EPA_LCD_296x128_BWR.getValue(), new EpaLcd296x128BWR());
        delegates.put(DeviceType.EPA_LCD_296x128_1_BWR.getValue(), new EpaLcd296x128BWR());
        delegates.put(DeviceType.EPA_LCD_400x300_BW.getValue(), new EpaLcd400x300BW());
        delegates.put(DeviceType.EPA_LCD_400x300_BWR.getValue(), new EpaLcd400x300BWR());
        delegates.put(DeviceType.TFT_LCD_400x300_BW.getValue(), new TFTLcd400x300BW());
        delegates.put(DeviceType.TFT_LCD_400x300_BWR.getValue(), new TFTLcd400x300BWR());
        delegates.put(DeviceType.EPA_LCD_640x384_BWR.getValue(), new EpaLcd640x384BWR());
        delegates.put(DeviceType.EPA_LCD_640x384_BWR_ZP.getValue(), new EpaLcd640x384BWR());
        delegates.put(DeviceType.EPA_LCD_960x640_BWR.getValue(), new EpaLcd960x640BWR());
        delegates.put(DeviceType.EPA_LCD_250x132_BWR.getValue(), new TFTLcd250X132BW());
        delegates.put(DeviceType.TFT_LCD_196x96_BWR.getValue(), new TFTLcd196x96BW());
        delegates.put(DeviceType.TFT_LCD_640x360_BW.getValue(), new TFTLcd640x360BW());
        delegates.put(DeviceType.EPA_LCD_250x122_BWR.getValue(), new EpaLcd250x122BWR());
    }
    public static byte[] toByteArray(int type, Bitmap bitmap) throws BitmapResolutionException {
        Log.d(TAG,"==>> type:"+type);
        // Only the low 16 bits of type form the key, so 0x00010003 and 0x0003 pick the same
        // converter. A code with no entry throws BitmapResolutionException.
        BitmapCovertToBytes delegate = delegates.get(type & 0xFFFF);
        if (delegate == null)
            throw new BitmapResolutionException("No converter for type " + type);
        return delegate.toByteArray(bitmap);
    }

}
