/*
 * Holds one GATT operation for the command queue: the service and characteristic UUID strings that
 * locate the target, a command type string that selects a write or a read, the payload bytes and
 * the Android write type. Fields start as empty strings, null data and WRITE_TYPE_DEFAULT, and
 * plain setters and getters fill and read them.
 */
package com.Zenvevia.GodoxPhoto.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * gatt命令类
 */
public class BleCommand {
    private String serviceUuid = "";
    private String characteristicUuid = "";
    private String commandType = "";
    /**
     * Stays null until setData is called; CommandSender's sendCharacteristic returns false for a
     * write whose data is null.
     */
    private byte[] data = null;
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    public byte[] getData() {
        return data;
    }

    public int getWriteType() {
        return writeType;
    }

    public String getCharacteristicUuid(){
        return  characteristicUuid;
    }
    public String getCommandType(){
        return  commandType;
    }
    public String getServiceUuid(){
        return  serviceUuid;
    }



    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCharacteristicUuid(String characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setWriteType(int writeType) {
        this.writeType = writeType;
    }
}
