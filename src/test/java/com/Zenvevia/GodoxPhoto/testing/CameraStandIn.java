/*
 * Installs two fake lenses on Robolectric's camera manager and replaces the capture session and
 * the image reader, so camera code can preview and take stills. Session logs repeating requests in
 * repeating and still requests in stills. Each still posts onCaptureStarted on the caller's
 * handler, and deliver queues numbered JPEG bytes and posts the reader's listener once per frame.
 * Reader records the app's reader, listener and handler, and acquireNextImage hands out the oldest
 * queued bytes as a Frame. All state is static and install clears it; await drives the main looper
 * while camera threads work.
 */
package com.Zenvevia.GodoxPhoto.testing;

import android.Manifest;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the phone's camera on Robolectric's camera2 shadows: a back lens "0" and a
 * front lens "1". Robolectric's capture session drops what it gets and has no stopRepeating or
 * captureBurst, so {@link Session} keeps every request and answers each still with one frame
 * ("frame 1", "frame 2", ...) that {@link Reader} hands to the app's image reader, one at a time
 * as a camera delivers them. Test classes name both in @Config(shadows = ...).
 */
public class CameraStandIn {
    /**
     * Every setRepeatingRequest in call order; synchronized because camera code calls from its own
     * threads.
     */
    public static final List<CaptureRequest> repeating = Collections.synchronizedList(new ArrayList<CaptureRequest>());
    public static final List<CaptureRequest> stills = Collections.synchronizedList(new ArrayList<CaptureRequest>());
    /**
     * Bytes not yet acquired. deliver and acquireNextImage lock on this queue, since they can run
     * on different threads.
     */
    private static final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    /**
     * Counts frames since install, so names continue across captures: a 1-shot capture then a
     * 3-shot burst give "frame 1", then "frame 2" to "frame 4".
     */
    private static int framesMade;
    /**
     * Set by the latest setOnImageAvailableListener and read by deliver, so a listener must be
     * registered before any still is captured.
     */
    private static ImageReader reader;
    private static ImageReader.OnImageAvailableListener listener;
    private static Handler readerHandler;

    /** Both lenses, camera permission and mounted storage; the requests and frames start empty. */
    public static void install() {
        repeating.clear();
        stills.clear();
        frames.clear();
        framesMade = 0;
        // Lens "0" faces back and "1" faces front.
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Throws IndexOutOfBoundsException if no repeating request has been made yet.
     */
    public static CaptureRequest lastRepeating() {
        return repeating.get(repeating.size() - 1);
    }

    /**
     * Runs the main looper on in 10 ms steps until the condition holds (the camera works on
     * threads of its own, the Bluetooth sends on delays).
     */
    public static void await(String what, BooleanSupplier condition) {
        // Ten seconds in nanoseconds. The 5 ms real sleep between idles gives the camera threads
        // time to run.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs any tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both lenses get the same values apart from facing: a 4000x3000 active array, orientation 90,
     * sensitivity 50 to 3200, 4x zoom, one aperture of 1.8 and minimum focus distance 10.
     */
    private static CameraCharacteristics lens(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        return c;
    }

    /** JPEG (BLOB) and preview (implementation defined) outputs at 4000x3000, 1440x1080, 1920x1080. */
    private static StreamConfigurationMap streams() {
        // 2 formats times 3 sizes give 6 configurations, each with a minimum frame duration of
        // 33,333,333 ns (about 30 fps).
        int[][] sizes = {{4000, 3000}, {1440, 1080}, {1920, 1080}};
        int[] formats = {0x21, 0x22};
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (int format : formats) {
            for (int[] size : sizes) {
                configs.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L));
            }
        }
        StreamConfiguration[] c = configs.toArray(new StreamConfiguration[0]);
        StreamConfigurationDuration[] d = durations.toArray(new StreamConfigurationDuration[0]);
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        return new StreamConfigurationMap(c, d, none, null, null, null, null, null, null, null, null, null,
                null, null, null, new HighSpeedVideoConfiguration[0], null, false);
    }

    /** Hands the reader the frames of a capture, each after the one before has been dealt with. */
    private static void deliver(int count) {
        // Bytes are queued under the lock before the listener is posted, so each listener call
        // finds its frame waiting.
        synchronized (frames) {
            for (int i = 0; i < count; i++) {
                frames.add(("frame " + (++framesMade)).getBytes(StandardCharsets.US_ASCII));
            }
        }
        // One runnable reposts itself until left reaches 0. For count 3 the listener runs in three
        // separate messages, so the app handles one image before the next is offered.
        readerHandler.post(new Runnable() {
            int left = count;

            @Override
            public void run() {
                listener.onImageAvailable(reader);
                if (--left > 0) {
                    readerHandler.post(this);
                }
            }
        });
    }

    /**
     * Named by class name because the session implementation is not in the public SDK.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Only logs the request; preview produces no frames. The return value 1 stands as the
            // sequence id.
            repeating.add(request);
            return 1;
        }

        /**
         * Does nothing, so requests already in repeating stay there after a stop.
         */
        @Implementation
        protected void stopRepeating() {
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // A single capture is handled as a one-request burst, so it is logged and delivered
            // the same way.
            return captureBurst(Collections.singletonList(request), callback, handler);
        }

        @Implementation
        protected int captureBurst(List<CaptureRequest> requests, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stills.addAll(requests);
            // Each request's index serves as both frame number and timestamp: the third request of
            // a burst gets 2.
            for (int i = 0; i < requests.size(); i++) {
                final CaptureRequest request = requests.get(i);
                final long frame = i;
                handler.post(() -> callback.onCaptureStarted(session, request, frame, frame));
            }
            // One image per request in the burst.
            deliver(requests.size());
            return 1;
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject
        private ImageReader real;

        /**
         * Only records, without calling the shadow's own version. A later call replaces the
         * earlier reader, so only one reader receives frames at a time.
         */
        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler handler) {
            reader = real;
            listener = l;
            readerHandler = handler;
        }

        @Implementation
        protected Image acquireNextImage() {
            // Oldest frame first; poll gives null when the queue is empty.
            synchronized (frames) {
                return new Frame(frames.poll());
            }
        }
    }

    /** One JPEG frame whose single plane holds the bytes given. */
    private static class Frame extends Image {
        /**
         * Every frame reports 4000x3000 JPEG with timestamp 0, whatever size the reader was made
         * with.
         */
        private final byte[] bytes;

        Frame(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return 4000;
        }

        @Override
        public int getHeight() {
            return 3000;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            // One plane with zero strides. Each getBuffer call wraps the bytes afresh at position
            // 0, so the app reads the "frame n" text as its JPEG data.
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public java.nio.ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes);
                }
            }};
        }

        /**
         * Nothing to release: the bytes have already been taken off the queue.
         */
        @Override
        public void close() {
        }
    }
}
