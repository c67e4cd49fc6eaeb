/*
 * Byte-level helpers for the firmware upgrade code. They combine and split 16-bit values and split
 * an int into four bytes. They also read a byte range from a file and classify an image by one
 * header bit.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {


    /**
     * Combines big-endian; the low byte is masked so its sign bit does not spread, e.g. 0x12, 0x9A
     * gives 0x129A.
     */
    public static short bytesToShort(byte bHigh, byte bLower) {
        return (short) ((bHigh << 8) + (bLower & 0xFF));

    }

    public static byte getHighByte(short s) {
        return (byte) (s >> 8);
    }

    public static byte getLowByte(short s) {
        return (byte) (s & 0xff);
    }

    /**
     * Formats each byte as two hex digits and parses the four-digit string, giving the unsigned
     * value 0..65535. A zero byte stays "00", e.g. 0xFF, 0x01 gives "ff01", which is 65281.
     */
    public static int bytesToHexInt(byte bHigh, byte bLower) {
        String highHex = "00";
        String lowHex = "00";
        if (bHigh != 0) {
            highHex = Integer.toHexString(bHigh & 0xFF);
            if (2 != highHex.length()) {
                highHex = "0" + highHex;
            }
        }

        if (bLower != 0) {
            lowHex = Integer.toHexString(bLower & 0xFF);
            if (2 != lowHex.length()) {
                lowHex = Integer.toHexString(bLower & 0xFF);
                lowHex = "0" + lowHex;
            }
        }
        String result = highHex + lowHex;
        return Integer.parseInt(result, 16);
    }

    public static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i >>> 24); // 取最高8位放到0下标
        result[1] = (byte) (i >>> 16); // 取次高8位放到1下标
        result[2] = (byte) (i >>> 8); // 取次低8位放到2下标
        result[3] = (byte) (i); // 取最低8位放到3下标
        return result;
    }

    /**
     * Returns null if the file can't be opened; otherwise returns a size-byte array read from
     * offset, and any bytes the read does not fill stay zero.
     */
    public static byte[] readFileBytes(String fileDir, long offset, int size) {
        byte[] b = null;
        try {
            File file = new File(fileDir);
            InputStream fis = new FileInputStream(file);
            fis.skip(offset);
            b = new byte[size];
            fis.read(b, 0, b.length);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Needs at least four bytes; bit 0 of image[3] gives "A" when set and "B" when clear.
     */
    public static String getFirmwareType(byte[] image) {
        short val = bytesToShort(image[2], image[3]);
        String imgType;
        if ((val & 0x0001) == 1) {
            imgType = "A";
        } else {
            imgType = "B";
        }
        return imgType;
    }


}
