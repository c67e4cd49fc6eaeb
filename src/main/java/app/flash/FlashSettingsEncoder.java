/*
 * Builds a 10-byte frame from ISO, shutter, zoom and aperture. Each setter looks its input up in a
 * fixed table and writes one byte of a shared static 8-byte buffer. buildFrame sets the fixed
 * bytes, runs the setters, copies the buffer, and appends a checksum byte and 0xff. The buffer
 * persists between calls, so an input a table does not list keeps the byte from an earlier call,
 * or 0 if none has set it. Concurrent callers share that one buffer.
 */
package app.flash;

import app.util.Checksum;

public class FlashSettingsEncoder {
    /**
     * Layout: bytes 0 to 2 are fixed, 3 is ISO, 4 shutter, 5 aperture, 6 fixed at 0x1, and 7 zoom.
     */
    private static byte[] settings = new byte[8];

    public static byte[] buildFrame(int iso, String shutter, int zoom, String aperture) {

        // The frame is two bytes longer than settings: index 8 holds the checksum and index 9
        // holds 0xff.
        byte[] bytes = new byte[10];
        settings[0] = (byte) 0xf0;
        settings[1] = (byte) 0xc0;
        settings[2] = (byte) 0x5;

        // Each setter writes its own byte, so their order does not matter, but all must run before
        // the copy and checksum below.
        setIso(iso);
        setShutterSpeed(shutter);
        setAperture(aperture);

        settings[6] = 0x1;

        setZoom(zoom);

        System.arraycopy(settings, 0, bytes, 0, settings.length);

        // The checksum covers only the eight settings bytes and must come after every setter. The
        // byte cast keeps its low 8 bits.
        bytes[8] = (byte) Checksum.calculate(settings);
        bytes[9] = (byte) 0xff;
        return bytes;
    }

    /**
     * Public, so calling it alone changes byte 7 for the next buildFrame, though buildFrame
     * overwrites it for any zoom from 0 to 40. Values outside 0 to 40 leave byte 7 unchanged.
     */
    public static void setZoom(int zoom) {
        if (zoom >= 0 && zoom <= 20) {
            // Counts down: zoom 0 gives 20 and zoom 5 gives 15.
            settings[7] = (byte) (20 - zoom);
        } else if (zoom > 20 && zoom <= 40) {
            // Counts up from 130: zoom 21 gives 130 and zoom 30 gives 139, stored as the signed
            // byte -117 (0x8B).
            settings[7] = (byte) (129 + (zoom - 20));
        }
    }

    /**
     * Matches the exact text with the "F" prefix and one decimal digit. A null string makes the
     * switch throw NullPointerException, and any other unlisted string leaves byte 5 unchanged.
     */
    private static void setAperture(String aperture) {
        switch (aperture) {
            case "F1.0":
                settings[5] = 0x8;
                break;
            case "F1.1":
                settings[5] = 0xa;
                break;
            case "F1.2":
                settings[5] = 0xc;
                break;
            case "F1.3":
                settings[5] = 0xe;
                break;
            case "F1.4":
                settings[5] = 0x10;
                break;
            case "F1.5":
                settings[5] = 0x11;
                break;
            case "F1.6":
                settings[5] = 0x12;
                break;
            case "F1.7":
                settings[5] = 0x13;
                break;
            case "F1.8":
                settings[5] = 0x14;
                break;
            case "F1.9":
                settings[5] = 0x16;
                break;
            case "F2.0":
                settings[5] = 0x18;
                break;
            case "F2.2":
                settings[5] = 0x1a;
                break;
            case "F2.4":
                settings[5] = 0x1d;
                break;
            case "F2.8":
                settings[5] = 0x20;
                break;
            case "F3.0":
                settings[5] = 0x22;
                break;
            case "F3.2":
                settings[5] = 0x24;
                break;
            case "F4.0":
                settings[5] = 0x28;
                break;
            case "F4.5":
                settings[5] = 0x2b;
                break;

        }
    }


    /**
     * Some adjacent speeds share a byte, e.g. "1/100" and "1/90" both give 0x6d. Unlisted strings
     * leave byte 4 unchanged, and null throws NullPointerException.
     */
    private static void setShutterSpeed(String shutter) {
        switch (shutter) {
            case "1/160":
                settings[4] = 0x73;
                break;
            case "1/125":
                settings[4] = 0x70;
                break;
            case "1/100":
                settings[4] = 0x6d;
                break;
            case "1/90":
                settings[4] = 0x6d;
                break;
            case "1/80":
                settings[4] = 0x6b;
                break;
            case "1/70":
                settings[4] = 0x6b;
                break;
            case "1/60":
                settings[4] = 0x68;
                break;
            case "1/55":
                settings[4] = 0x68;
                break;
            case "1/50":
                settings[4] = 0x65;
                break;
            case "1/45":
                settings[4] = 0x65;
                break;
            case "1/40":
                settings[4] = 0x63;
                break;
            case "1/35":
                settings[4] = 0x63;
                break;
            case "1/30":
                settings[4] = 0x60;
                break;
            case "1/25":
                settings[4] = 0x5d;
                break;
            case "1/20":
                settings[4] = 0x5b;
                break;
            case "1/15":
                settings[4] = 0x58;
                break;
            case "1/10":
                settings[4] = 0x53;
                break;
            case "1/5":
                settings[4] = 0x4b;
                break;
        }
    }

    /**
     * Only the listed integers set byte 3, and the cases are not in numeric order, so search the
     * whole switch before adding one. Any other value leaves byte 3 unchanged.
     */
    private static void setIso(int iso) {
        switch (iso) {
            case 25:
                settings[3] = 0x39;
                break;
            case 1800:
                settings[3] = 0x6a;
                break;
            case 58:
                settings[3] = 0x32;
                break;
            case 56:
                settings[3] = 0x34;
                break;
            case 54:
                settings[3] = 0x36;
                break;
            case 52:
                settings[3] = 0x38;
                break;
            case 32:
                settings[3] = 0x3c;
                break;
            case 40:
                settings[3] = 0x3e;
                break;
            case 50:
                settings[3] = 0x41;
                break;
            case 64:
                settings[3] = 0x43;
                break;
            case 80:
                settings[3] = 0x45;
                break;
            case 100:
                settings[3] = 0x48;
                break;
            case 125:
                settings[3] = 0x4b;
                break;
            case 160:
                settings[3] = 0x4d;
                break;
            case 200:
                settings[3] = 0x50;
                break;
            case 250:
                settings[3] = 0x53;
                break;
            case 320:
                settings[3] = 0x55;
                break;
            case 400:
                settings[3] = 0x58;
                break;
            case 500:
                settings[3] = 0x5B;
                break;
            case 640:
                settings[3] = 0x5D;
                break;
            case 800:
                settings[3] = 0x60;
                break;
            case 1000:
                settings[3] = 0x63;
                break;
            case 1250:
                settings[3] = 0x65;
                break;
            case 1600:
                settings[3] = 0x68;
                break;

        }
    }
}
