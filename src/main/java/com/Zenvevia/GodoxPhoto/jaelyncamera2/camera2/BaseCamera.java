/*
 * Base for a Camera2 still camera: setup stores the activity, texture view, background handler,
 * save directory and capture mode, then openCamera picks a camera by lens facing, sizes the JPEG
 * ImageReader and the preview, and opens the device under a one-permit semaphore. When the device
 * opens, startPreview hands control to the subclass. Each image the reader delivers calls
 * resumeAfterCapture and is saved through ImageSaver on the handler thread, or is discarded when
 * no save directory is set. closeCamera takes the same permit, so it waits for an open in flight
 * before closing the session, device and reader. setup must run before openCamera, which reads the
 * activity and texture view.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusManager;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class BaseCamera {
    /**
     * One permit. openCamera takes it and every device state callback gives it back (openCamera
     * itself when it starts no open), so closeCamera's acquire waits for a pending open.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Set in onOpened and cleared on disconnect, on error or by closeCamera; subclasses build
     * their requests and sessions from it.
     */
    protected CameraDevice cameraDevice;
    /**
     * Created and assigned by a subclass; closeCamera closes it before the device.
     */
    protected CameraCaptureSession captureSession;
    /**
     * Taken from the provider in setup; camera state callbacks and image-available events run on
     * it. It stays null if setup is given no provider.
     */
    protected Handler backgroundHandler = null;
    protected int facing;
    protected Activity activity = null;
    protected CameraTextureView textureView = null;
    private CameraBackgroundThread handlerProvider;
    /**
     * Placeholder 1x1 rectangle until selectCamera stores the chosen sensor's active array.
     */
    protected Rect activeArraySize = new Rect(0, 0, 1, 1);
    /**
     * Counts images seen by the reader listener in focused mode; it is compared with
     * expectedImages to find the last image of a sequence.
     */
    protected int imageCount = 0;
    /**
     * MODE_FOCUSED or MODE_FAST decides how the reader listener treats each image and which
     * preview resumeAfterCapture restarts.
     */
    protected int captureMode;
    protected int expectedImages = 1;
    protected int burstCount = 1;
    protected long exposureTime = ExposureConstants.SHUTTER_1_30;// 曝光时间
    protected int whiteBalance = ExposureConstants.shootMode; //白平衡
    protected boolean isBusy = false;
    /**
     * captureIso, exposureCompensation, cropRegion and aperture are reset by selectCamera each
     * time a camera is chosen.
     */
    protected int captureIso;
    protected float aperture;
    protected int exposureCompensation;
    protected Size captureSize;
    protected Size previewSize;
    protected ImageReader imageReader;
    /**
     * Holds the characteristics of the last id examined in selectCamera, which is the matched
     * camera's when a match is found.
     */
    protected CameraCharacteristics characteristics;
    protected Rect cropRegion;
    /**
     * Told when selectCamera has finished reading the chosen camera's characteristics, before the
     * device is opened.
     */
    protected FinishCallback cameraOpenedListener;
    /**
     * When this is null, captured images are closed without being written.
     */
    private File saveDir = null;
    private CaptureListener callback;
    private StreamConfigurationMap streamConfigMap;
    private CameraManager cameraManager;
    private String cameraId;
    private int imageFormat = ImageFormat.JPEG;
    /**
     * Runs on backgroundHandler. In focused mode the count is incremented and then compared: with
     * expectedImages 3, the first two images are closed unread, and the third resumes the preview,
     * notifies the listener and is saved. Fast mode does this for every image.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            if (captureMode == ExposureConstants.MODE_FOCUSED) {
                if (expectedImages != ++imageCount) {
                    reader.acquireNextImage().close(); // avoid stalling of other images
                    return;
                } else {
                    // The preview is restarted before the save is posted, so saving runs while the
                    // preview is live.
                    resumeAfterCapture();
                    if (callback != null) {
                        BaseCamera.this.callback.onImageReaderDone();
                    }
                    // Without a save directory the image must still be acquired and closed to free
                    // its slot, because the reader holds at most two images.
                    if (saveDir == null) {
                        reader.acquireNextImage().close();
                        return;
                    }

                }
                // ImageSaver acquires the image itself later on the provider's handler thread, so
                // the image stays in the reader until then.
                handlerProvider.getHandler()
                        .post(new ImageSaver(BaseCamera.this.activity, saveDir, reader, BaseCamera.this.callback));
            } else if (captureMode == ExposureConstants.MODE_FAST) {
                resumeAfterCapture();
                if (callback != null) {
                    BaseCamera.this.callback.onImageReaderDone();
                }
                if (saveDir == null) {
                    reader.acquireNextImage().close();
                    return;
                }

                handlerProvider.getHandler()
                        .post(new ImageSaver(BaseCamera.this.activity, saveDir, reader, BaseCamera.this.callback));
            }
        }
    };
    /**
     * Every callback returns the permit taken in openCamera, which lets a waiting closeCamera go
     * ahead.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            cameraLock.release();
            BaseCamera.this.cameraDevice = cameraDevice;
            // The subclass builds the preview session now that the device exists.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            cameraDevice.close();
            BaseCamera.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraLock.release();
            cameraDevice.close();
            BaseCamera.this.cameraDevice = null;

            // A device error ends the hosting activity.
            if (BaseCamera.this.activity != null) {
                BaseCamera.this.activity.finish();
            }
        }
    };

    /**
     * @param facing 前后置摄像头
     */
    private void selectCamera(int facing, int ratio) {
        try {
            // Takes the first id whose lens facing matches and that reports a stream configuration
            // map; a match without a map is skipped and the search goes on. If none matches,
            // cameraId keeps its earlier value and characteristics holds the last id examined.
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {// 获取相机的相关参数
                characteristics = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (lensFacing != null && lensFacing == facing) {
                    streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    if (streamConfigMap == null) continue;
                    // Needs streamConfigMap and characteristics already set for this id.
                    configureImageReader(ratio);
                    activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    cameraId = id;
                    break;
                }
            }

            // These run after the loop, so they read whichever characteristics were kept.
            captureIso = CameraUtils.getMinSensitivity(characteristics);
            exposureCompensation = 0;
            cropRegion = CameraUtils.getZoomCropRegion(characteristics, 0);
            aperture = CameraUtils.getMaxAperture(characteristics);
            if (cameraOpenedListener != null) {
                cameraOpenedListener.onFinish();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("TAG", e.getMessage());
        }
    }

    protected abstract void startPreview();

    protected abstract void resumeAfterCapture();

    // Choose the capture and preview sizes and recreate the image reader
    protected void configureImageReader(int ratio) {

        // Picks a capture size from the JPEG output sizes that fits the ratio argument; the
        // preview size is then chosen against it.
        captureSize = CameraUtils.findPictureSize(
                streamConfigMap.getOutputSizes(imageFormat),
                ratio);
        // The old reader is closed first, which releases its surface before the new reader
        // replaces it.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // The reader holds at most two images, so each one must be closed promptly or later images
        // cannot be delivered.
        imageReader =
                ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), imageFormat, 2);
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

        // Find out if we need to swap dimension to get the preview size relative to sensor
        // coordinate.
        boolean swappedDimensions =
                CameraUtils.isSwappedDimensions(activity, characteristics);
        previewSize = CameraUtils.findPreviewSize(
                streamConfigMap.getOutputSizes(SurfaceTexture.class),
                swappedDimensions,
                captureSize);
    }

    /**
     * Stops focusing first, then waits for the permit so that a device still opening is not closed
     * halfway. It closes the session, device and reader in that order and returns the permit in
     * finally.
     */
    protected void closeCamera() {
        FocusManager.getInstance().stop();

        try {
            cameraLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Maps the preview buffer onto a view of width x height. For rotations 90 and 270 the buffer
     * rectangle uses swapped preview dimensions, is centred in the view, scaled to cover it and
     * turned by 90*(rotation-2): ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90.
     * ROTATION_180 only rotates by 180, and ROTATION_0 keeps the identity matrix.
     */
    protected void updateTransform(final int width, final int height) {
        if (textureView == null || previewSize == null || activity == null) {
            return;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, width, height);
        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation)) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio makes the preview cover the view: a 1920x1080 preview on a
            // 2000x1000 view gives max(1000/1080, 2000/1920), about 1.04.
            final float scale = Math.max(
                    (float) height / previewSize.getHeight(),
                    (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Must come before openCamera. backgroundHandler is read from the provider once, here.
     */
    protected void setup(
            Activity activity,
            CameraTextureView textureView,
            CameraBackgroundThread handlerProvider,
            File saveDir,
            int captureMode) {
        this.activity = activity;
        this.textureView = textureView;
        this.handlerProvider = handlerProvider;
        this.saveDir = saveDir;
        this.captureMode = captureMode;
        if (handlerProvider != null) {
            backgroundHandler = handlerProvider.getHandler();
        }
    }

    @SuppressWarnings({"MissingPermission"})
    protected void openCamera(int facing, int ratio) {
        isBusy = false;// 当前是否正在拍摄
        this.facing = facing;
        // 获取摄像头的管理者CameraManager
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        // selectCamera must run first because it sets previewSize, and updateTransform does
        // nothing while that is null.
        selectCamera(facing, ratio);
        updateTransform(textureView.getWidth(), textureView.getHeight());
        try {
            // Waits up to 2.5 s for a close in progress; a device callback later returns the
            // permit.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
            } else {
                // No open is started, so no callback will return the permit.
                cameraLock.release();
            }
        } catch (CameraAccessException e) {
            // The open failed before any callback could run, so the permit is returned here.
            cameraLock.release();
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    protected void setCaptureListener(CaptureListener callback) {
        this.callback = callback;
    }
}
