/*
 * Robolectric tests of MainActivity start-up and camera handling. They check the server address,
 * the hidden action bar and the eight buttons on start, what a denied camera permission does, and
 * reopening on a second camera. Camera state is checked through counts of log messages and through
 * the private cameraHelper.cameraDevice field.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static CameraDevice openCamera(MainActivity main) throws ReflectiveOperationException {
        // Reads two private fields by name, so renaming cameraHelper or cameraDevice breaks these
        // tests.
        return (CameraDevice) Driver.get(Driver.get(main, "cameraHelper"), "cameraDevice");
    }

    @Test
    public void mainScreenStartsAndOpensTheCamera() throws Exception {
        MainActivity main = Driver.startMain().get();

        // dz() is expected to equal the card.server system property.
        assertEquals(System.getProperty("card.server"), main.dz());
        assertFalse(main.getSupportActionBar().isShowing());
        for (String label : new String[]{"获取答题卡", "设置答案", "设置名册", "开始读卡", "查看成绩", "查看选项", "使用指南", "切换摄像头"}) {
            Driver.find(main, label);
        }
        assertEquals("", main.statusView.getText().toString());

        Driver.previewReady(main);
        // Expects exactly one open, at a 640x480 preview size.
        Driver.waitFor(() -> Driver.logCount("onCameraOpened:  previewSize = 640x480") == 1);
    }

    @Test
    public void deniedCameraPermissionIsToldAndOpensNoCamera() {
        // The activity is built without Driver.startMain, so the test answers the camera request
        // itself below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Driver.idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        // No listener on the preview surface means the camera is never opened.
        assertNull(main.cameraPreview.getSurfaceTextureListener());
    }

    @Test
    public void switchCameraReopensOnTheOtherCamera() throws Exception {
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera 1 is added before start so that the switch has a target; the first open uses
        // camera 0.
        shadowOf(cameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity main = Driver.startMain().get();
        Driver.previewReady(main);
        Driver.waitFor(() -> Driver.logCount("onCameraOpened") == 1);
        assertEquals("0", openCamera(main).getId());

        Driver.click(main, "切换摄像头");

        Driver.waitFor(() -> Driver.logCount("onCameraOpened") == 2);
        // A single close comes with the second open.
        assertEquals(1, Driver.logCount("onCameraClosed"));
        assertEquals("1", openCamera(main).getId());
    }
}
