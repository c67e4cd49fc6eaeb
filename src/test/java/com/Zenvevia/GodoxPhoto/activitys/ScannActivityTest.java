/*
 * Robolectric tests of ScannActivity, with flashes supplied by FlashStandIn on top of the
 * Bluetooth shadows. They cover Bluetooth missing or off, which flashes the scan list shows and in
 * what order, the tap-to-connect flow and its ten-second timeout, dialog replacement, and
 * forgetting or reconnecting saved flashes. Most tests create and advertise devices, open the
 * screen, then advance the main looper with idle or idleFor so posted callbacks and timers run.
 * Saved devices go through DeviceRecordStore, which several tests read back to check what the
 * screen stored.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.setting.PasswordActivity;
import com.Zenvevia.GodoxPhoto.bluetooth.DeviceRecordStore;
import com.Zenvevia.GodoxPhoto.bluetooth.GattUuids;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;
import com.Zenvevia.GodoxPhoto.views.RoundProcessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.model.ShootParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen with the flash stood in by the BLE shadows. */
@RunWith(RobolectricTestRunner.class)
public class ScannActivityTest {

    /**
     * Drains tasks already queued on the main looper before the activity is built, so leftovers do
     * not run during its startup.
     */
    private static ScannActivity open() {
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ScannActivity.class).setup().get();
    }

    /** The text of the last toast (the app's toasts are custom views). */
    private static String toast() {
        // Reads textView1 inside the custom toast view; if no toast was shown, getLatestToast
        // returns null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    private static String deviceLabel(Activity scan) {
        return ((TextView) scan.findViewById(R.id.tv_device1)).getText().toString();
    }

    @Test
    public void withoutBluetoothTheScreenCloses() {
        // Queued work is flushed before noBluetooth takes effect; open() then idles again before
        // building.
        shadowOf(Looper.getMainLooper()).idle();
        FlashStandIn.noBluetooth();
        ScannActivity scan = open();
        assertEquals(scan.getString(R.string.msg_check_bluetooth), toast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndARefusalCloses() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // Switches the adapter off through its shadow, so the screen must ask the user to enable
        // Bluetooth.
        shadowOf(manager.getAdapter()).setEnabled(false);
        ScannActivity scan = open();
        Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(scan.isFinishing());
        // Returns RESULT_CANCELED for the same request intent; the activity should then finish.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void theHubOpensTheScanWhichListsSupportedFlashesBySignal() {
        // The scan is reached from the hub's button, and the captured intent is reused to build
        // it.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.findViewById(R.id.main_scan).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(ScannActivity.class.getName(), intent.getComponent().getClassName());

        FlashStandIn weak = FlashStandIn.create("GDB6-A");
        FlashStandIn strong = FlashStandIn.create("GDBH-B");
        // Another app's discovery is running as the screen opens.
        ((BluetoothManager) hub.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().startDiscovery();
        ScannActivity scan = Robolectric.buildActivity(ScannActivity.class, intent).setup().get();
        // Advertised weakest first with two non-flash names at stronger signals: only the two
        // supported flashes are expected, ordered strongest first, so -50 comes before -90
        // whatever the arrival order.
        weak.advertise(-90);
        FlashStandIn.create("Phone-1").advertise(-40);
        FlashStandIn.create("GDB5").advertise(-30);
        strong.advertise(-50);

        ListView list = scan.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        String[] names = {"GDBH-B", "GDB6-A"};
        String[] addresses = {strong.device.getAddress(), weak.device.getAddress()};
        // Expected signal icons: riss4 for the -50 flash and riss2 for the -90 flash.
        int[] icons = {R.drawable.riss4, R.drawable.riss2};
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.device_name)).getText().toString());
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.iv_riss).getBackground()).getCreatedFromResId());
            // The row's value is the address a tap connects to.
            assertEquals(addresses[i], ((ShootParams) adapter.getItem(i)).getValue());
        }
    }

    @Test
    public void tappingAFlashConnectsSubscribesSavesItAndAsksForThePassword() {
        FlashStandIn flash = FlashStandIn.create(FlashStandIn.NAME);
        ScannActivity scan = open();
        flash.advertise(-55);
        ((ListView) scan.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // A loading dialog is expected while the connection is in progress.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        flash.awaitConnected();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Both notification characteristics must be subscribed, not just one.
        assertTrue(flash.subscriptions().containsAll(Arrays.asList(GattUuids.CHAR_UUID_FEC8, GattUuids.CHAR_UUID_FFF4)));
        // The connected flash should be the first saved record.
        assertEquals(flash.device.getAddress(), DeviceRecordStore.getSavedDevices(scan).get(0).getAddress());
        assertTrue(shadowOf(scan.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zenvevia.shoes.bluetooth.ACTION_GATT_SERVICES_DISCOVERED".equals(i.getAction())));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        // Tells the password screen it was opened from the scan.
        assertEquals("scan_activity", next.getStringExtra("activity_name"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aFlashThatDoesNotAnswerTimesOutAfterTenSecondsAndTheScanResumes() {
        FlashStandIn flash = FlashStandIn.create(FlashStandIn.NAME);
        ScannActivity scan = open();
        flash.advertise(-55);
        // The flash advertises but will not answer the connection, so only the timeout can end the
        // attempt.
        flash.setAnswering(false);
        ((ListView) scan.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Scanning is hidden while a connection attempt is running.
        assertEquals(View.GONE, scan.findViewById(R.id.iv_scan).getVisibility());

        // At 9900 ms the dialog is still up, and 100 ms later (10000 ms in total) it is gone,
        // which pins the timeout to ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.iv_scan).getVisibility());
        // A timed-out attempt must not open the password screen.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void aSecondLoadingDialogTakesThePlaceOfTheFirst() {
        RoundProcessDialog dialog = new RoundProcessDialog(open());
        dialog.showDialog(1000, R.string.connecting);
        Dialog first = ShadowDialog.getLatestDialog();
        // Shown again before the first 1000 ms expire; after 1000 ms neither dialog may still be
        // visible.
        dialog.showDialog(1000, R.string.connecting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(first.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgetDropsTheSavedFlashAndScansAgain() {
        // Starts with a flash already connected and saved, so the screen opens showing its name.
        FlashStandIn flash = FlashStandIn.connect();
        ScannActivity scan = open();
        assertEquals(FlashStandIn.NAME, deviceLabel(scan));

        scan.findViewById(R.id.tv_clear1).performClick();
        // Runs the posted work that clearing triggers before checking its results.
        shadowOf(Looper.getMainLooper()).idle();
        // The store is expected to return null, not an empty list, once the only saved flash is
        // removed.
        assertNull(DeviceRecordStore.getSavedDevices(scan));
        assertFalse(flash.isConnected());
        assertEquals(scan.getString(R.string.connect_device1), deviceLabel(scan));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.iv_scan).getVisibility());
    }

    @Test
    public void theSavedFlashIsReconnectedWithoutAskingForThePassword() {
        FlashStandIn flash = FlashStandIn.connect();
        ScannActivity scan = open();
        // Dropping the link should reset the label at once, before any reconnect happens.
        flash.dropLink();
        assertFalse(flash.isConnected());
        assertEquals(scan.getString(R.string.connect_device1), deviceLabel(scan));

        flash.awaitConnected();
        assertTrue(flash.isConnected());
        assertEquals(FlashStandIn.NAME, deviceLabel(scan));
        // A saved flash reconnects without the password screen being started.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void aSecondSavedFlashOutOfRangeDoesNotDropTheConnectedOne() throws InterruptedException {
        FlashStandIn flash = FlashStandIn.connect();
        FlashStandIn away = FlashStandIn.create("GDB5-AWAY");
        away.setAnswering(false);
        // The second flash is saved straight into the store and never answers, so each reconnect
        // attempt to it fails.
        DeviceRecordStore.saveDevice(RuntimeEnvironment.getApplication(), away.device.getName(), away.device.getAddress());
        // 3200 ms covers one tick with 200 ms to spare.
        Thread.sleep(3200); // the reconnect timer ticks every 3 s
        assertTrue(flash.isConnected());
    }
}
