/*
 * Drives the real CameraActivity under Robolectric, with CameraStandIn recording capture requests
 * and saved stills and FlashStandIn recording what is written to the flash. Each test checks what
 * reaches the preview and burst requests, the settings, Time and Take writes, and the saved files.
 * The screen figures and camera choices are static and outlive each test, so setUp resets them
 * first. open builds the activity, gives the camera view a surface before start and waits for the
 * preview. The click, pick and shoot helpers idle the main looper so that posted work has run
 * before the asserts.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.flash.FlashActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.GattUuids;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.CameraTextureView;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.CameraUtils;
import com.Zenvevia.GodoxPhoto.jaelyncamera2.camera2.ExposureConstants;
import com.Zenvevia.GodoxPhoto.testing.CameraStandIn;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.Zenvevia.GodoxPhoto.views.PhotoViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import app.core.base.image.PhotoFiles;
import app.util.AppUtils;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera session and image reader are shadowed by CameraStandIn, which records each request in
 * repeating, lastRepeating and stills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Reader.class})
public class CameraActivityTest {
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp() {
        // Installed before anything opens a camera, so every lookup and open goes to
        // CameraStandIn.
        CameraStandIn.install();
        shadowOf(Looper.getMainLooper()).idle(); // hands over the Bluetooth service binding
        // The figures MainActivity would set; pixelsPerDesignUnit is forced to 1 instead of 320 /
        // 360, and 80 is 320 / 4.
        MainActivity.screenWidth = 320;
        MainActivity.screenHeight = 470;
        MainActivity.density = 1;
        MainActivity.pixelsPerDesignUnit = 1;
        MainActivity.gridImageSize = 80;
        // Back to the CameraSettings start values, so a test never sees another test's picks.
        CameraSettings.aeProgress = 20;
        CameraSettings.flashIndexBack = CameraSettings.flashIndexFront = -1;
        CameraSettings.isoIndexBack = CameraSettings.isoIndexFront = -1;
        CameraSettings.awbMode = 0;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle so each test ends the activity as Android would
            // before the next one builds its own.
            controller.pause().stop().destroy();
        }
    }

    private void open(String from) {
        // The "activity_name" extra records where the screen was opened from; the flash-title test
        // shows it decides between starting FlashActivity and finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("activity_name", from);
        controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        activity = controller.get();
        // The surface is given after create but before start, so the camera view has one to
        // preview into when resume opens the camera.
        camera().setSurfaceTexture(new SurfaceTexture(0));
        controller.start().postCreate(null).resume().visible();
        // Reported focus support is taken as the sign that the preview is running.
        CameraStandIn.await("the preview", () -> camera().isFocusSupported());
    }

    private CameraTextureView camera() {
        return activity.findViewById(R.id.cameraTextureView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a picker row from the position it shows to the one given. */
    private void pick(int pickerId, int from, int to) {
        // The pickers live in the settings panel, which is opened here if it is hidden.
        if (activity.findViewById(R.id.lr_exposuretime).getVisibility() != View.VISIBLE) {
            click(R.id.iv_setting);
        }
        // 50 ms lets the panel lay out, so the picker width read next is not zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View picker = activity.findViewById(pickerId);
        // Five cells across, matching the picker's default visibleCount.
        float cell = picker.getWidth() / 5f;
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Dragging left by (to - from) cells moves the selection forward. For example, a 320 px
        // picker has 64 px cells, so from 1 to 3 the finger moves -128 px; moveLength passes -32
        // twice and the selection ends at 3.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - (to - from) * cell, y, 0));
        // The move passed the touch slop, so the lift is not read as a tap and the dragged
        // selection stays.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - (to - from) * cell, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File shootWithoutFlash() {
        // The count before the shot lets the wait tell when a new file has appeared.
        int before = PhotoFiles.listSavedPhotos().size();
        click(R.id.iv_takePicture);
        // Waits for both a new file and a clickable shutter button, which together mark the
        // capture as finished.
        CameraStandIn.await("the photo", () -> PhotoFiles.listSavedPhotos().size() > before && activity.findViewById(R.id.iv_takePicture).isClickable());
        // listSavedPhotos sorts newest first, so index 0 is the new shot.
        return PhotoFiles.listSavedPhotos().get(0);
    }

    private static String text(File file) throws Exception {
        // The saved stills hold ASCII text such as "frame 1", which tells which frame of the burst
        // was kept.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    /** The stand-in flash, connected and reporting itself recycled (ready to fire). */
    private FlashStandIn readyFlash() {
        FlashStandIn flash = FlashStandIn.connect();
        flash.notify(GattUuids.CHAR_UUID_FEC8, new byte[]{(byte) 0xf0, (byte) 0xe0, 0, 1, 0, 0});
        // The frames written so far are dropped, so a later writtenFrames holds only what the shot
        // sent.
        flash.writtenFrames();
        flash.clearFrames();
        return flash;
    }

    /** Shoots in a flash mode with the flash connected; returns what was written to it. */
    private List<byte[]> shootWithFlash(FlashStandIn flash) {
        // Shooting is the same click; only the frames written to the connected flash are collected
        // afterwards.
        shootWithoutFlash();
        return flash.writtenFrames();
    }

    /** The 10-byte settings frame (F0 C0 05 ...) among the frames. */
    private static byte[] settingsFrame(List<byte[]> frames) {
        for (byte[] frame : frames) {
            // Matched by its length and the F0 C0 header named in FlashSettingsEncoderTest.
            if (frame.length == 10 && (frame[0] & 0xff) == 0xf0 && (frame[1] & 0xff) == 0xc0) {
                return frame;
            }
        }
        throw new AssertionError("no settings frame");
    }

    private static int resId(View view) {
        // The resource a view's background was made from, used to check which image an indicator
        // shows.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void previewOpensOnTheBackLensWithTheTimingTable() {
        open("flash_activity");
        // Lens 1 is the back lens, as in CameraSettings.
        assertEquals(1, camera().getLENS_FACING());
        CaptureRequest preview = CameraStandIn.lastRepeating();
        // a flash mode previews with manual exposure at 1/30
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(ExposureConstants.SHUTTER_1_30, (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // the first configured flash mode is chosen
        assertEquals(1, CameraSettings.flashIndexBack);
        // ISO index 0 is the lowest entry of the back lens.
        assertEquals(0, CameraSettings.isoIndexBack);
    }

    @Test
    public void noFlashTakesOneFastShot() throws Exception {
        open("flash_activity");
        // Moving from position 1 to 0 chooses No Flash, which also hides the ISO row.
        pick(R.id.sp_exposuretime, 1, 0);
        assertEquals(0, CameraSettings.flashIndexBack);
        assertEquals(View.GONE, activity.findViewById(R.id.lr_iso).getVisibility());
        File photo = shootWithoutFlash();
        // No Flash takes a single still, and the file holds that first frame.
        assertEquals(1, CameraStandIn.stills.size());
        assertEquals("frame 1", text(photo));
    }

    @Test
    public void flashModeChoiceSetsTheShutterOfTheBurstAndTheFrame() {
        FlashStandIn flash = readyFlash();
        open("flash_activity");
        pick(R.id.sp_exposuretime, 1, 3); // No Flash, 1/15, 1/30, 1/60
        assertEquals(3, CameraSettings.flashIndexBack);
        byte[] frame = settingsFrame(shootWithFlash(flash));
        assertEquals(3, CameraStandIn.stills.size()); // the table's burst count for 1/60
        for (CaptureRequest still : CameraStandIn.stills) {
            assertEquals(ExposureConstants.SHUTTER_1_60, (long) still.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        }
        // Byte 4 is the shutter code; FlashSettingsEncoderTest gives 0x68 for 1/60 as well.
        assertEquals(0x68, frame[4] & 0xff);
    }

    @Test
    public void isoChoiceReachesThePreviewTheBurstAndTheFrame() {
        FlashStandIn flash = readyFlash();
        open("flash_activity");
        pick(R.id.sp_iso, 0, 13); // 50 (the lens minimum), 64, 80, ... 640, 800
        assertEquals(800, (int) CameraStandIn.lastRepeating().get(CaptureRequest.SENSOR_SENSITIVITY));
        byte[] frame = settingsFrame(shootWithFlash(flash));
        for (CaptureRequest still : CameraStandIn.stills) {
            assertEquals(800, (int) still.get(CaptureRequest.SENSOR_SENSITIVITY));
        }
        // Byte 3 is the ISO code; FlashSettingsEncoderTest gives 0x60 for ISO 800 as well.
        assertEquals(0x60, frame[3] & 0xff);
    }

    @Test
    public void aeRulerStepsGoInTheSettingsFrame() {
        FlashStandIn flash = readyFlash();
        open("flash_activity");
        // 20 is the ruler's top, so both steps up leave it at 20 and the one step down gives 19.
        click(R.id.iv_add);
        click(R.id.iv_add);
        click(R.id.iv_reduce);
        assertEquals(19, CameraSettings.aeProgress);
        byte[] frame = settingsFrame(shootWithFlash(flash));
        assertEquals(1, frame[7]); // 20 - 19: one step above 0 EV
    }

    @Test
    public void whiteBalancePresetReachesThePreviewAndTheBurst() {
        open("flash_activity");
        // Opens the white balance panel; choosing the cloud preset closes it, stores mode 1 and
        // swaps the button image.
        click(R.id.ib_awb);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lr_awb).getVisibility());
        click(R.id.iv_cloud);
        assertEquals(View.GONE, activity.findViewById(R.id.lr_awb).getVisibility());
        assertEquals(1, CameraSettings.awbMode);
        assertEquals(R.mipmap.camera_cloud_rr, resId(activity.findViewById(R.id.ib_awb)));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) CameraStandIn.lastRepeating().get(CaptureRequest.CONTROL_AWB_MODE));
        shootWithoutFlash(); // no flash connected: the burst goes without a sync
        for (CaptureRequest still : CameraStandIn.stills) {
            assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) still.get(CaptureRequest.CONTROL_AWB_MODE));
        }
    }

    @Test
    public void flashShotSyncsThenSendsSettingsAndTakeAndKeepsTheChosenFrame() throws Exception {
        FlashStandIn flash = readyFlash();
        flash.setTimeReplyOffsets(0, 100_000); // the flash's clock runs 100 s ahead
        open("flash_activity");
        File photo = shootWithoutFlash();
        List<byte[]> frames = flash.writtenFrames();
        List<String> texts = flash.writtenTexts();
        int settings = frames.indexOf(settingsFrame(frames));
        // The six Time writes of the clock sync come before the settings frame, which therefore
        // sits at index 6.
        assertEquals(6, settings);
        for (int i = 0; i < 6; i++) {
            assertTrue(texts.get(i), texts.get(i).endsWith(",Time"));
        }
        // ISO 50, 1/15, F1.8, AE 0 EV, checksum, end
        assertArrayEquals(new byte[]{(byte) 0xf0, (byte) 0xc0, 5, 0x41, 0x58, 0x14, 1, 0, 0x63, (byte) 0xff}, frames.get(settings));
        // Take: a moment on the flash's clock, the table's GDB5 delay for 1/15 (80 ms) after the shutter
        String take = texts.get(settings + 1);
        assertTrue(take, take.endsWith(",Take"));
        // Taking away the flash's 100 s lead and the 80 ms delay gives the fire moment on the
        // phone's clock, which must lie between the last Time write and now.
        long fireAt = Long.parseLong(take.split(",")[0]) - 100_000 - 80;
        assertTrue(take, fireAt >= Long.parseLong(texts.get(5).split(",")[0]) && fireAt <= AppUtils.elapsedSince2017());
        assertEquals(3, CameraStandIn.stills.size());
        assertEquals("frame 2", text(photo)); // the table keeps the 2nd of 3
    }

    @Test
    public void selfTimerCountsDownBeforeTheShot() throws Exception {
        open("flash_activity");
        // One tap on the timer row sets 3 s.
        click(R.id.lr_delayed);
        assertEquals("3s", ((android.widget.TextView) activity.findViewById(R.id.tv_de)).getText().toString());
        click(R.id.iv_takePicture);
        CameraStandIn.await("the countdown", () -> activity.findViewById(R.id.tv_delayed).getVisibility() == View.VISIBLE);
        assertEquals("3", ((android.widget.TextView) activity.findViewById(R.id.tv_delayed)).getText().toString());
        // No still is taken while the count runs; the burst of three follows it.
        assertTrue(CameraStandIn.stills.isEmpty());
        CameraStandIn.await("the photo", () -> PhotoFiles.listSavedPhotos().size() > 0 && activity.findViewById(R.id.iv_takePicture).isClickable());
        assertEquals(3, CameraStandIn.stills.size());
    }

    @Test
    public void torchSwitchesTheFlashlightModeOnAndOff() {
        open("flash_activity");
        // One click turns the torch on and the next turns it off, each through a new preview
        // request.
        click(R.id.iv_flashlight);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) CameraStandIn.lastRepeating().get(CaptureRequest.FLASH_MODE));
        assertEquals(R.mipmap.camera_flashlight_on, resId(activity.findViewById(R.id.iv_flashlight)));
        click(R.id.iv_flashlight);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) CameraStandIn.lastRepeating().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void tapFocusesThereAndAutoRefocusFollows() throws Exception {
        open("flash_activity");
        CameraTextureView view = camera();
        // a tap is dropped while the focus the preview starts runs; that one ends after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The 320x426 view shows the 1440x1080 preview turned 90 degrees, 3.375 preview pixels a
        // view pixel, and the preview fills the 4000x3000 sensor; the region is 10 % of it.
        float[][] taps = {{80, 100}, {240, 300}};
        // Each region is 400 x 300, a tenth of each side of the 4000x3000 sensor.
        Rect[] regions = {new Rect(740, 2100, 1140, 2400), new Rect(2615, 600, 3015, 900)};
        for (int i = 0; i < taps.length; i++) {
            long t = SystemClock.uptimeMillis();
            // Only an up event is sent: the view treats the lift as the tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, taps[i][0], taps[i][1], 0));
            CaptureRequest focus = CameraStandIn.lastRepeating();
            assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
            MeteringRectangle[] af = focus.get(CaptureRequest.CONTROL_AF_REGIONS);
            assertEquals(1, af.length);
            assertEquals(regions[i], af[0].getRect());
            // The focus indicator shows while the tap focus runs; the 2.1 s wait lets it end
            // before the next tap.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.focusImageView).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        }
        // refocus is held to one in 2 s (real time) after the one the preview made
        Thread.sleep(2100);
        // Only requests made after this count are searched for a refocus.
        int requests = CameraStandIn.repeating.size();
        // Three seconds of looper time is FocusManager's refocus interval, so its task runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        boolean refocused = false;
        for (CaptureRequest request : CameraStandIn.repeating.subList(requests, CameraStandIn.repeating.size())) {
            refocused |= request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START;
        }
        assertTrue(refocused);
    }

    @Test
    public void tapOnAZoomedPreviewFocusesInsideTheCrop() throws Exception {
        // Only create is needed, because the test calls the focus calculation directly and opens
        // no preview.
        activity = Robolectric.buildActivity(CameraActivity.class).create().get();
        CameraCharacteristics lens = ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        CaptureRequest.Builder request = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", null);
        Rect crop = CameraUtils.getZoomCropRegion(lens, 100); // 4x: the middle 1000x800 of the sensor
        request.set(CaptureRequest.SCALER_CROP_REGION, crop);
        // the centre of the 320x426 view is the centre of the crop, the region 10 % of the crop
        Rect area = CameraUtils.calculateFocusArea(activity, 160, 213, 320, 426, new Size(1440, 1080), lens, new Rect(0, 0, 4000, 3000), request);
        assertEquals(new Rect(1500, 1100, 2500, 1900), crop);
        // Worked numbers: a tenth of the 1000x800 crop is 100x80, centred at the crop's centre
        // (2000, 1500), giving 1950..2050 by 1460..1540.
        assertEquals(new Rect(1950, 1460, 2050, 1540), area);
    }

    // The timeout bounds the waits in case the camera never opens.
    @Test(timeout = 60_000)
    public void touchLensSwitchAndRefusedPermissionBeforeTheCameraOpensWaitForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(CameraActivity.class).create();
        activity = controller.get();
        camera().setSurfaceTexture(new SurfaceTexture(0));
        controller.start().postCreate(null);
        // no camera before the first resume: a tap and a lens switch wait for it
        long t = SystemClock.uptimeMillis();
        camera().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 200, 0));
        camera().switchLens(0, ExposureConstants.RATIO_4_3, null);
        // the camera is refused on the first resume, allowed on the next
        controller.resume().visible().pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.resume();
        CameraStandIn.await("the preview", () -> camera().isFocusSupported());
        // The front lens (0) opens, even though the switch was asked for before any camera
        // existed.
        assertEquals(0, camera().getLENS_FACING());
    }

    @Test
    public void lensSwitchOpensTheFrontCameraWithItsOwnModes() {
        open("flash_activity");
        click(R.id.iv_switch_camera);
        // The switch button stays unclickable until the front preview runs.
        assertFalse(activity.findViewById(R.id.iv_switch_camera).isClickable());
        CameraStandIn.await("the front preview", () -> activity.findViewById(R.id.iv_switch_camera).isClickable());
        assertEquals(0, camera().getLENS_FACING());
        // The front lens gets picks of its own, and the back lens keeps its pick.
        assertEquals(1, CameraSettings.flashIndexFront);
        assertEquals(0, CameraSettings.isoIndexFront);
        assertEquals(1, CameraSettings.flashIndexBack);
    }

    @Test
    public void recycleBroadcastSetsTheIndicator() {
        // Connected without readyFlash, so the frames below are what set the indicator.
        FlashStandIn flash = FlashStandIn.connect();
        open("flash_activity");
        View indicator = activity.findViewById(R.id.ib_recovery_electricity);
        // A frame whose fourth byte is 1 turns the indicator on; the same frame with 0 turns it
        // off.
        flash.notify(GattUuids.CHAR_UUID_FEC8, new byte[]{(byte) 0xf0, (byte) 0xe0, 0, 1, 0, 0});
        assertEquals(R.mipmap.camera_recovery_of_electricity_on, resId(indicator));
        flash.notify(GattUuids.CHAR_UUID_FEC8, new byte[]{(byte) 0xf0, (byte) 0xe0, 0, 0, 0, 0});
        assertEquals(R.mipmap.camera_recovery_of_electricity_off, resId(indicator));
    }

    @Test
    public void flashTitleOpensTheFlashScreenOrGoesBackToIt() {
        // Opened from the LED screen, the flash title starts FlashActivity and tells it the camera
        // opened it.
        open("led_activity");
        click(R.id.rl_flash_light);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("camera_activity", next.getStringExtra("activity_name"));
        // Closed so the second case builds a fresh activity.
        controller.pause().stop().destroy();

        open("flash_activity");
        click(R.id.rl_flash_light);
        // Opened from the flash screen, the title finishes the camera and starts nothing.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void albumListsTheShotAndTheViewerOpensIt() {
        open("flash_activity");
        File photo = shootWithoutFlash();
        click(R.id.iv_image);
        Intent grid = shadowOf(activity).getNextStartedActivity();
        // The album is built from the intent the camera started, as Android would build it.
        ImageloaderActivity album = Robolectric.buildActivity(ImageloaderActivity.class, grid).setup().get();
        GridView gridView = album.findViewById(R.id.gridView);
        assertEquals(1, gridView.getAdapter().getCount());
        assertEquals(photo, gridView.getAdapter().getItem(0));
        // Tapping the cell's image starts the viewer at position 0, the newest photo.
        gridView.getAdapter().getView(0, null, gridView).findViewById(R.id.id_item_image).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(0, viewer.getIntExtra("position", -1));
        PicturePreviewAvtivity preview = Robolectric.buildActivity(PicturePreviewAvtivity.class, viewer).setup().get();
        PhotoViewPager pager = preview.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void lensSwitchFromNoFlashOpensTheOtherLensInItsFlashMode() {
        open("flash_activity");
        pick(R.id.sp_exposuretime, 1, 0); // No Flash on the back lens; the panel stays open
        CameraStandIn.await("the fast preview", () -> camera().isFocusSupported());
        click(R.id.iv_switch_camera);
        CameraStandIn.await("the front preview", () -> activity.findViewById(R.id.iv_switch_camera).isClickable() && camera().isFocusSupported());
        // The front lens is still in a flash mode, so the ISO row shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lr_iso).getVisibility());
        shootWithoutFlash();
        assertEquals(3, CameraStandIn.stills.size()); // the front table's burst for 1/30, not one fast shot
    }

    @Test
    public void albumPagesTurnWithTheScreenAndEachZoomLoadsItsWholePhoto() throws Exception {
        for (int i = 1; i <= 2; i++) { // two 16:9 photos
            // Written straight into the save folder; newPicSaveFile makes the folder if needed.
            ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", new File(PhotoFiles.newPicSaveFile(), i + ".png"));
        }
        // The display is turned before the viewer is built, so the pages are made for that
        // rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        PhotoViewPager pager = Robolectric.buildActivity(PicturePreviewAvtivity.class).setup().get().findViewById(R.id.viewPager);
        // with the screen turned a quarter, each page is made turned 90 degrees
        for (int page = 0; page < 2; page++) {
            PhotoView photo = (PhotoView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
            float[] m = new float[9];
            photo.getDisplayMatrix().getValues(m);
            // atan2 of skew Y over scale X is the matrix's rotation angle; 90 means a quarter
            // turn.
            assertEquals(90, Math.round(Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]))));
        }
        // a pinch on one page, then on the next: each loads its photo in full, uncropped
        for (int page = 0; page < 2; page++) {
            pager.setCurrentItem(page);
            PhotoView photo = (PhotoView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
            // Each page loads its picture asynchronously, so the test waits for a drawable first.
            CameraStandIn.await("the photo", () -> photo.getDrawable() != null);
            ((PhotoViewAttacher) photo.getIPhotoViewImplementation()).onScale(2f, 50, 50);
            CameraStandIn.await("the full photo", () -> photo.getDrawable().getIntrinsicWidth() == 3000);
            // 3000 x 1688 keeps the 16:9 shape: 3000 x 90 / 160 = 1687.5, rounded up.
            assertEquals(1688, photo.getDrawable().getIntrinsicHeight());
        }
    }
}
