/*
 * Checks and requests the camera runtime permission for an activity. The request is asynchronous,
 * and its result arrives in the activity's onRequestPermissionsResult with request code 101.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Services;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permissions {

    private static final int CAMERA_PERMISSIONS_REQUEST = 101;

    public static boolean hasCameraPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void getCameraPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
    }
}
