/*
 * Runs a dedicated HandlerThread for camera work. The thread starts when the object is built, and
 * getHandler hands its Handler to the camera code. stop ends the thread after its queued work, and
 * getHandler then returns null.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Camera2 处理handler任务的线程
 *
 */
public class CameraBackgroundThread {
    private HandlerThread thread;
    private Handler handler;

    public CameraBackgroundThread() {
        startThread();
    }

    private void startThread() {
        // The guard keeps a second call from starting another thread.
        if (thread == null) {
            thread = new HandlerThread("CameraBackground");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }
    private void stopThread() {
        if (thread != null) {
            // quitSafely lets the messages already due run before the looper ends, and join waits
            // for that to finish.
            thread.quitSafely();

            try {
                thread.join();
                thread = null;
                handler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = null;
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        stopThread();
    }

}
