/*
 * Finds which of a fixed set of storage, Bluetooth, location and camera permissions the app still
 * lacks, and asks for all of them in one system request. The class has only static members and
 * cannot be instantiated.
 */
package com.prileren.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class CheckPermissionUtils {
    private static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Skips the request when nothing is missing; the answer comes back to the activity under
     * request code 100.
     */
    public static void initPermission(Activity activity){
        String[] permiss = checkPermission(activity);
        if(permiss.length != 0){
            ActivityCompat.requestPermissions(activity, permiss,100);
        }
    }

    private CheckPermissionUtils() {
    }

    /**
     * Keeps the order of the permissions array and lists only the entries reported as denied.
     */
    private static String[] checkPermission(Context context){
        List<String> permissionList = new ArrayList<>();
        for (String tmp : permissions) {
            int result = ContextCompat.checkSelfPermission(context, tmp);
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionList.add(tmp);
            }
        }
        return permissionList.toArray(new String[0]); //将list转为数组;
    }
}
