/*
 * Receives capture events: request submitted, first exposure started, image reader finished, and
 * photo file saved.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import java.io.File;

public interface CaptureListener {
    void onBurstPrepared(int delay, long exposureTime);

    void onExposureStarted(int delay, long exposureTime);

    void onImageReaderDone();

    void onPhotoSaved(File file);
}
