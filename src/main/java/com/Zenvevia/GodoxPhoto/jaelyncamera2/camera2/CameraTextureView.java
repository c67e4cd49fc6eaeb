/*
 * A TextureView that shows the camera preview and hands all camera work to a Camera2Controller.
 * openCamera creates that controller on a new background thread, and opens the camera at once or
 * when the surface becomes available. setPreviewSize fixes the aspect ratio onMeasure uses, and
 * also sizes the bottom panel, which sets the tap area for focusing. A tap inside that area is
 * kept clear of the edges and sent to the controller as a focus point. setActivity,
 * setPicSaveFile, setFocusImageViewInit and setBottomViewInit need to run before openCamera and
 * setPreviewSize, which read those fields.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.Zenvevia.GodoxPhoto.activitys.MainActivity;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusImageView;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus.FocusManager;

import java.io.File;

/**
 * 用来显示2 相机预览
 *
 */
public class CameraTextureView extends TextureView {
    private Camera2Controller cameraController;
    private CameraBackgroundThread backgroundThread;
    private File picSaveFile;
    /**
     * Holds a CameraCharacteristics LENS_FACING value. switchLens compares against it to skip
     * switching to the lens already in use.
     */
    private int LENS_FACING = CameraCharacteristics.LENS_FACING_BACK;
    private FocusImageView focusImageView;
    private int sizeModle = ExposureConstants.RATIO_4_3;

    private boolean isFocusing = true;
    private Activity activity;
    /**
     * Both stay 0 until setPreviewSize runs, and until then onMeasure keeps the size the parent
     * gives.
     */
    private float PREVIEW_WIDTH = 0;
    private float PREVIEW_HEIGHT = 0;
    /**
     * widths is the measured width and serves as the right edge for tap focusing.
     */
    private int widths,heights;
    private RelativeLayout bottomView;
    /**
     * Installed only when the surface is not ready yet. It opens the camera with the lens and size
     * mode in place at the moment the surface appears.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            cameraController.openCamera(LENS_FACING, sizeModle);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            cameraController.updateTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public CameraTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private int[] getAccurateScreenDpi() {
        int[] wh = new int[2];
        // Reads the activity field, so setActivity must have been called, or this throws.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        wh[0] = dm.widthPixels;
        wh[1] = dm.heightPixels;
        Log.e("CameraTextureView","dm.widthPixels:"+dm.widthPixels+"  dm.heightPixels"+dm.heightPixels);
        return wh;
    }
    private void focusAt(float x, float y) {
        if (focusImageView == null) {
            return;
        }
        // Only taps strictly inside the width and above maxY are used. maxY is 0 until
        // setPreviewSize runs with a bottom view, so until then every tap is ignored.
        if (x > 0 && x < widths && y > 0 && y < maxY) {
            //防止FocusImageView显示不完整
            float halfFocusImgWidth = focusImageView.getWidth() / 2f;
            // The focus frame has no width before its first layout, and the clamping below would
            // mean nothing.
            if (halfFocusImgWidth <= 0) {
                return;
            }
            // Moves the point so the whole frame stays on the preview. With a half-width of 40 and
            // widths of 1080, x=20 becomes 40 and x=1070 becomes 1040. The same half-width is used
            // for y.
            if (x < halfFocusImgWidth) {
                x = halfFocusImgWidth;
            }
            if (y < halfFocusImgWidth) {
                y = halfFocusImgWidth;
            }
            if (x > widths - halfFocusImgWidth) {
                x = widths - halfFocusImgWidth;
            }
            if (y > maxY - halfFocusImgWidth) {
                y = maxY - halfFocusImgWidth;
            }
            //对焦到x,y
            cameraController.focusAt(x, y);
        }
    }

    public void setExposureTime(long time,boolean update){
        if(cameraController != null)
            cameraController.setExposureTime(time,update);
    }
    public void setIso(int iso,boolean update) {
        if(cameraController != null)
            cameraController.setIso(iso,update);
    }

    public void setWhiteBalance(int level,boolean update) {
        if(cameraController != null)
            cameraController.setWhiteBalance(level,update);
    }

    public float getAperture() {
        // Before openCamera the getters return fixed defaults: aperture 1, ISO range 50 to 1800,
        // mode -1, and no picture size.
        return cameraController == null ? 1:cameraController.aperture;
    }

    public int getCameraModle(){
        return cameraController != null ? cameraController.getShootMode():-1;
    }

    public int getLENS_FACING() {
        return LENS_FACING;
    }

    public int getMaxIso() {
        return cameraController == null ? 1800:cameraController.getMaxIso();
    }

    public int getMinIso() {
        return cameraController == null ? 50:cameraController.getMinIso();
    }

    public Size getSavePictureSize() {
        return cameraController != null ? cameraController.getCaptureSize() : null;
    }

    public int getSizeModle() {
        return sizeModle;
    }

    /**
     * 需要在camera open后调用
     * 判断是否支持对焦
     */
    public boolean isFocusSupported() {
        if (cameraController == null) {
            return false;
        }
        if (!cameraController.isReady()) {
            return false;
        }
        return true;
    }

    /**
     * The controller field is not cleared here, so later setters still reach the closed
     * controller.
     */
    public void release() {
        if (focusImageView != null) {
            focusImageView.hide();
        }
        if (cameraController != null) {
            cameraController.closeCamera();
        }
        if (backgroundThread != null) {
            backgroundThread.stop();
        }
    }

    /**
     * 打开相机
     * @param mode 拍摄模式
     * @param size 尺寸模式
     */
    public void openCamera(int mode, int size,FinishCallback callback) {
        this.sizeModle = size;
        // Each call builds a new thread and controller that use the activity, file and focus view
        // set beforehand.
        backgroundThread = new CameraBackgroundThread();
        cameraController = new Camera2Controller(activity,picSaveFile, this, focusImageView, true, backgroundThread, mode);
        cameraController.setFinishCallback(callback);
        if (isAvailable()) {
            cameraController.openCamera(LENS_FACING, sizeModle);
        } else {
            setSurfaceTextureListener(surfaceTextureListener);
        }
        // On a refocus request, the controller refocuses unless touch focus is off or the
        // controller is in MODE_FOCUS.
        FocusManager.getInstance().setListener(new FocusManager.Listener() {
            @Override
            public void onRefocus() {
                if (cameraController == null) {
                    return;
                }
                if (isFocusing) {
                    if (cameraController.getFocusMode() != Camera2Controller.MODE_FOCUS) {
                        cameraController.refocus(false);
                    }
                }
            }
        });
    }


    /**
     * 设置自己的preview size
     * 当你的数据小于TextureView的大小的时候使用这个方法加大到你期望显示出来的大小
     */
    public void setPreviewSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // The preview is scaled to the screen width, so PREVIEW_WIDTH always equals screenWidth.
        // With a 1080 px screen and a 1200×1600 input, PREVIEW_HEIGHT is 1600×1080/1200 = 1440.
        float scale = MainActivity.screenWidth * 1.0f;
        PREVIEW_WIDTH = width * (scale / width);
        PREVIEW_HEIGHT = height * (scale / width);

        int[] wh = getAccurateScreenDpi();
        // The bottom panel fills the height left under the preview, minus 45 dp. It then adds the
        // gap between the real display height and MainActivity.screenHeight. With density 2, a
        // screen height of 2000 and equal heights, this gives 2000 − 1440 − 90 = 470.
        int nowBootHeight = (int) (MainActivity.screenHeight-PREVIEW_HEIGHT-(45*MainActivity.density)) + (wh[1] - MainActivity.screenHeight);
        if(bottomView != null){
            // The tap limit is updated only when a bottom view was given. Otherwise maxY keeps its
            // earlier value.
            maxY = (int) PREVIEW_HEIGHT;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();
            layoutParams.height = nowBootHeight;
            // The panel is kept at least 100 dp tall, and maxY shrinks by the overlap. With a
            // preview 1800 px tall: 2000 − 1800 − 90 = 110, which is below 200. The panel becomes
            // 200 and maxY becomes 1800 − 90 = 1710, so taps under the panel are ignored.
            if(nowBootHeight < 100*MainActivity.density){
                layoutParams.height = (int) (100*MainActivity.density);
                maxY = (int) (PREVIEW_HEIGHT-(100*MainActivity.density-nowBootHeight));
            }
            bottomView.setLayoutParams(layoutParams);
        }
        // Requests a new measure pass, so onMeasure applies the new aspect ratio.
        requestLayout();
    }
    /**
     * The lowest y, in view pixels, that a tap may have to start focusing.
     */
    private int maxY = 0;
    /**
     * Rebuilds the capture reader for the new size mode and restarts the preview in the given
     * shoot mode. setPSizeModle does the same but keeps the current mode.
     */
    public void setSizeAndMode(int size, int mode){
        this.sizeModle = size;
        if (cameraController != null) {
            cameraController.configureImageReader(sizeModle);
            cameraController.startPreviewSession(mode);
        }
    }
    /**
     * 切换镜头 cameraLens 0:前镜头 1：后镜头
     */
    public void switchLens(int cameraLens, int sizeType,CameraCallback l ) {
        // Asking for the lens already in use does nothing, even if sizeType differs.
        if (cameraLens == LENS_FACING) {
            return;
        }
        this.sizeModle = sizeType;
        this.LENS_FACING = cameraLens;
        if (focusImageView != null) {
            focusImageView.hide();
        }
        if (cameraController != null) {
            cameraController.closeCamera();
            // The callback is attached after the camera closes and before it is reopened.
            cameraController.setListener(l);
        } else {
            // Before openCamera there is nothing to reopen; openCamera opens the lens set here.
            return;
        }

        if (isAvailable()) {
            cameraController.openCamera(LENS_FACING, sizeModle);
        } else {
            setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public void setActivity(Activity act){
        this.activity = act;
    }
    public void setBottomViewInit(RelativeLayout view){
        bottomView = view;
    }
    public void setCameraModle(int CameraModle){
        if (cameraController != null) {
            cameraController.startPreviewSession(CameraModle);
        }
    }

    public void setFlashlight(boolean l){
        if(cameraController != null)
            cameraController.setFlash(l);
    }

    /**
     * 设置对焦图像
     */
    public void setFocusImageViewInit(FocusImageView focusImageView) {
        this.focusImageView = focusImageView;
    }

    public void setIsFocusing(boolean isFocusing) {
        this.isFocusing = isFocusing;
    }

    public void setPSizeModle(int size){
        this.sizeModle = size;
        if (cameraController != null) {
            cameraController.configureImageReader(sizeModle);
            cameraController.startPreviewSession(getCameraModle());
        }
    }

    public void setPicSaveFile(File picSaveFile) {
        this.picSaveFile = picSaveFile;
    }


    /**
     * 拍照
     */
    public void takePicture(CaptureListener l) {
        if (cameraController == null) {
            Log.e("CameraTextureView","Error! camera2Controller == null");
            return;
        }
        // FocusManager is told before the capture request goes to the controller.
        FocusManager.getInstance().prepareCapture();
        cameraController.takePicture(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        //设置预览的宽和高
        if (0 != PREVIEW_WIDTH && 0 != PREVIEW_HEIGHT) {
            widths = width;
            height = (int) (width * PREVIEW_HEIGHT / PREVIEW_WIDTH);
            heights = height;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, even when nothing happens, so touches never reach views below.
        if (focusImageView == null || cameraController == null) {
            return true;
        }
        if (cameraController.getFocusMode() == Camera2Controller.MODE_FOCUS) {
            return true;
        }
        // Only the lift of a finger focuses, so each tap sends one focus request.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isFocusing) {
                return true;
            }
            focusAt(event.getX(), event.getY());
        }
        return true;
    }
}
