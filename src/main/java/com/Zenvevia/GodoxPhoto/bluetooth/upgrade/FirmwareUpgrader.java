/*
 * Holds one shared OadUpgrader together with the GATT characteristics and the callback that a
 * firmware upgrade needs, and forwards each call and each Bluetooth event to it. The listener is
 * stored only by requestFirmwareInfo, so calling that first is what gives upgradeFirmware,
 * onCharacteristicChanged and onGattEvent a callback to report through. The UUID strings are kept
 * in static fields that init sets, so they are shared across the process.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.upgrade;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.Zenvevia.GodoxPhoto.bluetooth.firmware.OadUpgrader;

import java.io.File;

/**
 * Process-wide singleton. Every method except isUpgrading and release reaches controller without a
 * null check, so init must run first.
 */
public class FirmwareUpgrader {
    /**
     * Created lazily on first getInstance with no locking, so calls are expected from a single
     * thread.
     */
    private static FirmwareUpgrader instance;
    private OadUpgrader controller;
    public static String controlUuid;
    public static String blockUuid;
    private BluetoothGattCharacteristic controlCharacteristic,dataCharacteristic;
    private OtaCallback listener;
    public static FirmwareUpgrader getInstance() {
        if(instance == null) {
            instance = new FirmwareUpgrader();
        }
        return instance;
    }

    public void upgradeFirmware(boolean deepMode,String otaFileName,int mode ,String firmwareType){
        // An empty path is reported through the listener, if one is set, and the upgrade is never
        // started.
        if(otaFileName.equals("")){
            if(listener != null)
                listener.error("File path does not exist!");
            return;
        }
        // The file size is turned into a count of 16-byte units, rounded up: a 100-byte file gives
        // 100/16 = 6.25, so 7. A missing file has length 0, which gives 0.
        int otaLength = (int)Math.ceil(new File(otaFileName).length()/16f);
        controller.startUpgrade(otaFileName,mode,otaLength,deepMode,firmwareType,listener,controlCharacteristic,dataCharacteristic);
    }

    public void requestFirmwareInfo(OtaCallback OtaListener){
        listener = OtaListener;
        // A false return from the controller means the first request was not sent. The listener is
        // called here without a null check, so a null OtaListener would throw.
        if(!controller.sendResetBlock(controlCharacteristic))
            listener.error("Failed to get firmware information,please check Bluetooth connection!");
    }
    public boolean isUpgrading() {
        return controller != null ? controller.isUpgrading() : false;
    }

    /**
     * Each call overwrites the static UUIDs and builds a new OadUpgrader. The previous
     * controller is not released here.
     */
    public void init(Context appContext, BluetoothGatt gatt, BluetoothGattCharacteristic dataCharacteristic, BluetoothGattCharacteristic controlCharacteristic, BluetoothGattCharacteristic blockCharacteristic,String controlUuid,String blockUuid) {
        FirmwareUpgrader.controlUuid = controlUuid;
        FirmwareUpgrader.blockUuid = blockUuid;
        this.dataCharacteristic = dataCharacteristic;
        this.controlCharacteristic = controlCharacteristic;
        controller = new OadUpgrader(appContext, gatt, blockCharacteristic);
    }
    /**
     * Notifications from the device are passed on with the current listener, so the controller can
     * report progress or firmware info through it.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        controller.handleNotification(characteristic,listener);
    }

    /**
     * GATT write-completion status is passed on so the controller can continue or fail the
     * transfer.
     */
    public void onGattEvent(BluetoothGatt gatt, int status) {
        controller.onWriteComplete(gatt,status,listener);
    }

    public void release() {
        if(controller != null)
            controller.release();
    }
}
