package com.calretra.CalretraLib.utils;

import android.hardware.Camera;

public class MediaUtil {

    /**
     * One name per device camera, in camera id order; null when the device has none.
     */
    public static String[] getCameraNameArray() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) return null;
        String[] names = new String[count];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            names[i] = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "Front Camera" : "Back Camera");
        }
        return names;
    }
}
