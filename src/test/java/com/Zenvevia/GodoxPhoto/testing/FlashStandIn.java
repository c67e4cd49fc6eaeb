package com.Zenvevia.GodoxPhoto.testing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.Zenvevia.GodoxPhoto.bluetooth.BleManager;
import com.Zenvevia.GodoxPhoto.bluetooth.BleServiceConnector;
import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.bluetooth.GattUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the flash, on Robolectric's BLE shadows. It offers the GATT services the app
 * subscribes to (FEC0: FEC7/FEC8, FFF0: FFF1/FFF4, FFC0: FFC1/FFC2), answers every FEC7 write
 * with its FEC8 echo (the ack CommandSender waits for), answers Psub with "PWOK,&lt;code&gt;" (or
 * "PWERR"), Pset with "PWSET" and "&lt;t&gt;,Time" with its own clock on FFF4, and logs the
 * frames written to FEC7/FFF1 in order.
 * Connections go through the app's own BluetoothLeService and BleManager.
 *
 * <pre>
 * FlashStandIn flash = FlashStandIn.connect();      // connected, subscribed, time sync done
 * ... drive a screen ...
 * flash.writtenFrames();                            // frames since connect, in order
 * </pre>
 */
public class FlashStandIn {
    public static final String NAME = "GDB5-FLASH";
    private static final UUID CCCD = UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG);
    private static ServiceConnection serviceConnection;
    private static int nextAddress = 1;

    public final BluetoothDevice device;
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final Set<String> subscribed = Collections.synchronizedSet(new HashSet<String>());
    private final List<Thread> setupThreads = Collections.synchronizedList(new ArrayList<Thread>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private volatile Link link;
    private volatile boolean discovered;
    private volatile boolean echo = true;
    private volatile boolean answering = true;
    private volatile long clockOffset;
    private volatile long[] timeOffsets = {0};
    private int timeWrites;
    private volatile String password = "000000";
    private volatile BiConsumer<String, byte[]> writeListener;

    /** A flash in range with this name (not connected); the adapter is switched on. */
    public static FlashStandIn create(String name) {
        idle();
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        return new FlashStandIn(adapter.getRemoteDevice(String.format("11:22:33:44:55:%02X", nextAddress++ % 250 + 1)), name);
    }

    /** A flash named {@link #NAME}, connected through the app's service; frames start empty. */
    public static FlashStandIn connect() {
        return connect(NAME);
    }

    public static FlashStandIn connect(String name) {
        FlashStandIn flash = create(name);
        if (!BleServiceConnector.getService().connect(flash.device.getAddress())) {
            throw new AssertionError("the service refused to connect");
        }
        flash.awaitConnected();
        return flash;
    }

    private FlashStandIn(BluetoothDevice device, String name) {
        this.device = device;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> onNewGatt(gatt));
    }

    /**
     * Waits (real time, idling the main looper) until the app has connected, discovered the
     * services and finished its subscriptions, then lets the time sync go out 2.5 s later and
     * clears the frames. Works for connections the app starts itself (a tapped row, the
     * reconnect timer).
     */
    public void awaitConnected() {
        long deadline = System.currentTimeMillis() + 10000;
        while (!discovered || !setupDone()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not connect to " + device.getName());
            }
            idle();
            sleep(10);
        }
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        settle();
        clearFrames();
    }

    /** Hands this flash to the app's running LE scan (waits for the scan's 2 s start). */
    public void advertise(int rssi) {
        BleManager manager = BleManager.getInstance(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(adapter()).getLeScanCallbacks().contains(manager)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app is not scanning");
            }
            idle();
            sleep(10);
        }
        manager.onLeScan(device, rssi, new byte[0]);
        idle();
    }

    /** The frames written to FEC7 and FFF1, in order, after the sends in progress have ended. */
    public List<byte[]> writtenFrames() {
        settle();
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** The same frames as ASCII text (the text commands: Psub, Pset, Sync, Test, Take, Time). */
    public List<String> writtenTexts() {
        List<String> texts = new ArrayList<>();
        for (byte[] frame : writtenFrames()) {
            texts.add(new String(frame, StandardCharsets.US_ASCII));
        }
        return texts;
    }

    public void clearFrames() {
        frames.clear();
    }

    /** The characteristic UUIDs whose notifications or indications the app switched on. */
    public Set<String> subscriptions() {
        return new HashSet<>(subscribed);
    }

    /** false: the flash no longer answers connection attempts (out of range). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** false: the flash stops acking (no FEC8 echo), so the app's retries show. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    /** Called with (characteristic uuid, bytes) for every write the app makes, on the writing thread. */
    public void setWriteListener(BiConsumer<String, byte[]> listener) {
        writeListener = listener;
    }

    /** The flash's clock runs this many seconds off the phone's (its PWOK codes carry its time). */
    public void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    /**
     * The flash answers the n-th "&lt;t&gt;,Time" write with "&lt;t + offsets[n]&gt;,Time" on FFF4 (the
     * last offset repeats; default 0).
     */
    public void setTimeReplyOffsets(long... offsets) {
        timeOffsets = offsets;
        timeWrites = 0;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /** Sends a text reply on FFF4, as the flash answers Psub/Pset. */
    public void reply(String text) {
        notify(GattUuids.CHAR_UUID_FFF4, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends a notification on a characteristic (for example FEC8 state frames). */
    public void notify(String charUuid, byte[] value) {
        deliver(charUuid, value);
        idle();
    }

    private void deliver(String charUuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(charUuid);
        c.setValue(value);
        link.app.onCharacteristicChanged(gatt, c);
    }

    /** The flash goes out of range: the link drops without the app asking for it. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
    }

    public boolean isConnected() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /** A password code that app.util.CodeUtils.verifyCode takes, made offsetSeconds from now. */
    public static String passCode(long offsetSeconds) {
        long d = ((System.currentTimeMillis() / 1000) + offsetSeconds) % 10000;
        int ret = (int) (10000 - d);
        // Leading "PD" selects map offset 24 for the four digits that follow.
        char[] code = {'P', 'D', (char) (72 + ret / 1000), (char) (72 + ret / 100 % 10),
                (char) (72 + ret / 10 % 10), (char) (72 + ret % 10)};
        return new String(code);
    }

    /**
     * Clears the app's static Bluetooth state (BleManager singleton and its adapter,
     * BluetoothLeService's device statics, BleServiceConnector's service, instance and flags) and
     * xUtils' last click time, so one test does not leak into the next. TestMyApplication calls it before it creates the
     * service.
     */
    public static void reset() {
        try {
            if (serviceConnection == null) {
                serviceConnection = (ServiceConnection) field(BleServiceConnector.class, "serviceConnection").get(null);
            }
            field(BleServiceConnector.class, "serviceConnection").set(null, serviceConnection);
            field(BleServiceConnector.class, "service").set(null, null);
            field(BleServiceConnector.class, "instance").set(null, null);
            field(BleManager.class, "instance").set(null, null);
            field(BleManager.class, "bluetoothManager").set(null, null);
            field(BleManager.class, "bluetoothAdapter").set(null, null);
            // xUtils drops an @Event click within 300 ms of the last one, kept in a static.
            field(Class.forName("org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime").set(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BleServiceConnector.testEnabled = true;
        BleServiceConnector.syncEnabled = true;
        BluetoothLeService.connectedDeviceName = null;
        BluetoothLeService.connectedDeviceAddress = null;
    }

    /** A phone without Bluetooth: the app's BleManager finds no adapter. */
    public static void noBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            field(BleManager.class, "bluetoothManager").set(null, null);
            field(BleManager.class, "bluetoothAdapter").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BleManager.getInstance(RuntimeEnvironment.getApplication()).initAdapter();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper in 100 ms steps until no frame has been written for 500 ms. */
    private void settle() {
        int count = -1;
        for (int quiet = 0, steps = 0; quiet < 5 && steps < 600; steps++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (frames.size() == count) {
                quiet++;
            } else {
                quiet = 0;
                count = frames.size();
            }
        }
    }

    private boolean setupDone() {
        synchronized (setupThreads) {
            for (Thread thread : setupThreads) {
                if (thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
            if (c != null) {
                return c;
            }
        }
        throw new AssertionError("no characteristic " + uuid);
    }

    /** Called by the device shadow inside connectGatt, on whatever thread the app connects from. */
    private void onNewGatt(final BluetoothGatt newGatt) {
        discovered = false;
        gatt = newGatt;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        addService(newGatt, GattUuids.SERVICE_UUID_FEC0, new String[]{GattUuids.CHAR_UUID_FEC7, GattUuids.CHAR_UUID_FEC8}, new int[]{write, notify});
        addService(newGatt, GattUuids.SERVICE_UUID_FFF0, new String[]{GattUuids.CHAR_UUID_FFF1, GattUuids.CHAR_UUID_FFF4}, new int[]{write, notify});
        addService(newGatt, GattUuids.SERVICE_UUID_FFC0, new String[]{GattUuids.CHAR_UUID_FFC1, GattUuids.CHAR_UUID_FFC2}, new int[]{write | notify, write | notify});
        link = new Link(shadowOf(newGatt).getGattCallback());
        shadowOf(newGatt).setGattCallback(link);
        if (!answering) {
            return;
        }
        main.post(() -> {
            shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
    }

    private void addService(BluetoothGatt target, String uuid, String[] chars, int[] properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(chars[i]), properties[i],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties[i] & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(target).allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
        }
        shadowOf(target).addDiscoverableService(service);
    }

    /** What the flash does with a frame the app wrote. Runs on the writing thread. */
    private void received(String uuid, byte[] frame) {
        if (!uuid.equals(GattUuids.CHAR_UUID_FEC7) && !uuid.equals(GattUuids.CHAR_UUID_FFF1)) {
            return;
        }
        frames.add(frame);
        if (!echo || !uuid.equals(GattUuids.CHAR_UUID_FEC7)) {
            return;
        }
        main.post(() -> deliver(GattUuids.CHAR_UUID_FEC8, frame));
        String[] parts = new String(frame, StandardCharsets.US_ASCII).split(",");
        if (parts.length == 3 && parts[1].equals("Psub")) {
            final String answer = parts[2].equals(password) ? "PWOK," + passCode(clockOffset) : "PWERR";
            main.post(() -> deliver(GattUuids.CHAR_UUID_FFF4, answer.getBytes(StandardCharsets.US_ASCII)));
        } else if (parts.length == 2 && parts[1].equals("Time")) {
            long[] offsets = timeOffsets;
            String answer = (Long.parseLong(parts[0]) + offsets[Math.min(timeWrites++, offsets.length - 1)]) + ",Time";
            main.post(() -> deliver(GattUuids.CHAR_UUID_FFF4, answer.getBytes(StandardCharsets.US_ASCII)));
        } else if (parts.length == 3 && parts[1].equals("Pset")) {
            password = parts[2];
            main.post(() -> deliver(GattUuids.CHAR_UUID_FFF4, "PWSET".getBytes(StandardCharsets.US_ASCII)));
        }
    }

    /** Sits between the gatt shadow and the app's callback (BleManager) to watch the link. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                discovered = false;
                ShadowBluetoothManager.reset();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // BleManager subscribes on a thread of its own (500 ms steps); remember it to wait for it.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            app.onServicesDiscovered(g, status);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    setupThreads.add(thread);
                }
            }
            discovered = true;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic().getUuid().toString());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BiConsumer<String, byte[]> listener = writeListener;
            if (listener != null) {
                listener.accept(c.getUuid().toString(), c.getValue().clone());
            }
            received(c.getUuid().toString(), c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
