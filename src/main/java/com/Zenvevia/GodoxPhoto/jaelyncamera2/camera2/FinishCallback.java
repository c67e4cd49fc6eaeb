/*
 * Callback with one no-argument method, stored by Camera2Controller.setFinishCallback.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

public interface FinishCallback {
    void onFinish();
}
