/*
 * Blends two ARGB colours channel by channel at a fraction between them, with the fraction clamped
 * to the range 0 to 1.
 */
package com.Zenvevia.GodoxPhoto.views.selectedviews;

import android.graphics.Color;

public class ColorUtil {
    
    public static int computeGradientColor(int fromColor, int toColor, float percent) {
        // 如果大于1
        if (percent > 1) {
            percent = 1;
        } else if (percent < 0) {
            percent = 0.0f;
        }
        int alphaDelta = Color.alpha(toColor) - Color.alpha(fromColor);
        int redDelta = Color.red(toColor) - Color.red(fromColor);
        int blueDelta = Color.blue(toColor) - Color.blue(fromColor);
        int greenDelta = Color.green(toColor) - Color.green(fromColor);
        
        // Each channel is interpolated linearly and rounded; for example, red from 0 to 255 at 0.5
        // gives round(127.5) = 128. Alpha is blended the same way.
        return Color.argb(Math.round(Color.alpha(fromColor) + alphaDelta * percent),
                Math.round(Color.red(fromColor) + redDelta * percent),
                Math.round(Color.green(fromColor) + greenDelta * percent),
                Math.round(Color.blue(fromColor) + blueDelta * percent));
    }
    
}
