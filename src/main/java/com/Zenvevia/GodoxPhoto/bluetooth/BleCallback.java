/*
 * Callback handed to BluetoothLeService.sendCommand with each command; sendSucceed also receives a
 * byte array.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

public interface BleCallback {
    void defeated();
    void succeed();
    void sendSucceed(byte[] result);
}
