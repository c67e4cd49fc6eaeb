package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Pairs one device's command object with its GATT handle. connected is only a flag that callers
 * set, and it is false until setConnected(true).
 */
public class DeviceConnection {

    private BleCommand device;
    private BluetoothGatt gatt;
    private boolean connected = false;

    public BleCommand getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDevice(BleCommand device) {
        this.device = device;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
