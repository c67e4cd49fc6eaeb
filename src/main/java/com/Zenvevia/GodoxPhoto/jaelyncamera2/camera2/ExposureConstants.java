/*
 * Shared shooting constants: capture modes, picture ratios, eighteen shutter times in nanoseconds
 * and two index-aligned white balance tables, plus conversion between shutter strings such as
 * "1/60" and those times. parseShutterSpeed and formatShutterSpeed cover the same eighteen speeds,
 * so each listed value survives a round trip; anything else maps to 0 and to an empty string
 * respectively. The fields are static and read directly by Camera2Controller and CameraUtils.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.hardware.camera2.CaptureRequest;

public class ExposureConstants {

    /**
     * Compared with captureMode in Camera2Controller.takePicture: MODE_FAST takes one picture at
     * once, MODE_FOCUSED runs the burst path.
     */
    public static int MODE_FAST = 0;
    public static int MODE_FOCUSED = 1;

    /**
     * Values for the ratio argument of CameraUtils.findPictureSize.
     */
    public static int RATIO_4_3 = 0;
    public static int RATIO_16_9 = 1;


    /**
     * One second divided by the denominator, in nanoseconds: 1/60 s is 16666666 and 1/15 s is
     * 66666667. formatShutterSpeed matches exactly, so a time one nanosecond off finds no string.
     */
    public static long SHUTTER_1_5 = 200000000;
    public static long SHUTTER_1_10 = 100000000;
    public static long SHUTTER_1_15 = 66666667;
    public static long SHUTTER_1_20 = 50000000;
    public static long SHUTTER_1_25 = 40000000;
    public static long SHUTTER_1_30 = 33333334;
    public static long SHUTTER_1_35 = 28571428;
    public static long SHUTTER_1_40 = 25000000;
    public static long SHUTTER_1_45 = 22222222;
    public static long SHUTTER_1_50 = 20000000;
    public static long SHUTTER_1_55 = 18181818;
    public static long SHUTTER_1_60 = 16666666;
    public static long SHUTTER_1_70 = 14285714;
    public static long SHUTTER_1_80 = 12500000;
    public static long SHUTTER_1_90 = 11111111;
    public static long SHUTTER_1_100 = 10000000;
    public static long SHUTTER_1_125 = 8000000;
    public static long SHUTTER_1_160 = 6250000;

    /**
     * Compared with COLOR_TEMPERATURES entries in CameraUtils.applyWhiteBalance; a matching entry
     * is set directly as the AWB mode instead of being read as kelvin.
     */
    public static int shootMode = 1;

    /**
     * Indexed by white balance level when custom AWB is on; entry 0 is an AWB mode constant,
     * entries 1 to 6 are kelvin, e.g. level 3 is 5500.
     */
    public static int[] COLOR_TEMPERATURES = {
            CaptureRequest.CONTROL_AWB_MODE_AUTO,
            3500,
            4000,
            5500,
            6000,
            7000,
            8000
    };

    /**
     * Indexed by the same level when custom AWB is off, so both tables keep seven entries.
     */
    public static int[] AWB_MODES = {
            CaptureRequest.CONTROL_AWB_MODE_AUTO,
            CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
            CaptureRequest.CONTROL_AWB_MODE_SHADE,
            CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT,
            CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT,
            CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT,
            CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
    };

    /**
     * Exact match: "1/125" gives 8000000, "1/128" gives 0. A null string throws
     * NullPointerException in the switch.
     */
    public static long parseShutterSpeed(String speed) {
        long shutterSpeedNs = 0;
        switch (speed) {
            case "1/5":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_5;
                break;
            case "1/10":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_10;
                break;
            case "1/15":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_15;
                break;
            case "1/20":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_20;
                break;
            case "1/25":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_25;
                break;
            case "1/30":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_30;
                break;
            case "1/35":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_35;
                break;
            case "1/40":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_40;
                break;
            case "1/45":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_45;
                break;
            case "1/50":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_50;
                break;
            case "1/55":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_55;
                break;
            case "1/60":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_60;
                break;
            case "1/70":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_70;
                break;
            case "1/80":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_80;
                break;
            case "1/90":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_90;
                break;
            case "1/100":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_100;
                break;
            case "1/125":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_125;
                break;
            case "1/160":
                shutterSpeedNs = ExposureConstants.SHUTTER_1_160;
                break;
        }
        return shutterSpeedNs;
    }

    /**
     * Camera2Controller uses the result as the key for its FlashConfigManager lookups.
     */
    public static String formatShutterSpeed(long value) {
        if (value == ExposureConstants.SHUTTER_1_5) {
            return "1/5";
        } else if (value == ExposureConstants.SHUTTER_1_10) {
            return "1/10";
        } else if (value == ExposureConstants.SHUTTER_1_15) {
            return "1/15";
        } else if (value == ExposureConstants.SHUTTER_1_20) {
            return "1/20";
        } else if (value == ExposureConstants.SHUTTER_1_25) {
            return "1/25";
        } else if (value == ExposureConstants.SHUTTER_1_30) {
            return "1/30";
        } else if (value == ExposureConstants.SHUTTER_1_35) {
            return "1/35";
        } else if (value == ExposureConstants.SHUTTER_1_40) {
            return "1/40";
        } else if (value == ExposureConstants.SHUTTER_1_45) {
            return "1/45";
        } else if (value == ExposureConstants.SHUTTER_1_50) {
            return "1/50";
        } else if (value == ExposureConstants.SHUTTER_1_55) {
            return "1/55";
        } else if (value == ExposureConstants.SHUTTER_1_60) {
            return "1/60";
        } else if (value == ExposureConstants.SHUTTER_1_70) {
            return "1/70";
        } else if (value == ExposureConstants.SHUTTER_1_80) {
            return "1/80";
        } else if (value == ExposureConstants.SHUTTER_1_90) {
            return "1/90";
        } else if (value == ExposureConstants.SHUTTER_1_100) {
            return "1/100";
        } else if (value == ExposureConstants.SHUTTER_1_125) {
            return "1/125";
        } else if (value == ExposureConstants.SHUTTER_1_160) {
            return "1/160";
        }
        return "";
    }
}
