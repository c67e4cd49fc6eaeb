/*
 * Static helpers for a Camera2 pipeline: choosing preview and picture sizes, mapping a touch on
 * the view to a sensor metering rectangle, computing zoom crop regions, reading ISO, aperture and
 * AF limits, and writing white balance into a request. calculateFocusArea passes a point through
 * view, preview and crop-region coordinates, using getDisplayOrientation for rotation and clamp at
 * the edges. The size pickers rank candidates by area with SizeComparator. No method keeps state
 * between calls.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import app.flash.config.FlashConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
    /**
     * Preview caps: width at most 1080 and height at most 1920, swapped when swappedDimensions is
     * true.
     */
    private static int MAX_PREVIEW_SHORT_SIDE = 1080;
    private static int MAX_PREVIEW_LONG_SIDE = 1920;

    // 查找合适的预览尺寸
    public static Size findPreviewSize(Size[] choices, boolean swappedDimensions, Size origSize) {
        // Keeps sizes within the caps whose width/height ratio is within 0.2 of origSize's and
        // returns the largest by area, else the largest choice overall. Example: origSize
        // 4000x3000 (1.333) with swapping drops 1920x1080 (1.778) and keeps 1440x1080. An empty
        // choices array makes Collections.max throw NoSuchElementException.
        int desiredShortSide = MAX_PREVIEW_SHORT_SIDE;
        int desiredLongSide = MAX_PREVIEW_LONG_SIDE;
        float maxShortSide = desiredShortSide;
        float maxLongSide = desiredLongSide;
        if (swappedDimensions) {
            maxShortSide = desiredLongSide;
            maxLongSide = desiredShortSide;
        }
        List<Size> sizes = new ArrayList<>();
        float origRatio = origSize.getWidth() * 1.0f / origSize.getHeight();
        for (Size s : choices) {
            if (s.getWidth() > maxShortSide || s.getHeight() > maxLongSide) {
                continue;
            }
            float ratio = s.getWidth() * 1.0f / s.getHeight();
            if (Math.abs(origRatio - ratio) < 0.2) {
                sizes.add(s);
            }
        }
        return sizes.isEmpty() ? Collections.max(Arrays.asList(choices), new SizeComparator()) : Collections.max(sizes, new SizeComparator());
    }

    // 查找合适的拍照图片尺寸（保持宽高比）
    public static Size findPictureSize(Size[] choices, int ratio) {
        // Buckets each size as 4:3 or 16:9 by comparing width and height per ratio unit within 10
        // pixels, units swapped for portrait sizes. Example: 4000x3000 gives 1000 and 1000, so
        // 4:3; 1920x1080 fails 4:3 (480 vs 360) but gives 120 and 120 for 16:9. The largest in the
        // requested bucket wins, else the largest overall.
        List<Size> res43 = new ArrayList<>();
        List<Size> res169 = new ArrayList<>();
        for (Size size : choices) {
            float s43 = size.getWidth() / 4.0f;
            float e43 = size.getHeight() / 3.0f;
            float s169 = size.getWidth() / 16.0f;
            float e169 = size.getHeight() / 9.0f;
            if (size.getWidth() < size.getHeight()) {
                s43 = size.getWidth() / 3.0f;
                e43 = size.getHeight() / 4.0f;
                s169 = size.getWidth() / 9.0f;
                e169 = size.getHeight() / 16.0f;
            }
            if (Math.abs(s43 - e43) < 10) {
                res43.add(size);
            } else if (Math.abs(s169 - e169) < 10) {
                res169.add(size);
            }
        }
        if (ratio == ExposureConstants.RATIO_4_3 && !res43.isEmpty()) {
            return Collections.max(res43, new SizeComparator());
        } else if (ratio == ExposureConstants.RATIO_16_9 && !res169.isEmpty()) {
            return Collections.max(res169, new SizeComparator());
        } else {
            return Collections.max(Arrays.asList(choices), new SizeComparator());
        }
    }

    /**
     * Here it keeps the focus rectangle inside the crop region.
     */
    private static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        } else {
            return value;
        }
    }

    /**
     * Integer division gives hundreds of kelvin, so 5550 and 5500 both give 55. Channels are
     * computed on a 0 to 255 scale and clamped, then red and blue are scaled to 0..2 and greens to
     * 0..1. For 5500: red 255, green about 237.5, blue about 222.2, giving gains near 2.0, 0.931,
     * 0.931 and 1.743.
     */
    public static RggbChannelVector colorTempToGains(int temp) {
        int kelvin = temp / 100;
        float red, green, blue;

        if (kelvin <= 66) {
            red = 255;
        } else {
            red = (float) (329.698727446 * Math.pow(kelvin - 60, -0.1332047592));
            if (red < 0) red = 0;
            if (red > 255) red = 255;
        }

        if (kelvin <= 66) {
            green = (float) (99.4708025861 * Math.log(kelvin) - 161.1195681661);
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        } else {
            green = (float) (288.1221695283 * Math.pow(kelvin - 60, -0.0755148492));
            if (green < 0) green = 0;
            if (green > 255) green = 255;
        }

        if (kelvin >= 66) {
            blue = 255;
        } else if (kelvin <= 19) {
            blue = 0;
        } else {
            blue = (float) (138.5177312231 * Math.log(kelvin - 10) - 305.0447927307);
            if (blue < 0) blue = 0;
            if (blue > 255) blue = 255;
        }

        return new RggbChannelVector(
                red / 255 * 2.0f,
                green / 255,
                green / 255,
                blue / 255 * 2.0f
        );
    }

    public static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            // Areas are compared as long so large products cannot overflow int; equal areas
            // compare equal.
            return Long.signum((long) o1.getWidth() * o1.getHeight() - (long) o2.getWidth() * o2.getHeight());
        }
    }

    /**
     * 获取最大光圈值
     */
    public static float getMaxAperture(CameraCharacteristics characteristics) {
        // Returns the largest listed value, starting from 1, so values below 1 are ignored and 1
        // is returned when the data is missing or empty; {1.8, 2.4} gives 2.4.
        if (characteristics == null) {
            return 1;
        }
        float[] value = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        if (value == null) {
            return 1;
        }
        if (value.length <= 0) {
            return 1;
        }
        float aperture = 1;
        for (int i = 0; i < value.length; i++) {
            if (aperture < value[i]) {
                aperture = value[i];
            }
        }
        return aperture;
    }

    /**
     * (sensor orientation minus display rotation + 360) mod 360: a sensor at 90 gives 90 at
     * ROTATION_0 and 0 at ROTATION_90; a sensor at 270 gives 180 at ROTATION_90.
     */
    public static int getDisplayOrientation(Activity activity, CameraCharacteristics characteristics) {
        WindowManager wm = activity.getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch(rotation){
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Undoes the centre-crop fit of the preview in the view, rotates into preview coordinates,
     * then scales into the crop region. Example: preview 1920x1080, orientation 90, view 1080x2160
     * gives viewScale 1.125 and left 60; a tap at (540, 1080) becomes (540, 960), then (960, 540)
     * after rotation.
     */
    public static Rect calculateFocusArea(Activity activity, double x, double y, int viewWidth, int viewHeight, Size previewSize, CameraCharacteristics characteristics, Rect activeArray, CaptureRequest.Builder requestBuilder) {
        int cameraWidth = previewSize.getWidth();
        int cameraHeight = previewSize.getHeight();
        double left, top, viewScale;

        int displayRotation = getDisplayOrientation(activity, characteristics);
        if (90 == displayRotation || 270 == displayRotation) {
            cameraWidth = previewSize.getHeight();
            cameraHeight = previewSize.getWidth();
        }
        if (cameraHeight * viewWidth > cameraWidth * viewHeight) {
            viewScale = viewWidth * 1.0 / cameraWidth;
            left = 0;
            top = (cameraHeight - viewHeight / viewScale) / 2f;
        } else {
            viewScale = viewHeight * 1.0 / cameraHeight;
            left = (cameraWidth - viewWidth / viewScale) / 2f;
            top = 0;
        }
        double focusAreaX = x / viewScale + left;
        double focusAreaY = y / viewScale + top;

        if (90 == displayRotation) {
            double tempX = focusAreaX;
            focusAreaX = focusAreaY;
            focusAreaY = previewSize.getHeight() - tempX;
        } else if (270 == displayRotation) {
            double tempX = focusAreaX;
            focusAreaX = previewSize.getWidth() - focusAreaY;
            focusAreaY = tempX;
        }

        // Reads the crop region from a built copy of the request, falling back to the whole active
        // array.
        Rect cropRegion = requestBuilder.build().get(CaptureRequest.SCALER_CROP_REGION);
        if (null == cropRegion) {
            Log.e("CameraTextureView", "can't get crop region");
            cropRegion = activeArray;
        }
        int cropWidth = cropRegion.width();
        int cropHeight = cropRegion.height();

        double cropScale, sensorFocusAreaX, sensorFocusAreaY;
        // Continuing the example with a 4000x3000 crop at the origin: cropScale 2.083 and top 375,
        // so (960, 540) lands at (2000, 1500).
        if (previewSize.getHeight() * cropWidth > previewSize.getWidth() * cropHeight) {
            cropScale = cropHeight * 1.0 / previewSize.getHeight();
            left = (cropWidth - previewSize.getWidth() * cropScale) / 2f;
            top = 0;
        } else {
            cropScale = cropWidth * 1.0 / previewSize.getWidth();
            left = 0;
            top = (cropHeight - previewSize.getHeight() * cropScale) / 2f;
        }

        sensorFocusAreaX = focusAreaX * cropScale + left + cropRegion.left;
        sensorFocusAreaY = focusAreaY * cropScale + top + cropRegion.top;

        Rect sensorFocusArea = new Rect();
        // Spans 10% of the crop width and height around the point, 1800..2200 by 1350..1650 above;
        // near an edge clamping shrinks it instead of letting it leave the crop region.
        sensorFocusArea.left = clamp((int) (sensorFocusAreaX - cropRegion.width() * 0.05), cropRegion.left, cropRegion.right);
        sensorFocusArea.right = clamp((int) (sensorFocusAreaX + cropRegion.width() * 0.05), cropRegion.left, cropRegion.right);
        sensorFocusArea.top = clamp((int) (sensorFocusAreaY - cropRegion.height() * 0.05), cropRegion.top, cropRegion.bottom);
        sensorFocusArea.bottom = clamp((int) (sensorFocusAreaY + cropRegion.height() * 0.05), cropRegion.top, cropRegion.bottom);
        return sensorFocusArea;
    }

    /**
     * 获取最大iso
     */
    public static int getMaxSensitivity(CameraCharacteristics characteristics) {
        // Falls back to 1800 when the sensitivity range is unavailable, while getMinSensitivity
        // falls back to 0.
        if (characteristics == null) {
            return 1800;
        }
        Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (range == null) {
            return 1800;
        }
        return range.getUpper();
    }

    /**
     * 获取最小iso
     */
    public static int getMinSensitivity(CameraCharacteristics characteristics) {
        if (characteristics == null) {
            return 0;
        }
        Range<Integer> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (range == null) {
            return 0;
        }
        return range.getLower();
    }

    /**
     * Each side gives up progress/200 of the gap between the full array and the array at maximum
     * zoom, dividing before multiplying. With 4000x3000 and max zoom 4, progress 50 gives 750 and
     * 550, rounded down to multiples of 4 as 748 and 548, so the region is (748, 548, 3252, 2452),
     * relative to the array's own origin.
     */
    public static  Rect getZoomCropRegion(CameraCharacteristics characteristics,int progress) {
        int currentZoomProgress = progress;
        if(currentZoomProgress < 0){
            currentZoomProgress = 0;
        }
        if(currentZoomProgress > 100){
            currentZoomProgress = 100;
        }
        float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int minW = (int) (activeArray.width() / maxZoom);
        int minH = (int) (activeArray.height() / maxZoom);
        int difW = activeArray.width() - minW;
        int difH = activeArray.height() - minH;
        int cropW = difW / 200 * currentZoomProgress;
        int cropH = difH / 200 * currentZoomProgress;
        cropW = cropW - (cropW & 3);
        cropH = cropH - (cropH & 3);
        return new Rect(cropW, cropH, activeArray.width() - cropW, activeArray.height() - cropH);
    }

    /**
     * 是否支持自动对焦
     */
    public static boolean isAfSupported(CameraCharacteristics characteristics,int facing) {
        // True only when a minimum focus distance is reported and above 0; fixed-focus lenses
        // report 0.
        if (characteristics == null) {
            Log.e("CameraTextureView", "Error! getAFmodlesOFF()  characteristics==null");
            return false;
        }
        if (characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) == null) {
            return false;
        }
        float minFocusDis = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return  !(minFocusDis <= 0);
    }

    public static boolean isSwappedDimensions(Activity activity, CameraCharacteristics characteristics) {
        // True when display rotation and sensor orientation are a quarter turn apart, e.g.
        // ROTATION_0 with a sensor at 90.
        WindowManager wm = activity.getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        // Sensor 方向
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean swappedDimensions = false;
        switch(rotation){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                // Sensor 方向 90 或 270
                // 需要交换宽高
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // Sensor 方向 0 或 180
                // 需要交换宽高
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true;
                }
                break;
        }
        return swappedDimensions;
    }

    /**
     * level must index COLOR_TEMPERATURES when custom AWB is on, or AWB_MODES otherwise. An entry
     * equal to ExposureConstants.shootMode is written as the AWB mode with no gains; other entries
     * are treated as kelvin, with AWB off and colorTempToGains applied through transform-matrix
     * correction.
     */
    public static void applyWhiteBalance(CaptureRequest.Builder requestBuilder, int level) {
        CaptureRequest.Key<?> key;
        Object value;

        if (FlashConfigManager.getInstance().isCustomAwb()) {
            int colorTemp = ExposureConstants.COLOR_TEMPERATURES[level];
            if (colorTemp == ExposureConstants.shootMode) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, ExposureConstants.shootMode);
                return;
            }
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            requestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);
            key = CaptureRequest.COLOR_CORRECTION_GAINS;
            value = colorTempToGains(colorTemp);
        } else {
            int mode = ExposureConstants.AWB_MODES[level];
            key = CaptureRequest.CONTROL_AWB_MODE;
            value = mode;
        }
        // The unchecked cast lets one set call serve both the gains key and the AWB mode key.
        requestBuilder.set((CaptureRequest.Key<Object>) key, value);
    }
}
