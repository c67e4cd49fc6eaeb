package app.flash;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** The camera settings frame: F0 C0 05, ISO, shutter, aperture, 01, AE, checksum low byte, FF. */
public class FlashSettingsEncoderTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void frameCarriesEachCodeAndTheLowByteOfTheSum() {
        // sum 0x2b2: only its low byte goes out; AE ruler at the top (+2.0 EV) is 20
        assertArrayEquals(bytes(0xf0, 0xc0, 0x05, 0x60, 0x68, 0x20, 0x01, 0x14, 0xb2, 0xff),
                FlashSettingsEncoder.buildFrame(800, "1/60", 0, "F2.8"));
        // ruler at 0 EV is 0
        assertArrayEquals(bytes(0xf0, 0xc0, 0x05, 0x48, 0x70, 0x14, 0x01, 0x00, 0x82, 0xff),
                FlashSettingsEncoder.buildFrame(100, "1/125", 20, "F1.8"));
    }
}
