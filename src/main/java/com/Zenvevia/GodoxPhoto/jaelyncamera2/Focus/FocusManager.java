package com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus;

import android.os.Handler;
import android.os.Looper;

/**
 * Auto refocus: while started, asks the listener to refocus every few seconds, on the main thread.
 * start restarts the wait, stop ends it, and prepareCapture puts the next refocus a whole wait
 * after the shutter, so none falls into the capture.
 */
public class FocusManager {
    private static final long REFOCUS_INTERVAL = 3000;
    private static FocusManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private final Runnable refocusTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRefocus();
            }
            handler.postDelayed(this, REFOCUS_INTERVAL);
        }
    };

    public static FocusManager getInstance() {
        if (instance == null) {
            instance = new FocusManager();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(refocusTask);
        handler.postDelayed(refocusTask, REFOCUS_INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(refocusTask);
    }

    public void prepareCapture() {
        start();
    }

    public interface Listener {
        void onRefocus();
    }
}
