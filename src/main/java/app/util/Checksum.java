package app.util;

import java.util.List;

/**
 * The frame checksum: a plain sum of the byte values. Callers send its low byte.
 */
public class Checksum {

    public static int calculate(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        return sum;
    }

    /**
     * Each entry is one byte value written in decimal.
     */
    public static int compute(List<String> values) {
        int sum = 0;
        for (String value : values) {
            sum += Integer.parseInt(value);
        }
        return sum;
    }
}
