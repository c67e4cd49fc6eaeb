/*
 * Declares one callback, onReady, with no arguments and no result.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

public interface CameraCallback {
    void onReady();
}
