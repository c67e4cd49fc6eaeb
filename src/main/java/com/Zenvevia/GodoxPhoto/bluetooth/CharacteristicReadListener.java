/*
 * Callback for a completed characteristic read, handing over the GATT connection and the
 * characteristic.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicReadListener {
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
