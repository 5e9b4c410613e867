package com.raldetec.jindaomr.camera;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * What CameraHelper tells its listener: the camera opened or closed, each preview frame (NV21)
 * and any failure.
 */
public interface CameraCallback {
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onPreview(byte[] data, Size size);

    void onCameraClosed();

    void onCameraError(Exception e);
}
