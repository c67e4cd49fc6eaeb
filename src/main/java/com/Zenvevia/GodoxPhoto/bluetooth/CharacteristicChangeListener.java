/*
 * Callback for a characteristic change, handing over the GATT connection and the changed
 * characteristic.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicChangeListener {
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
