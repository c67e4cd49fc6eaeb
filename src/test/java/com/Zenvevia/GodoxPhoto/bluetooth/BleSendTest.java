package com.Zenvevia.GodoxPhoto.bluetooth;

import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sending through the service: ack by the FEC8 echo, retries, batches, raw writes. */
@RunWith(RobolectricTestRunner.class)
public class BleSendTest {

    /**
     * Logs each callback by name; the list prints as, for example, "[succeed]", so an extra or
     * different call fails the comparison.
     */
    private static class Result implements BleCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void defeated() {
            calls.add("defeated");
        }

        @Override
        public void succeed() {
            calls.add("succeed");
        }

        @Override
        public void sendSucceed(byte[] result) {
            calls.add("data");
        }
    }

    @Test
    public void commandIsAckedByTheEchoAndRetriedWithoutIt() {
        FlashStandIn flash = FlashStandIn.connect();
        byte[] frame = {(byte) 0xAA, 0x01, 0x02};
        Result acked = new Result();
        assertTrue(BleServiceConnector.getService().sendCommand(frame, acked));
        List<byte[]> sent = flash.writtenFrames();
        assertEquals(1, sent.size());
        assertArrayEquals(frame, sent.get(0));
        assertEquals("[succeed]", acked.calls.toString());

        // With the echo off no ack arrives, so the same frame is written three times in all before
        // defeated is reported.
        flash.setEcho(false);
        flash.clearFrames();
        Result lost = new Result();
        BleServiceConnector.getService().sendCommand(frame, lost);
        assertEquals(3, flash.writtenFrames().size());
        assertEquals("[defeated]", lost.calls.toString());
    }

    /**
     * Three frames must arrive in batch order, and a single succeed must cover the whole batch.
     */
    @Test
    public void batchGoesOutInOrderAndRawOnce() {
        FlashStandIn flash = FlashStandIn.connect();
        byte[][] batch = {{1, 1}, {2, 2}, {3, 3}};
        Result result = new Result();
        BleServiceConnector.getService().sendBatch(batch, result);
        List<byte[]> sent = flash.writtenFrames();
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(batch[i], sent.get(i));
        }
        assertEquals("[succeed]", result.calls.toString());

        // With the echo off, sendRaw still writes exactly one frame: a raw write has no retries.
        flash.setEcho(false);
        flash.clearFrames();
        BleServiceConnector.getService().sendRaw(new byte[]{9, 9});
        assertEquals(1, flash.writtenFrames().size());
    }

    @Test
    public void checksWithoutAContextGiveFalseBeforeTheServiceBinds() {
        // Clears the connector's service, so both checks run with nothing bound and a null
        // context, and must return false.
        FlashStandIn.reset(); // no service bound
        assertFalse(BleServiceConnector.getInstance().checkConnected(null));
        assertFalse(BleServiceConnector.getInstance().checkDeviceConnected(null, "11:22:33:44:55:01"));
    }
}
