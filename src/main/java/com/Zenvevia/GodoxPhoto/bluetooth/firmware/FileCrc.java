/*
 * Computes a 16-bit CRC over a firmware file for the cc2640 image header. The constructor records
 * the file size once. computeCrc then reads the file in 1024-byte chunks and feeds each byte
 * through updateCrc.
 */
package com.Zenvevia.GodoxPhoto.bluetooth.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCrc {

    private String filePath;
    private int fileSize;

    public FileCrc(String filePath) {
        this.filePath = filePath;
        this.fileSize = computeFileSize();
    }

    /**
     * Shifts one byte in, most significant bit first: each step moves the data bit into bit 0 and,
     * if the old bit 15 was set, XORs in polynomial 0x1021, keeping 16 bits.
     */
    private int updateCrc(int crc, byte b) {
        int poly = 0x1021;
        for (int j = 0; j < 8; j++) {
            boolean d15 = ((0x8000 & crc) == 0 ? 0 : 1) == 1;
            boolean dataBit = ((b & 0x80) != 0);
            crc = (crc << 1) & 0xffff;
            if (dataBit) {
                crc = crc | 1;
            }
            if (d15) {
                crc = crc ^ poly;
            }
            b <<= 1;
        }
        return crc;
    }

    private byte[] readChunk(String fileDir, long offset, int size) {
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
     * Takes the size from available() on a fresh stream; it is 0 if the file can't be opened.
     */
    private int computeFileSize() {
        int size = 0;
        try {
            File file = new File(filePath);
            InputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Only whole chunks count: a 2500-byte file gives 2 chunks, so bytes 2048..2499 are left out.
     * The first four bytes of the file are also skipped, which holds crc at 0.
     */
    public int computeCrc() {
        int crc = 0;
        for (int i = 0; i < (fileSize / 1024); i++) {
            byte[] b = readChunk(filePath, i * 1024, 1024);
            for (int j = 0; j < 1024; j++) {
                if (0 == i && j <= 3) {
                    crc = 0;
                } else {
                    byte cur = b[j];
                    crc = updateCrc(crc, cur);
                }
            }
        }
        // Two zero bytes push the last 16 data bits through the register, which completes this
        // shift-in form of the CRC.
        crc = updateCrc(crc, (byte) 0);
        crc = updateCrc(crc, (byte) 0);
        return crc;
    }


}
