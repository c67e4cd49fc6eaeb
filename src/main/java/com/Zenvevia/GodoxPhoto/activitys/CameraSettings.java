package com.Zenvevia.GodoxPhoto.activitys;

/**
 * The camera screen's choices, kept for the whole run: the flash mode and ISO picker positions per
 * lens (back = lens 1, front = the other), the AE ruler position and the white balance preset.
 * A negative index means nothing has been chosen on that lens yet.
 */
public class CameraSettings {
    public static int aeProgress = 20;
    public static int flashIndexBack = -1;
    public static int flashIndexFront = -1;
    public static int isoIndexBack = -1;
    public static int isoIndexFront = -1;
    public static int awbMode = 0;
}
