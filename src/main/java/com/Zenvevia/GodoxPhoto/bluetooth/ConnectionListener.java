/*
 * Callback receiving a numeric connection state with the device it concerns.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {
    void onConnectionStateChanged(int state,BluetoothDevice bluetoothDevice);
}
