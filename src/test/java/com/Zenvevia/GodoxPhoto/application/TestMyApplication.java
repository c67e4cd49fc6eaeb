package com.Zenvevia.GodoxPhoto.application;

import android.content.ComponentName;

import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this class in place of MyApplication. Android would create the bound
 * BluetoothLeService itself; Robolectric binds only a service handed to it, so the real one is
 * created here before MyApplication binds it.
 */
public class TestMyApplication extends MyApplication {
    private BluetoothLeService service;

    @Override
    public void onCreate() {
        // The Bluetooth classes keep static state; a test starts from none.
        FlashStandIn.reset();
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothLeService.class), service.onBind(null));
        super.onCreate();
    }

    /** Robolectric ends each test here: stop the service's reconnect timer thread with it. */
    @Override
    public void onTerminate() {
        service.onDestroy();
        super.onTerminate();
    }
}
