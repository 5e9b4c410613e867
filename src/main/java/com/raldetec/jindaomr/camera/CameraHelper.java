/*
 * Runs a camera2 preview into a TextureView while an ImageReader takes the same frames, converts
 * each one to NV21 and passes it to the CameraCallback. start() opens the camera once the view's
 * SurfaceTexture exists, either at once or later from the texture listener. openCamera() picks the
 * preview size and display orientation and sets up the reader; the device state callback then
 * builds the capture session, which starts a repeating request. Device, reader and session
 * callbacks all run on one background HandlerThread, and the methods and callbacks that touch the
 * shared fields lock on the helper instance. stop() closes session, reader and device but keeps
 * the thread so start() can reopen; release() also ends the thread.
 */
package com.raldetec.jindaomr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Opens a camera through camera2, shows its preview on a TextureView and hands every frame to the
 * listener as NV21 bytes. Made with CameraHelper.Builder.
 */
public class CameraHelper {
    /**
     * Every callback path calls this without a null check, so the builder must set it.
     */
    private final CameraCallback cameraListener;
    /**
     * Upper bound for choosePreviewSize, and the size it falls back to when no output size fits.
     */
    private final Point maxPreviewSize;
    private final Point minPreviewSize;
    /**
     * Only its aspect ratio is used, never its absolute size.
     */
    private final Point previewViewSize;
    private final TextureView previewView;
    private final int rotation;
    private final CameraManager cameraManager;
    /**
     * Not final because switchCamera() moves it to the next listed camera.
     */
    private String cameraId;

    /**
     * Set by start() or the texture listener and cleared when the texture is destroyed;
     * openCamera() is only reached while it is non-null.
     */
    private SurfaceTexture surfaceTexture;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Non-null means a camera is open, which makes start() return at once.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Created in openCamera() before the device is requested and nulled by stop(), so onOpened can
     * tell whether stop() came in between.
     */
    private ImageReader imageReader;
    private Size previewSize;
    private int displayOrientation;
    private boolean isMirror;

    private CameraHelper(Builder builder) {
        cameraListener = builder.cameraListener;
        maxPreviewSize = builder.maxPreviewSize;
        minPreviewSize = builder.minPreviewSize;
        previewViewSize = builder.previewViewSize;
        previewView = builder.previewView;
        rotation = builder.rotation;
        cameraId = builder.specificCameraId;
        cameraManager = (CameraManager) builder.context.getSystemService(Context.CAMERA_SERVICE);
    }

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Covers the case where start() ran before the view had its texture: opening happens
            // here instead.
            surfaceTexture = texture;
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            surfaceTexture = null;
            // Returning true lets the TextureView release the texture itself; with the field
            // cleared, a later start() waits for a new one.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Locks because stop() can run at the same time from another thread.
            synchronized (CameraHelper.this) {
                // stop() came before the camera opened.
                if (imageReader == null) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                createPreviewSession();
            }
            // Called outside the lock, so the listener can call back into start() or stop().
            cameraListener.onCameraOpened(camera, cameraId, previewSize, displayOrientation, isMirror);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // stop() closes the device and reports onCameraClosed.
            stop();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            stop();
            cameraListener.onCameraError(new Exception("Camera " + camera.getId() + " error " + error));
        }
    };

    /**
     * Opens the camera as soon as the preview's SurfaceTexture is there, waiting for it if need be.
     */
    public synchronized void start() {
        // Already open, so a second start() does nothing.
        if (cameraDevice != null) {
            return;
        }
        // The thread survives stop(), so a stop/start pair reuses it; only release() ends it.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        // If the texture already exists the listener will not fire for it, so it is taken from the
        // view here.
        if (previewView.isAvailable()) {
            surfaceTexture = previewView.getSurfaceTexture();
        }
        previewView.setSurfaceTextureListener(textureListener);
        if (surfaceTexture != null) {
            openCamera();
        }
    }

    private synchronized void openCamera() {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            previewSize = choosePreviewSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation is taken as 0 degrees.
            int sensor = sensorOrientation == null ? 0 : sensorOrientation;
            // Front lenses are mirrored and their angle is negated. Example: front lens, sensor
            // 270, rotation 1 gives (360 - 360 % 360) % 360 = 0; back lens, sensor 90, rotation 0
            // gives 90.
            isMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            // rotation is a Surface.ROTATION_* value, a quarter turn each.
            displayOrientation = isMirror ? (360 - (sensor + rotation * 90) % 360) % 360
                    : (sensor - rotation * 90 + 360) % 360;
            // Holds at most two images; together with acquireLatestImage this drops frames the
            // listener is too slow for.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Returns null when no new image is queued; older queued images are skipped.
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        Size size = new Size(image.getWidth(), image.getHeight());
                        // Conversion must finish before close(), since the planes are not readable
                        // after it; the listener gets the copy.
                        byte[] nv21 = toNv21(image);
                        image.close();
                        cameraListener.onPreview(nv21, size);
                    }
                }
            }, backgroundHandler);
            // Asynchronous: the device arrives in stateCallback on the background thread.
            cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (Exception e) {
            cameraListener.onCameraError(e);
        }
    }

    /**
     * Of the YUV output sizes within min and max, the one whose shape is closest to the preview
     * view's; the max size when none is.
     */
    private Size choosePreviewSize(StreamConfigurationMap map) {
        Size best = null;
        // Long side over short side, whatever the view's orientation; the max(1, ...) guards
        // against a zero side. A 1080x1920 view gives 1.777.
        float viewRatio = (float) Math.max(previewViewSize.x, previewViewSize.y)
                / Math.max(1, Math.min(previewViewSize.x, previewViewSize.y));
        float bestDiff = Float.MAX_VALUE;
        // A null map gives no candidates, so the max size is returned.
        Size[] sizes = map == null ? new Size[0] : map.getOutputSizes(ImageFormat.YUV_420_888);
        for (Size size : sizes) {
            if (size.getWidth() > maxPreviewSize.x || size.getHeight() > maxPreviewSize.y
                    || size.getWidth() < minPreviewSize.x || size.getHeight() < minPreviewSize.y) {
                continue;
            }
            // Example: against 1.777, 1280x720 scores 0 and 640x480 scores 0.444, so 1280x720
            // wins.
            float diff = Math.abs((float) size.getWidth() / size.getHeight() - viewRatio);
            // Strictly less, so on a tie the size listed first is kept.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best != null ? best : new Size(maxPreviewSize.x, maxPreviewSize.y);
    }

    /**
     * Called from onOpened while the lock is held, with the texture and reader already set up.
     */
    private void createPreviewSession() {
        try {
            // Makes the texture's buffers match the chosen size, so preview and reader share one
            // resolution.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            // With both targets in one request, every preview frame also reaches the reader.
            request.addTarget(imageReader.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            synchronized (CameraHelper.this) {
                                // stop() may have closed the camera before configuration finished;
                                // the new session is then left unused.
                                if (cameraDevice == null) {
                                    return;
                                }
                                captureSession = session;
                                try {
                                    session.setRepeatingRequest(request.build(), null, backgroundHandler);
                                } catch (CameraAccessException e) {
                                    cameraListener.onCameraError(e);
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            cameraListener.onCameraError(new Exception("Preview session of camera " + cameraId + " failed"));
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            cameraListener.onCameraError(e);
        }
    }

    /**
     * Copies a YUV_420_888 image into NV21: the whole Y plane, then V and U interleaved.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Full-size luma plus quarter-size U and V: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            // The row stride can exceed the width, so each row is read from its own offset and any
            // padding is dropped.
            y.position(row * planes[0].getRowStride());
            y.get(nv21, row * width, width);
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int out = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // The offset comes from plane 1's strides and is used for both chroma planes.
                int at = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                // NV21 puts V before U in each pair.
                nv21[out++] = v.get(at);
                nv21[out++] = u.get(at);
            }
        }
        return nv21;
    }

    /**
     * Closes the session, the camera and the frame reader.
     */
    public synchronized void stop() {
        // Session first, then reader, then device; nulling the reader is what onOpened checks for
        // a stop that came early.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            // Only reported when a device was actually open.
            cameraListener.onCameraClosed();
        }
    }

    /**
     * Stops the camera and ends the background thread.
     */
    public synchronized void release() {
        stop();
        if (backgroundThread != null) {
            // quitSafely lets messages already queued on the thread run before it ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Reopens on the camera that CameraManager lists after the current one.
     */
    public void switchCamera() {
        try {
            String[] ids = cameraManager.getCameraIdList();
            // With a single camera nothing is stopped or reopened.
            if (ids.length < 2) {
                return;
            }
            stop();
            // An unknown current id gives indexOf -1 and so the first camera. Example: ids {0, 1}
            // with current 1 gives (1 + 1) % 2 = 0.
            cameraId = ids[(Arrays.asList(ids).indexOf(cameraId) + 1) % ids.length];
            // Not synchronized itself; stop() and start() each take the lock.
            start();
        } catch (CameraAccessException e) {
            cameraListener.onCameraError(e);
        }
    }

    /**
     * Setters store values without checks and build() copies them as they are; rotation defaults
     * to 0, and a null cameraId, context or view only fails once the helper uses it.
     */
    public static class Builder {
        private CameraCallback cameraListener;
        private Point maxPreviewSize;
        private Point minPreviewSize;
        private String specificCameraId;
        private Context context;
        private TextureView previewView;
        private Point previewViewSize;
        private int rotation;

        public Builder cameraListener(CameraCallback cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        public Builder maxPreviewSize(Point maxPreviewSize) {
            this.maxPreviewSize = maxPreviewSize;
            return this;
        }

        public Builder minPreviewSize(Point minPreviewSize) {
            this.minPreviewSize = minPreviewSize;
            return this;
        }

        public Builder specificCameraId(String specificCameraId) {
            this.specificCameraId = specificCameraId;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder previewView(TextureView previewView) {
            this.previewView = previewView;
            return this;
        }

        public Builder previewViewSize(Point previewViewSize) {
            this.previewViewSize = previewViewSize;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }
}
