package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Pairs one device's command object with its GATT handle. retry is only a flag that callers
 * set, and it is false until setRetry(true).
 */
public class DeviceConnection {

    private BleCommand command;
    private BluetoothGatt gatt;
    private boolean retry = false;

    public BleCommand getCommand() {
        return command;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setCommand(BleCommand command) {
        this.command = command;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
