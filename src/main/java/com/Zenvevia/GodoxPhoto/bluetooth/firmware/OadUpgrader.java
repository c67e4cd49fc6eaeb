/*
 * Runs an over-the-air firmware upgrade over one GATT connection, driven by notifications on two
 * characteristics. A control-characteristic notification is parsed first to set the device type,
 * category, version and checksum flag. startUpgrade compares its type argument with that parsed
 * type, so it must come after. Category A writes an image header and then streams 16-byte blocks,
 * paced by block-characteristic notifications and write completions; category B instead sends an
 * AT command on a separate characteristic. Progress is broadcast on each block notification, and
 * the result goes to the OtaCallback. reset clears per-upgrade state but leaves gatt,
 * characteristic, deepMode and delayMillis in place.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.Zenvevia.GodoxPhoto.bluetooth.upgrade.FirmwareUpgrader;
import com.Zenvevia.GodoxPhoto.bluetooth.upgrade.OtaCallback;

public class OadUpgrader {


    private Context context;
    /**
     * Bytes of file data per block packet; sendBlock also reads from offset blockNum * blockSize.
     */
    private int blockSize;
    private BluetoothGattCharacteristic characteristic;
    private short fileCrc;
    private short fileLength;
    private int headerSize;
    /**
     * Holds the first 16 bytes of the image file, filled by readHeader.
     */
    private byte[] headerBuffer;
    private byte[] versionBytes;
    /**
     * Single-bit masks indexed 0..7, combined by buildBitMask.
     */
    private byte[] bitMasks;
    private boolean upgrading;
    /**
     * -1 while idle or once all blocks are queued, and 0 while onWriteComplete streams blocks in
     * mode 0; the completion checks in handleNotification require -1.
     */
    private int progressState;
    private boolean deepMode;

    /**
     * Block number to rewind to, or -1 when no resend is pending.
     */
    private int resendIndex;
    /**
     * Next block to send while streaming in mode 0.
     */
    private int sentBlockIndex;
    private int receivedBlockNumber;
    private int previousReceived;
    /**
     * True until a repeated block number is seen; while it is false, onWriteComplete pauses before
     * each write.
     */
    private boolean firstAttempt;

    /**
     * Pause in milliseconds before each block write: 20 by default and 10 on Android major
     * versions below 5; reset does not change it.
     */
    private long delayMillis;
    /**
     * In mode 0, streaming starts when the device reports block 0. In mode 1, each notification
     * gets exactly the block it names.
     */
    private int mode;
    private String firmwarePath;
    private int totalBlocks;

    private String firmwareType;
    private String firmwareCategory;
    private boolean supportsOad;
    private float versionNumber;

    private BluetoothGatt gatt;


    public OadUpgrader(Context context,BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
        this.context = context;
        this.blockSize = 16;
        this.headerSize = 8;
        this.headerBuffer = new byte[16];
        this.versionBytes = new byte[4];
        this.bitMasks = new byte[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80};
        this.upgrading = false;
        this.progressState = -1;
        this.resendIndex= -1;
        this.sentBlockIndex= 0;
        this.receivedBlockNumber= -1;
        this.previousReceived= -1;
        this.firstAttempt= true;
        this.delayMillis= 20;
        this.mode = 0;
        this.firmwarePath = "";
        this.totalBlocks = 0;

        this.firmwareType="";
        this.firmwareCategory="";
        this.supportsOad= false;
        this.versionNumber= 0f;

        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    private void reset(){
        this.upgrading = false;
        this.progressState = -1;
        this.resendIndex= -1;
        this.sentBlockIndex= 0;
        this.receivedBlockNumber= -1;
        this.previousReceived= -1;
        this.firstAttempt= true;
        this.mode = 0;
        this.firmwarePath = "";
        this.totalBlocks = 0;

        this.firmwareType="";
        this.firmwareCategory="";
        this.supportsOad= false;
        this.versionNumber= 0f;
    }

    /**
     * Writes ASCII "AT+OAD" and calls DestructionOADSuccess as soon as the write is issued,
     * without waiting for onWriteComplete. Without a gatt or characteristic it returns without
     * calling back.
     */
    public void sendOadCommand(
            BluetoothGattCharacteristic characteristic,
            OtaCallback callback) {
        if (gatt == null || characteristic == null) {
            return;
        }
        String command = "AT+OAD";
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
        callback.DestructionOADSuccess();
    }

    /**
     * Same as sendOadCommand, but sends "AT+OADDEEP".
     */
    public void sendOadDeepCommand(
            BluetoothGattCharacteristic characteristic,
            OtaCallback callback) {
        if (gatt == null || characteristic == null) {
            return;
        }
        String command = "AT+OADDEEP";
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
        callback.DestructionOADSuccess();
    }


    public void handleNotification(
            BluetoothGattCharacteristic characteristic,
            OtaCallback callback) {
        // Notifications are routed by UUID string, and notifications from any other characteristic
        // are ignored.
        if (FirmwareUpgrader.controlUuid.equals(characteristic.getUuid().toString())) {
            byte[] data = characteristic.getValue();
            // Fewer than 10 bytes is reported as an error and clears per-upgrade state.
            if (data.length < 10) {
                callback.error("error");
                reset();
                return;
            }
            // bytesToHexInt gives the numeric value of bytes 6 and 7, which is appended here in
            // decimal, so "cc2540" needs that value to be 2540, which is bytes 0x09, 0xEC.
            firmwareType = "cc"+parseVersionCode(data);
            if(firmwareType.equals("cc2540")){
                // For cc2540, bit 0 of byte 3 picks A or B; B reads its version from bytes 4-5,
                // while A is checked for OAD support instead.
                firmwareCategory = ByteUtils.getFirmwareType(data);
                if(firmwareCategory.equals("B")){
                    versionNumber = parseVersionB(data);
                }else{
                    supportsOad = isChecksumValid(data);
                }
            }else if(firmwareType.equals("cc2640")){
                firmwareCategory = "A";
                versionNumber = parseVersionA(data);
                supportsOad = isChecksumValid(data);
            }
            // For any other type, category, version and the OAD flag keep whatever values they
            // already had.
            callback.OutFirmwareInformations(firmwareType,firmwareCategory,versionNumber);
        } else if (FirmwareUpgrader.blockUuid.equals(characteristic.getUuid().toString())) {
            byte[] response = characteristic.getValue();
            // The block number is little-endian, with byte 1 high and byte 0 low, e.g. 0x2C, 0x01
            // gives 300.
            int num = ByteUtils.bytesToHexInt(response[1], response[0]);
            receivedBlockNumber = num;
            switch (mode) {
                case 0:
                    // Block 0 during an upgrade starts streaming: block 0 is sent now, and
                    // onWriteComplete sends 1, 2 and so on after each completed write.
                    if (0 == num) {
                        if (upgrading) {
                            progressState = 0;
                            sentBlockIndex = 1;
                            firstAttempt = true;
                            sendBlock(0);
                        }
                    } else {
                        if (upgrading) {
                                // The same non-zero number twice in a row is taken as a resend
                                // request, but only once per firstAttempt cycle; the rewind
                                // happens on the next write completion.
                                if (previousReceived == num && firstAttempt) {
                                    firstAttempt = false;
                                    resendIndex = num;
                                    System.out.println("重发------------------------------->" + receivedBlockNumber);
                                }
                        }
                    }
                    // Recorded after every mode-0 notification, so the repeat check compares
                    // consecutive notifications.
                    previousReceived = receivedBlockNumber;

                    break;
                case 1:
                    if (upgrading) {
                        sendBlock(num);
                    }
                    break;
                default:
                    break;
            }
            // Broadcast on every block notification in any mode, carrying the raw number under
            // "qnuber".
            Intent intent = new Intent("action.speed.of.progress.oad");
            intent.putExtra("qnuber", receivedBlockNumber);
            context.sendBroadcast(intent);

            // cc2540 success needs the idle state and a reported number of at least totalBlocks -
            // 1, e.g. 99 for 100 blocks.
            if(firmwareType.equals("cc2540")){
                if (progressState == -1 &&
                        receivedBlockNumber > 0 &&
                        totalBlocks > 0 &&
                        receivedBlockNumber >= (totalBlocks - 1)) {
                    callback.UpgradeSuccess();
                    reset();
                }
            }else if(firmwareType.equals("cc2640")){
                // cc2640 reports status as reserved numbers: 65535 means success, 65534 a CRC
                // error and 65521 a failure; only the success case resets.
                if (progressState == -1 &&
                        totalBlocks > 0 &&
                        receivedBlockNumber == 65535) {
                    callback.UpgradeSuccess();
                    reset();
                } else if (progressState == -1 &&
                        totalBlocks > 0 &&
                        receivedBlockNumber == 65534) {
                    callback.error("File CRC checksum error!");
                } else if (progressState == -1 &&
                        totalBlocks > 0 &&
                        receivedBlockNumber == 65521) {
                    callback.error("OAD Fail!");
                } else {
                    return;
                }
            }



        }
    }

    /**
     * Acts only in mode 0 while streaming; any failed GATT status, in any mode, reports an error
     * and resets.
     */
    public void onWriteComplete(
            BluetoothGatt gatt,
            int status,
            OtaCallback callback) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (mode) {
                case 0:
                    if (0 == progressState) {
                        // All blocks are queued, so streaming stops and the completion checks in
                        // handleNotification can fire.
                        if (sentBlockIndex >= totalBlocks) {
                            progressState = -1;
                            return;
                        }
                        // After a repeat, the next completion waits 150 ms and rewinds to
                        // resendIndex, and the one after that waits again and sets firstAttempt
                        // back to true. For a repeat of block 40, block 40 is sent again and block
                        // 41 follows the second pause. Each pause blocks the calling thread.
                        if (!firstAttempt) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (resendIndex != -1) {
                                sentBlockIndex = resendIndex;
                                resendIndex = -1;
                            } else {
                                firstAttempt = true;
                            }
                        }
                        sendBlock(sentBlockIndex);
                        sentBlockIndex++;
                    }
                    break;
                default:
                    break;
            }
        } else {
            callback.error("Upgrade failed!");
            reset();
        }
    }

    /**
     * For cc2540, the header is 12 bytes: the file's stored CRC and length, little-endian, then
     * four version bytes and four zero bytes. Nothing is written if readHeader fails. For cc2640,
     * the header is 17 bytes, with a CRC computed over the file and fixed fields.
     */
    public void sendImageHeader(BluetoothGattCharacteristic characteristic) {
       if(gatt == null) return;
        byte[] data = null;
        if(firmwareType.equals("cc2540")){
            if (readHeader(firmwarePath)) {
                data = new byte[8 + 2 + 2];
                data[0] = ByteUtils.getLowByte(fileCrc);
                data[1] = ByteUtils.getHighByte(fileCrc);
                data[2] = ByteUtils.getLowByte(fileLength);
                data[3] = ByteUtils.getHighByte(fileLength);
                System.arraycopy(versionBytes, 0, data, 4, 4);
            }
        }else if(firmwareType.equals("cc2640")){
            FileCrc crc = new FileCrc(firmwarePath);
            // This local CRC hides the fileCrc field, which keeps the value readHeader set.
            short fileCrc = (short) crc.computeCrc();

            int size = 17;
            data = new byte[size];
            data[0] = ByteUtils.getLowByte(fileCrc);
            data[1] = ByteUtils.getHighByte(fileCrc);
            data[2] = (byte) 0xFF;
            data[3] = (byte) 0xFF;
            data[4] = (byte) 0x00;
            data[5] = (byte) 0x00;
            // totalBlocks * 4 is cut to 16 bits and written little-endian: 100 blocks give 400 =
            // 0x0190, written as 0x90, 0x01.
            short total = (short) (totalBlocks * 4);
            data[6] = ByteUtils.getLowByte(total);
            data[7] = ByteUtils.getHighByte(total);
            data[12] = 0x00;

            data[8] = 0x45;
            data[9] = 0x45;
            data[10] = 0x45;
            data[11] = 0x45;
            data[13] = 0x04;
            data[14] = 1;
            data[15]= (byte) 0xFF;
            // The last byte is 0 in deep mode and 1 otherwise.
            if(deepMode){
                data[16]= (byte) 0;
            }else{
                data[16]= (byte) 1;
            }
        }
        if (characteristic != null && data != null) {
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Stops streaming and writes twelve zero bytes; it returns true even when no write was issued.
     */
    public boolean sendResetBlock(BluetoothGattCharacteristic characteristic) {
        upgrading = false;
        progressState = -1;
        byte[] data = new byte[12];
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        if (gatt != null && characteristic != null) {
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
        return true;
    }


    /**
     * ORs bits start..end-1: (0, 8) gives 0xFF, (0, 4) gives 0x0F and (4, 8) gives 0xF0; an end
     * above 8 throws ArrayIndexOutOfBoundsException.
     */
    public byte buildBitMask(int start, int end) {
        byte mask = 0;
        for (int i = start; i < end; i++) {
            mask |= bitMasks[i];
        }
        return mask;
    }

    /**
     * Returns 0 for short data, which gives the type "cc0".
     */
    public int parseVersionCode(byte[] data) {
        if (data.length < 10) {
            return 0;
        }
        return ByteUtils.bytesToHexInt(data[6], data[7]);
    }

    /**
     * Decodes bytes 4-5 one decimal digit per nibble: 0x12, 0x34 gives 12.34; fewer than 8 bytes
     * gives -1.
     */
    public float parseVersionB(byte[] data) {
        if (data.length < 8) {
            return -1f;
        }
        return (float) (((data[4] & 0xf0) >> 4) * 10 + (data[4] & 0xf)
                + ((data[5] & 0xf0) >> 4) * 0.1 + (data[5] & 0xf) * 0.01);
    }

    /**
     * Same nibble decoding as parseVersionB, applied to bytes 0-1.
     */
    public float parseVersionA(byte[] data) {
        if (data.length < 8) {
            return -1f;
        }
        return (float) (((data[0] & 0xf0) >> 4) * 10 + (data[0] & 0xf)
                + ((data[1] & 0xf0) >> 4) * 0.1 + (data[1] & 0xf) * 0.01);
    }

    /**
     * The start value 0xFF cancels against the 0x0F and 0xF0 used in place of bytes 4 and 9. The
     * test is therefore that the XOR of every byte except bytes 4 and 9 equals byte 4.
     */
    public boolean isChecksumValid(byte[] data) {
        if (data.length < 10) {
            return false;
        }
        byte sum = buildBitMask(0, 8);
        for (int i = 0; i < data.length; i++) {
            sum ^= i == 4 ? buildBitMask(0, 4) : (i == 9 ? buildBitMask(4, 8) : data[i]);
        }
        return sum == data[4];
    }

    public boolean isUpgrading() {
        return upgrading;
    }


    /**
     * Reads the first 16 bytes of the file. The CRC comes from bytes 4-5 and the length from bytes
     * 6-7, both little-endian, and the version from bytes 8-11. Returns false if the file can't be
     * opened or read.
     */
    public boolean readHeader(String fileDir) {
        boolean result = false;
        try {
            File file = new File(fileDir);
            InputStream fis = new FileInputStream(file);
            fis.read(headerBuffer, 0, headerBuffer.length);
            fis.close();
            fileCrc = ByteUtils.bytesToShort(headerBuffer[5], headerBuffer[4]);
            fileLength = ByteUtils.bytesToShort(headerBuffer[7], headerBuffer[6]);
            System.arraycopy(headerBuffer, 8, versionBytes, 0, 4);
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }


    /**
     * The packet is 18 bytes: the block number's low byte, its next byte, then 16 file bytes from
     * offset blockNum * 16; block 300 gives 0x2C, 0x01 and offset 4800. Sleeps delayMillis before
     * writing, and the no-response write type stays set on the shared characteristic for later
     * writes.
     */
    public void sendBlock(int blockNum) {
        byte[] response = new byte[18];
        byte[] codeByte = ByteUtils.intToBytes(blockNum);
        response[0] = codeByte[3];
        response[1] = codeByte[2];
        byte[] fileByte = ByteUtils.readFileBytes(firmwarePath, blockNum * blockSize, blockSize);
        System.arraycopy(fileByte, 0, response, 2, 16);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (null == characteristic || gatt == null) {
            return;
        }
        characteristic.setValue(response);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Must follow a control notification, since it compares the given type with the parsed one.
     * Category A with a passing checksum writes the header and marks the upgrade as running.
     * Category B sends the AT command and leaves upgrading false. Any other category does nothing.
     */
    public void startUpgrade(
            String fileDir,
            int mode,
            int totalBlocks,
            boolean deepMode,
            String firmwareType,
            OtaCallback callback,
            BluetoothGattCharacteristic characteristic,
            BluetoothGattCharacteristic characteristicOAD) {
        this.firmwarePath = fileDir;
        this.mode = mode;
        this.totalBlocks = totalBlocks;
        this.deepMode = deepMode;

        // major Android version, e.g. "4" from "4.4.2" or "12" from "12"
        int currentVersion = Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]).intValue();
        if (currentVersion < 5) {
            delayMillis = 10;
        }

        if(this.firmwareType.equals(firmwareType)){
            if(firmwareCategory.equals("A")){
                if(supportsOad){
                    sendImageHeader(characteristic);
                    upgrading = true;
                }else{
                    callback.error("Upgrade failed!");
                    reset();
                }
            }else if (firmwareCategory.equals("B")){
                if(deepMode){
                    sendOadDeepCommand(characteristicOAD,callback);
                }else{
                    sendOadCommand(characteristicOAD,callback);
                }
            }
        }else{
            // On a type mismatch with a null callback, nothing is reported and the state is not
            // reset.
            if (callback != null) {
                callback.error("Unrecognized firmware type!");
                reset();
            }
        }
    }

    /**
     * Clears per-upgrade state but keeps gatt and characteristic, so the same object can start
     * another upgrade.
     */
    public void release(){
        reset();
    }


}
