/*
 * Runs tap-to-focus and picture taking on a Camera2 session whose builder, session, handler and
 * exposure settings are inherited from PreviewCamera. onPreviewReady must run before any capture:
 * it computes the metering area, creates the BurstCaptureController and notifies the listener, and
 * until then takePicture only logs and returns. Focus and capture calls set focusMode and
 * afPending, then resubmit the repeating request. captureCallback reads the AF state of each
 * result and, once AF locks, either shows success on the focus view or starts a burst. focusMode
 * and afPending are shared between callers and the callback running on backgroundHandler.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusImageView;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusManager;

import app.flash.config.FlashConfigManager;

import java.io.File;

public class Camera2Controller extends PreviewCamera {
    /**
     * Values of focusMode: MODE_NONE when no AF run is active, MODE_FOCUS during a tap or refocus,
     * MODE_CAPTURE once takePicture has begun; cancelAutoFocus returns it to MODE_NONE.
     */
    public static int MODE_NONE = 0;
    public static int MODE_FOCUS = 1;
    public static int MODE_CAPTURE = 2;

    private FocusImageView focusView;
    private int focusMode = MODE_NONE;

    private int viewWidth;
    private int viewHeight;
    private Rect meteringArea;
    private BurstCaptureController captureHelper;
    private Handler focusHandler;
    /**
     * Posted by triggerAutoFocus to cancel AF after focusResetDelay if still in MODE_FOCUS;
     * focusAt removes the pending one so an older tap cannot end a newer run.
     */
    private Runnable focusResetTask;
    /**
     * Milliseconds; also the minimum gap between two refocus runs.
     */
    private long focusResetDelay = 2000;
    private long lastFocusTime = 0;
    /**
     * True while an AF run waits for a lock; handleAfState ignores results while it is false, so
     * each run reacts to its first locked state at most once.
     */
    private boolean afPending = true;
    /**
     * A negative value means no tap yet; updateMeteringArea replaces it with the view centre.
     */
    private float focusX = -1;
    private float focusY = -1;
    private boolean showFocusView = false;
    private CameraCallback listener;

    public Camera2Controller(Activity activity, File sessionDir, CameraTextureView textureView, FocusImageView focusView, boolean showFocusView, CameraBackgroundThread backgroundThread,int mode) {
        this.focusView = focusView;
        this.showFocusView = showFocusView;
        setup(activity,textureView,backgroundThread,sessionDir,mode);
    }

    /**
     * Looks up burstCount and expectedImages in FlashConfigManager by the shutter string of
     * exposureTime (SHUTTER_1_60 gives "1/60"), resets imageCount to 0 so counting restarts, then
     * passes all current exposure, white balance, crop and metering settings to takePicturesBurst.
     */
    private void updateCaptureParams() {
        String shutterSpeed = ExposureConstants.formatShutterSpeed(exposureTime);
        burstCount = FlashConfigManager.getInstance().getConsecutiveNumber(shutterSpeed, facing);
        expectedImages = FlashConfigManager.getInstance().getSaveNumber(shutterSpeed, facing);
        imageCount = 0;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        captureHelper.takePicturesBurst(facing, burstCount, exposureTime, captureIso, whiteBalance, exposureCompensation, cropRegion, meteringArea, aperture);
    }
    /**
     * Focused-mode preparation: flash off, AF auto, AE off, with the stored exposureTime and
     * captureIso written into a repeating request that keeps captureCallback attached. It then
     * waits 200 ms on the calling thread and starts the burst. With no builder or session it
     * returns before any burst.
     */
    private void applyManualSettings() {
        if (requestBuilder == null || captureSession == null) return;
        try {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, captureIso);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("CameraTextureView", "setRepeatingRequest failed, " + e.getMessage());
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updateCaptureParams();
    }
    /**
     * Re-reads the view size on every call. Unset coordinates become the centre, e.g. (540, 960)
     * for a 1080x1920 view; the result is a sensor rectangle used for the AF and AE regions and
     * for captures.
     */
    private void updateMeteringArea() {
        viewWidth = textureView.getWidth();
        viewHeight = textureView.getHeight();
        if (focusX < 0) {
            focusX = viewWidth / 2.0f;
        }
        if (focusY < 0) {
            focusY = viewHeight / 2.0f;
        }
        meteringArea = CameraUtils.calculateFocusArea(activity, focusX, focusY, viewWidth, viewHeight, previewSize, characteristics, activeArraySize, requestBuilder);
    }
    /**
     * Posts the timeout task, then sets the AF region at maximum weight, AF mode auto and an AF
     * start trigger. AE regions and a precapture trigger are added only when AE is not off, so
     * manual exposure stays as set. Submitting with captureCallback is what lets handleAfState see
     * the AF state.
     */
    private void triggerAutoFocus() {
        if (requestBuilder == null || captureSession == null) return;

        if (focusHandler == null) {
            // A Handler built without arguments binds to the looper of the thread that first
            // reaches this line.
            focusHandler = new Handler();
        }
        focusResetTask = new Runnable() {
            @Override
            public void run() {
                if(focusMode == MODE_FOCUS) {
                    cancelAutoFocus();
                }
            }
        };
        focusHandler.postDelayed(focusResetTask, focusResetDelay);

        int aeMode = requestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode != CaptureRequest.CONTROL_AE_MODE_OFF) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(meteringArea, MeteringRectangle.METERING_WEIGHT_MAX)});
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        }

        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(meteringArea, MeteringRectangle.METERING_WEIGHT_MAX)});
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e("CameraTextureView", "setRepeatingRequest failed, " + e.getMessage());
        }
    }
    /**
     * Clears focusMode even when nothing can be sent. The cancel goes out in a repeating request
     * with no callback, so handleAfState sees no further results until a request carrying
     * captureCallback is submitted.
     */
    private void cancelAutoFocus() {
        focusMode = MODE_NONE;
        if (requestBuilder == null || captureSession == null) return;
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.getMessage();
        }
    }
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            handleAfState(result);
        }

        // Acts only when the result has an AF state and afPending is true. Focused and not-focused
        // locks both end the run: in MODE_FOCUS it cancels AF and shows success on the UI thread;
        // in MODE_CAPTURE with focused shooting it waits 200 ms and starts the burst.
        private void handleAfState(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) {
                return;
            }
            if (!afPending) {
                return;
            }
            if (focusMode == MODE_FOCUS) {
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                    afPending = false;
                    cancelAutoFocus();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            focusView.showSucceed();
                        }
                    });
                }
            } else if (focusMode == MODE_CAPTURE) {
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                    afPending = false;
                    if (captureMode == ExposureConstants.MODE_FOCUSED) {
                        try {
                            // This sleep blocks the background handler thread, so later results
                            // are delayed too.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        updateCaptureParams();
                    }
                }
            }
        }
    };

    /**
     * Fast mode: one picture with the current aperture, white balance and metering area, with no
     * wait for AF.
     */
    private void captureWithHelper() {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        captureHelper.takePicture(facing, aperture, whiteBalance, meteringArea);
    }

    /**
     * Only stores the time in nanoseconds; it reaches the sensor through applyManualSettings and
     * the burst.
     */
    public void setExposureTime(long time, boolean update) {
        this.exposureTime = time;
    }

    /**
     * level indexes the white balance tables in ExposureConstants. It is always stored but pushed
     * to the preview only when update is true and a session exists.
     */
    public void setWhiteBalance(int level, boolean update) {
        this.whiteBalance = level;
        if (requestBuilder == null || captureSession == null) return;
        if (update) {
            CameraUtils.applyWhiteBalance(requestBuilder, level);
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.getMessage();
            }
        }
    }

    /**
     * The stored value is clamped to the sensor range, e.g. 5000 becomes 3200 on a 100 to 3200
     * sensor. The preview request gets the larger of the clamped value and manualIso.
     */
    public void setIso(int value, boolean update) {
        // Without characteristics it returns early and captureIso keeps its previous value.
        if (characteristics == null) return;
        int maxIso = CameraUtils.getMaxSensitivity(characteristics);
        int minIso = CameraUtils.getMinSensitivity(characteristics);
        if (value > maxIso) {
            this.captureIso = maxIso;
        } else if (value < minIso) {
            this.captureIso = minIso;
        } else {
            this.captureIso = value;
        }

        if (requestBuilder == null || captureSession == null) return;
        if (update) {
            if (this.captureIso > manualIso) {
                requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.captureIso);
            } else {
                requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
            }
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.getMessage();
            }
        }
    }

    public int getShootMode() {
        return captureMode;
    }

    public int getFocusMode() {
        return focusMode;
    }

    public int getMaxIso() {
        return CameraUtils.getMaxSensitivity(characteristics);
    }

    public int getMinIso() {
        return CameraUtils.getMinSensitivity(characteristics);
    }

    public Size getCaptureSize() {
        return captureSize;
    }

    /**
     * Returns isBusy, which onPreviewReady sets to true.
     */
    public boolean isReady() {
        return isBusy;
    }

    public void setFinishCallback(FinishCallback callback) {
        this.cameraOpenedListener = callback;
    }

    /**
     * Uses requestBuilder and captureSession without a null check, so it needs an open session.
     */
    public void setFlash(boolean open) {
        if (open) {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void setListener(CameraCallback cameraCallback) {
        this.listener = cameraCallback;
    }

    /**
     * Ignored when the lens has no AF. Otherwise it removes the pending timeout, stores the tap,
     * converts it to a sensor rectangle, starts AF and shows the focus view, whose hiding cancels
     * AF.
     */
    public void focusAt(float x, float y) {
        if (!CameraUtils.isAfSupported(characteristics, facing)) {
            return;
        }
        focusMode = MODE_FOCUS;
        afPending = true;
        if (focusMode == MODE_FOCUS) {
            if (focusHandler != null && focusResetTask != null) {
                focusHandler.removeCallbacks(focusResetTask);
            }
        }
        this.focusX = x;
        this.focusY = y;
        updateMeteringArea();
        triggerAutoFocus();

        focusView.showAt(x, y, new FocusImageView.OnHideListener() {
            @Override
            public void onHide() {
                cancelAutoFocus();
            }
        });
    }

    /**
     * Throttled by focusResetDelay: of calls at 0 ms and 1500 ms only the first runs, and one at
     * 2100 ms runs again. It reuses the stored meteringArea without recomputing it.
     */
    public void refocus(boolean showView) {
        if (!CameraUtils.isAfSupported(characteristics, facing)) {
            return;
        }
        if (System.currentTimeMillis() - lastFocusTime < focusResetDelay) {
            return;
        }
        lastFocusTime = System.currentTimeMillis();
        focusMode = MODE_FOCUS;
        afPending = true;
        triggerAutoFocus();

        if (showView && focusView != null) {
            focusView.showAt(focusX, focusY, new FocusImageView.OnHideListener() {
                @Override
                public void onHide() {
                    cancelAutoFocus();
                }
            });
        }
    }

    /**
     * meteringArea is computed before the refocus is posted, so the AF region exists when it runs.
     * The helper is built from the current session, device and image reader, and the listener is
     * told last.
     */
    @Override
    protected void onPreviewReady() {
        if (textureView == null) return;

        isBusy = true;
        updateMeteringArea();
        if (showFocusView && focusView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refocus(true);
                }
            });
        }
        captureHelper = new BurstCaptureController(activity, captureSession, cameraDevice, imageReader);
        FocusManager.getInstance().start();
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * A running focus is cancelled and given 200 ms first. Fast mode takes one picture; focused
     * mode starts the burst at once when the lens has no AF, otherwise through
     * applyManualSettings. Other captureMode values start nothing.
     */
    public void takePicture(CaptureListener captureListener) {
        if (captureHelper == null) {
            Log.e("CameraTextureView", "Error! takePictures==null, The camera is not ready yet!");
            return;
        }
        if (focusMode == MODE_FOCUS) {
            cancelAutoFocus();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        afPending = true;
        focusMode = MODE_CAPTURE;
        setCaptureListener(captureListener);
        captureHelper.setCaptureListener(captureListener);
        if (captureMode == ExposureConstants.MODE_FAST) {
            captureWithHelper();
        } else if (captureMode == ExposureConstants.MODE_FOCUSED) {
            if (!CameraUtils.isAfSupported(characteristics, facing)) {
                updateCaptureParams();
            } else {
                applyManualSettings();
            }
        }
    }
}
