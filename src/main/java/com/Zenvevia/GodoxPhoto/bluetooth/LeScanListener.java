/*
 * Callback for each scan result: the device, its signal strength and raw advertisement bytes.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface LeScanListener {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
