/*
 * Issues still captures on a session that is already configured. takePicture sends one autofocus
 * request, and takePicturesBurst sends count identical requests with auto exposure off and fixed
 * exposure time, ISO, compensation, crop and aperture. Both target the image reader's surface,
 * stop the repeating preview first, and report onBurstPrepared to the listener before submitting.
 * captureCallback runs on a handler from a new CameraBackgroundThread; it raises onExposureStarted
 * once per call and logs the gap between frame starts. Nothing here restarts the preview after a
 * capture.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import java.util.ArrayList;

public class BurstCaptureController {
    /**
     * Maps display rotation to JPEG orientation in degrees, so ROTATION_90 maps to 0 and
     * ROTATION_270 maps to 180.
     */
    private static final SparseIntArray ORIENTATION_MAP;

    static {
        ORIENTATION_MAP = new SparseIntArray();
        ORIENTATION_MAP.append(Surface.ROTATION_0, 90);
        ORIENTATION_MAP.append(Surface.ROTATION_90, 0);
        ORIENTATION_MAP.append(Surface.ROTATION_180, 270);
        ORIENTATION_MAP.append(Surface.ROTATION_270, 180);
    }

    private CaptureListener callback;
    private Activity activity;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Handler handler;
    /**
     * Reset by each take call, so onExposureStarted fires at most once per call.
     */
    private boolean captureStarted = false;
    /**
     * Set only by takePicturesBurst. takePicture passes it to its callbacks unchanged, so they
     * carry the previous burst's value, or 0 before any burst.
     */
    private long exposureTime;
    /**
     * Holds the time of the shutter press, then of the latest frame start; it is used only for the
     * logged intervals.
     */
    private long lastCaptureTime = 0;
    /**
     * Counts frame starts since the last setJpegOrientation call, which each take call makes.
     */
    private int frameCount = 0;
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(
                        CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);

                    // notify the listener once, when the first frame starts
                    if (frameCount == 0) {
                        if (callback != null && !captureStarted) {
                            captureStarted = true;
                            callback.onExposureStarted(0, exposureTime);
                        }
                    }
                    frameCount++;
                    long currenttime = System.currentTimeMillis();
                    // Gap in milliseconds from the shutter press for the first frame, or from the
                    // previous frame start for later frames.
                    long t = currenttime - lastCaptureTime;
                    lastCaptureTime = System.currentTimeMillis();
                    Log.d("CameraTextureView", "timettt2 - timettt1 = " + t + "  nuber:" + frameCount);
                }
            };


    public BurstCaptureController(
            Activity activity,
            CameraCaptureSession session,
            CameraDevice cameraDevice,
            ImageReader imageReader) {
        this.activity = activity;
        this.session = session;
        this.cameraDevice = cameraDevice;
        this.imageReader = imageReader;
        // Each controller gets its own handler from a new CameraBackgroundThread for its capture
        // callbacks.
        this.handler = new CameraBackgroundThread().getHandler();
    }

    /**
     * The builder is configured and built once, so the list holds the same request object count
     * times; a count of 0 gives an empty list.
     */
    private ArrayList<CaptureRequest> buildBurstRequests(
            CaptureRequest.Builder builder,
            int count,
            int iso,
            int whiteBalance,
            int exposureCompensation,
            Rect cropRegion,
            float aperture) {

        applyCommonSettings(builder, whiteBalance);

        ArrayList<CaptureRequest> requests = new ArrayList<>();
        CaptureRequest req = buildRequest(builder, iso, exposureCompensation, cropRegion, aperture);

        for (int i = 0; i < count; i++) {
            requests.add(req);
        }

        return requests;
    }

    /**
     * Turns auto exposure off so that the manual exposure time and ISO set later take effect. It
     * also turns noise reduction and edge enhancement off and locks AE and AWB. level is passed
     * straight to CameraUtils.applyWhiteBalance.
     */
    private void applyCommonSettings(CaptureRequest.Builder builder, int level) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

        CameraUtils.applyWhiteBalance(builder, level);
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
        builder.set(CaptureRequest.EDGE_MODE,CaptureRequest.EDGE_MODE_OFF);
        // A frame duration of 0 is below any device minimum, and the camera clamps it up to that
        // minimum.
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION,0L);
        builder.set(CaptureRequest.CONTROL_AE_LOCK,true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK,true);
    }

    private CaptureRequest buildRequest(
            CaptureRequest.Builder builder,
            int iso,
            int exposureCompensation,
            Rect cropRegion,
            float aperture) {

        // Reads the exposureTime field, so takePicturesBurst must set it before building.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime); // 快门速度
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso); // 感光度
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation); // 曝光
        builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion); // 数字缩放
        builder.set(CaptureRequest.LENS_APERTURE, aperture); // 光圈
        return builder.build();
    }

    // Maps the display rotation to a JPEG orientation; for the front camera the rotation is turned by 180 degrees first
    private void setJpegOrientation(int facing, CaptureRequest.Builder builder) {
        // For the front camera the rotation is shifted by two quarter turns before the lookup, so
        // ROTATION_0 becomes ROTATION_180 and yields 270 degrees instead of 90.
        int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            switch (orientation) {
                case Surface.ROTATION_0:
                    orientation = Surface.ROTATION_180;
                    break;
                case Surface.ROTATION_90:
                    orientation = Surface.ROTATION_270;
                    break;
                case Surface.ROTATION_180:
                    orientation = Surface.ROTATION_0;
                    break;
                case Surface.ROTATION_270:
                    orientation = Surface.ROTATION_90;
                    break;
            }
        }
        builder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATION_MAP.get(orientation));
        // Resetting here makes the next frame start the first one of this call.
        frameCount = 0;
    }

    public void setCaptureListener(CaptureListener callback) {
        this.callback = callback;
    }

    public void takePicture(
            int facing,
            float aperture,
            int whiteBalance,
            Rect focusRegion
    ) {
        // The single shot uses template defaults plus orientation, aperture, white balance and
        // autofocus on focusRegion; unlike the burst, it leaves auto exposure on.
        captureStarted = false;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            setJpegOrientation(facing, builder);// 方向
            builder.set(CaptureRequest.LENS_APERTURE, aperture); // 光圈
            CameraUtils.applyWhiteBalance(builder, whiteBalance);  // 设置白平衡
            // focusRegion is given maximum weight as the only autofocus area.
            builder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[]{new MeteringRectangle(focusRegion, MeteringRectangle.METERING_WEIGHT_MAX)});
            // 拍照模式
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // The repeating preview is stopped so this capture runs alone on the session; nothing
            // here restarts it.
            session.stopRepeating();
            lastCaptureTime = System.currentTimeMillis();

            if (callback != null)
                callback.onBurstPrepared(0, exposureTime);
            session.capture(builder.build(), captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void takePicturesBurst(
            int facing,
            int count,
            long exposureTime,
            int iso,
            int whiteBalance,
            int exposureCompensation,
            Rect cropRegion,
            Rect focusRegion,
            float aperture) {
        // Stored before building because buildRequest and the callbacks read the field.
        this.exposureTime = exposureTime;
        captureStarted = false;
        try {
            CaptureRequest.Builder builder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            setJpegOrientation(facing, builder);// 方向
            builder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[]{new MeteringRectangle(focusRegion, MeteringRectangle.METERING_WEIGHT_MAX)});
            // 拍照模式
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            session.stopRepeating();
            // applyCommonSettings and buildRequest add the manual exposure settings on top of the
            // orientation and autofocus settings already in the builder.
            ArrayList<CaptureRequest> requestList = buildBurstRequests(
                    builder,
                    count,
                    iso,
                    whiteBalance,
                    exposureCompensation,
                    cropRegion,
                    aperture);

            Log.d("CameraTextureView", "takePicturesList()-------------------------->按下快门 ");
            lastCaptureTime = System.currentTimeMillis();
            if (callback != null)
                callback.onBurstPrepared(0, exposureTime);
            // All requests go out as one burst on this controller's handler, and each frame start
            // reaches captureCallback.
            session.captureBurst(requestList, captureCallback, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
