/*
 * Implements the preview half of BaseCamera. startPreview opens a capture session holding the
 * texture view's surface and the image reader's surface, with a repeating request aimed only at
 * the preview. Once the session is configured, the texture size is adjusted on the UI thread and
 * the auto preview starts. In focused mode a manual preview with auto exposure off replaces it
 * after 200 ms, and then onPreviewReady tells the subclass. After a capture, resumeAfterCapture
 * restarts the matching preview on the same requestBuilder, so settings written into the builder
 * persist between calls.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.view.Surface;

import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusManager;

import java.util.Arrays;

public abstract class PreviewCamera extends BaseCamera {
    /**
     * Default manual-preview ISO, raised to captureIso when that is higher.
     */
    protected int manualIso = 110;

    /**
     * Created for each session in startPreviewSession with only the preview surface as its target;
     * both preview modes change and reuse it.
     */
    protected CaptureRequest.Builder requestBuilder;

    private final CameraCaptureSession.StateCallback sessionStateCallback =
            new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed while the session was being configured.
                    if (null == cameraDevice) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adjustTextureSize();
                        }
                    });
                    // Stored before the preview starts because both preview methods need a
                    // session.
                    PreviewCamera.this.captureSession = cameraCaptureSession;
                    startPreviewAuto();

                    if (PreviewCamera.this.captureMode == ExposureConstants.MODE_FOCUSED) {
                        try {
                            // Blocks the callback thread for 200 ms while the auto preview runs,
                            // before switching to manual settings.
                            Thread.sleep(200);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        PreviewCamera.this.startManualPreview();
                    }
                    onPreviewReady();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e("CameraTextureView", "onConfigureFailed: ");
                }
            };

    private void lockFocus() {
        FocusManager.getInstance().start();
    }

    /**
     * In landscape the preview size is passed as is; in portrait it is swapped, so a 1920x1080
     * preview sets 1080x1920.
     */
    private void adjustTextureSize() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setPreviewSize(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    /**
     * 启动手动模式预览
     */
    private void startManualPreview() {
        if (requestBuilder != null && captureSession != null) {
            // With auto exposure off, the shutter value ExposureConstants.SHUTTER_1_30, the ISO
            // and the crop set below take effect.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            int iso = manualIso;
            // Example: manualIso 110 with captureIso 100 keeps 110; with captureIso 200, 200 is used.
            if (captureIso > iso) {
                iso = captureIso;
            }

            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureConstants.SHUTTER_1_30); // 快门速度
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso); // 感光度
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion); // 数字缩放
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0); // 曝光
            try {
                // Replaces the repeating request, with no capture callback attached.
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.getMessage();
            }
        } else {

            Log.i("CameraTextureView", "Error! startManualPreview() requestBuilder==null");
        }
    }

    private void startPreviewAuto() {
        if (requestBuilder != null && captureSession != null) {
            // Turns autofocus to auto and auto exposure on, and applies the current aperture and
            // white balance. With auto exposure on, the manual exposure values left in the builder
            // are not used.
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            requestBuilder.set(CaptureRequest.LENS_APERTURE, aperture); // 光圈
            CameraUtils.applyWhiteBalance(requestBuilder, whiteBalance);  // 设置白平衡

            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.getMessage();
            }
        } else {
            Log.i("CameraTextureView", "Error! startPreviewAuto() requestBuilder==null");
        }
    }

    /**
     * 启动预览
     */
    @Override
    protected void startPreview() {
        startPreviewSession(captureMode);
    }

    @Override
    protected void resumeAfterCapture() {
        // In focused mode the focus manager is restarted before returning to the manual preview.
        if (captureMode == ExposureConstants.MODE_FOCUSED) {
            lockFocus();
            startManualPreview();
        } else {
            startPreviewAuto();
        }
    }

    // notify subclass that camera is ready
    protected abstract void onPreviewReady();

    /**
     * Needs cameraDevice from onOpened, and imageReader and previewSize from configureImageReader.
     * Any previous session is closed first. Both surfaces join the new session, so later still
     * captures can target the reader without reconfiguring it.
     */
    protected void startPreviewSession(int captureMode) {
        this.captureMode = captureMode;
        isBusy = false;

        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }

        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer is given previewSize, the size the camera streams into this surface.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());// 设置 SurfaceTexture 的缓冲区大小
            Surface previewSurface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
