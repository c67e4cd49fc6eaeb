package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.bluetooth.GattUuids;
import com.Zenvevia.GodoxPhoto.bluetooth.firmware.FirmwareUpdater;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.Zenvevia.GodoxPhoto.views.RoundProgressBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware screen against the stand-in firmware server (stubs/FirmwareServer.java), which the
 * tests start on a loopback port and point the app at with firmware.versionUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareOadActivityTest {
    /**
     * Shared by the whole class: the served folder, the server process and the 1100-byte image the
     * server offers as flash.bin.
     */
    static File folder;
    static Process server;
    static final byte[] FIRMWARE = new byte[1100];

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("firmware").toFile();
        // A fixed seed makes the image the same on every run, so the byte-for-byte checks stay
        // stable.
        new Random(7).nextBytes(FIRMWARE);
        Files.write(new File(folder, "flash.bin").toPath(), FIRMWARE);
        // Runs the stub from its source with the JVM running the tests; port 0 lets the system
        // pick a free port. Merging stderr into stdout lets the first line be read from one
        // stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FirmwareServer.java",
                folder.getPath(), "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, of the form "serving <base URL>";
        // dropping the prefix and appending the file name gives the version URL.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("firmware.versionUrl", line.replace("serving ", "") + "ver_info.json");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        // Files are deleted first, because File.delete() removes a folder only when it is empty.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
    }

    @Before
    public void publishVersion() throws Exception {
        versionFile("1.2", "flash.bin");
    }

    static void versionFile(String version, String appurl) throws Exception {
        // The name, IC, date and features here are what the log and OAD tests read back from the
        // screens.
        String json = "{\"name\":\"Flash A\",\"version\":\"" + version + "\",\"IC\":\"cc2640\",\"mode\":\"oad\","
                + "\"update_time\":\"2024-05-01\",\"appurl\":\"" + appurl + "\","
                + "\"new_features\":[{\"feature\":\"Faster sync\"},{\"feature\":\"New channels\"}]}";
        Files.write(new File(folder, "ver_info.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for at most 10 s of real time. It idles the main looper each round so
        // that callbacks posted from network threads run, and it fails the test if the condition
        // stays false.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the firmware screen and waits until it has the server's answer. */
    static FirmwareOadActivity fetch() throws Exception {
        final FirmwareOadActivity screen = Robolectric.buildActivity(FirmwareOadActivity.class).setup().get();
        // The spinner going away marks the end of a fetch, whether it succeeded or failed.
        waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return screen;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void fetchesTheVersionAndDownloadsTheFirmware() throws Exception {
        FirmwareOadActivity screen = fetch();
        assertEquals("v1.2", ((TextView) screen.findViewById(R.id.tv_fuqi_version)).getText().toString());
        assertTrue(screen.findViewById(R.id.btt_start_update).isClickable());
        // The downloaded image is stored under filesDir/firmwareFolder, byte for byte.
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(screen.getFilesDir(), FirmwareUpdater.firmwareFolder).toPath()));

        // A new version keeps the old firmware beside it.
        versionFile("1.3", "flash.bin");
        screen = fetch();
        assertEquals("v1.3", ((TextView) screen.findViewById(R.id.tv_fuqi_version)).getText().toString());
        // The earlier download is moved to the same name with "old" in front, so both copies
        // exist.
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(screen.getFilesDir(), "old" + FirmwareUpdater.firmwareFolder).toPath()));
    }

    @Test
    public void updateLogShowsWhatWasFetched() throws Exception {
        FirmwareOadActivity screen = fetch();
        screen.findViewById(R.id.iv_log).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class, intent).setup().get();
        assertEquals("Flash A", ((TextView) log.findViewById(R.id.tv_log_firmware_name)).getText().toString());
        assertEquals("v1.2", ((TextView) log.findViewById(R.id.tv_log_version)).getText().toString());
        assertEquals("2024-05-01", ((TextView) log.findViewById(R.id.tv_log_time)).getText().toString());
        assertEquals("2.0kb", ((TextView) log.findViewById(R.id.tv_log_size)).getText().toString());
        LinearLayout features = log.findViewById(R.id.lr_update_log);
        assertEquals(2, features.getChildCount());
        assertEquals("New channels", ((TextView) features.getChildAt(1)).getText().toString());
    }

    @Test
    public void offlineOnlyAnEarlierDownloadCounts() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // With no active network, the screen shows its refresh view and a no_network toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        FirmwareOadActivity screen = fetch();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_fuqi_shuaxin).getVisibility());
        assertEquals(app.getString(R.string.no_network), toast());

        // A version saved in the setData prefs and an image already in the files folder are enough
        // offline: the screen shows v1.1 and allows the update.
        app.getSharedPreferences("setData", Context.MODE_PRIVATE).edit().putString("version", "1.1").commit();
        Files.write(new File(app.getFilesDir(), FirmwareUpdater.firmwareFolder).toPath(), FIRMWARE);
        screen = fetch();
        assertEquals("v1.1", ((TextView) screen.findViewById(R.id.tv_fuqi_version)).getText().toString());
        assertTrue(screen.findViewById(R.id.btt_start_update).isClickable());
    }

    @Test
    public void serverFaultsAreReported() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Without a version file, the request itself fails.
        new File(folder, "ver_info.json").delete();
        fetch();
        assertEquals(app.getString(R.string.connection_server_error), toast());

        // An empty version string is reported as a bad JSON file.
        versionFile("", "flash.bin");
        fetch();
        assertEquals(app.getString(R.string.josn_file_error), toast());

        // A version file that names an image the server lacks fails at the download step and
        // brings back the refresh view.
        versionFile("1.2", "missing.bin");
        FirmwareOadActivity screen = fetch();
        assertEquals(app.getString(R.string.network_request_error), toast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_fuqi_shuaxin).getVisibility());

        // Each fault is reported at once, before the screen's own 6-second timeout.
        versionFile("1.2.1", "flash.bin");
        // A three-part version such as 1.2.1 is reported as a bad JSON file.
        fetch();
        assertEquals(app.getString(R.string.josn_file_error), toast());

        // A file with a name but no version is reported as a bad JSON file.
        Files.write(new File(folder, "ver_info.json").toPath(), "{\"name\":\"Flash A\"}".getBytes(StandardCharsets.UTF_8));
        fetch();
        assertEquals(app.getString(R.string.josn_file_error), toast());

        String url = System.getProperty("firmware.versionUrl");
        // Port 1 on loopback has no server, so the connection fails.
        System.setProperty("firmware.versionUrl", "http://127.0.0.1:1/ver_info.json");
        fetch();
        // Restored before the assertion, so a failed check cannot leave later fetches pointed at
        // the dead port.
        System.setProperty("firmware.versionUrl", url);
        assertEquals(app.getString(R.string.connection_server_error), toast());
    }

    @Test
    public void oadSendsHeaderAndBlocksToTheFlashWithProgressToTheEnd() throws Exception {
        final FlashStandIn flash = FlashStandIn.connect("GDBA-FLASH");
        SettingActivity menu = Robolectric.buildActivity(SettingActivity.class).setup().get();
        FlashSettingActivityTest.click(menu, R.id.rl_bps_firmware_upgrade);
        final FirmwareOadActivity screen = Robolectric.buildActivity(FirmwareOadActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // The start button becomes clickable once the version and the image are in.
        waitFor(() -> screen.findViewById(R.id.btt_start_update).isClickable());

        // The flash's side of the block-by-block OAD: firmware info on FFC1, then it asks for
        // each block on FFC2 and ends with FFFF.
        final int blocks = (FIRMWARE.length + 15) / 16;
        // The image takes (1100 + 15) / 16 = 69 blocks. Replies are queued rather than sent from
        // the listener, so the loop below delivers them one at a time and reads the progress after
        // each.
        final Queue<Map.Entry<String, byte[]>> replies = new ConcurrentLinkedQueue<>();
        final List<byte[]> headers = new ArrayList<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        flash.setWriteListener((uuid, bytes) -> {
            if (uuid.equals(GattUuids.CHAR_UUID_FFC1) && bytes.length == 12) {
                // Reply to the 12-byte info write. Byte 4 becomes the XOR of bytes 0 to 3 and 5 to
                // 8; neither itself nor byte 9 is included.
                byte[] info = {0x01, 0x05, 0, 0, 0, 0, 0x0A, 0x50, 0, 0};
                for (int i = 0; i < info.length; i++) if (i != 4 && i != 9) info[4] ^= info[i];
                replies.add(new AbstractMap.SimpleEntry<>(uuid, info));
            } else if (uuid.equals(GattUuids.CHAR_UUID_FFC1)) {
                // Any other FFC1 write is taken as the header, and the reply asks for block 0 on
                // FFC2.
                headers.add(bytes);
                replies.add(new AbstractMap.SimpleEntry<>(GattUuids.CHAR_UUID_FFC2, new byte[]{0, 0}));
            } else if (uuid.equals(GattUuids.CHAR_UUID_FFC2) && (bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8) < blocks) {
                // A block request starts with its index as two little-endian bytes, followed by 16
                // image bytes. The reply names the next block, or FFFF after block 68.
                int next = (bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8) + 1;
                received.write(bytes, 2, 16);
                replies.add(new AbstractMap.SimpleEntry<>(uuid, next < blocks
                        ? new byte[]{(byte) next, (byte) (next >> 8)} : new byte[]{(byte) 0xFF, (byte) 0xFF}));
            }
        });
        RoundProgressBar ring = screen.findViewById(R.id.roundProgressBar);
        List<Integer> progress = new ArrayList<>();
        screen.findViewById(R.id.radioButton1).performClick();
        screen.findViewById(R.id.btt_start_update).performClick();
        // Delivering a reply can trigger the next write, which queues the next reply; the loop
        // ends when a write gets no reply.
        for (Map.Entry<String, byte[]> reply; (reply = replies.poll()) != null; ) {
            flash.notify(reply.getKey(), reply.getValue());
            progress.add(ring.getProgress());
        }

        assertEquals("cc2640", ((TextView) screen.findViewById(R.id.tv_firmware_ic)).getText().toString());
        // The version shown here is not the server's 1.2, so it comes from the flash's side rather
        // than the version file.
        assertEquals("v1.05", ((TextView) screen.findViewById(R.id.tv_firmware_version)).getText().toString());
        assertEquals(1, headers.size());
        assertEquals(17, headers.get(0).length);
        // Header bytes 6 and 7, read little-endian, must hold 69 * 4 = 276.
        assertEquals(blocks * 4, headers.get(0)[6] & 0xFF | (headers.get(0)[7] & 0xFF) << 8);
        assertArrayEquals(FIRMWARE, Arrays.copyOf(received.toByteArray(), FIRMWARE.length));
        // 69 blocks carry 1104 bytes, 4 past the image's end, which is why only the first 1100 are
        // compared against the image.
        assertEquals(blocks * 16, received.size());
        List<Integer> rising = new ArrayList<>(progress);
        Collections.sort(rising);
        // The list equals its sorted copy, so the ring's progress never went down.
        assertEquals(rising, progress);
        // At least one reading lies strictly between 0 and 1000, so progress was shown partway
        // through and not only at the end.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1000));
        assertEquals(1000, ring.getProgress());
        assertEquals(screen.getString(R.string.upgrade_success), toast());
    }
}
