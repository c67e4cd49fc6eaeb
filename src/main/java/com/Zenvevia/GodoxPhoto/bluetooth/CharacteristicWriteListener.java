/*
 * Callback for a completed characteristic write, handing over the GATT connection and the
 * characteristic.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicWriteListener {
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
