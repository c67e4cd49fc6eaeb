package com.Zenvevia.GodoxPhoto.application;

import android.content.ComponentName;

import com.Zenvevia.GodoxPhoto.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this class in place of MyApplication. Android would create the bound
 * BluetoothLeService itself; Robolectric binds only a service handed to it, so the real one is
 * created here before MyApplication binds it.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothLeService.class), service.onBind(null));
        super.onCreate();
    }
}
