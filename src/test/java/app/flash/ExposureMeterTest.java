package app.flash;

import android.os.Looper;

import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The time sync with the flash: six Time round trips give five clock offsets, one is kept. */
@RunWith(RobolectricTestRunner.class)
public class ExposureMeterTest {
    private boolean ticked;
    private Integer result;

    /** Runs one sync; the flash answers the n-th Time write with its clock offsets[n] ms ahead. */
    private Integer sync(FlashStandIn flash, long... offsets) {
        flash.setTimeReplyOffsets(offsets);
        ticked = false;
        result = null;
        new ExposureMeter().start(new ExposureMeter.SampleListener() {
            @Override
            public void onTick() {
                ticked = true;
            }

            @Override
            public void onResult(int offset) {
                result = offset;
            }
        });
        for (int i = 0; i < 200 && result == null && !ticked; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return result;
    }

    @Test
    public void syncKeepsTheAgreeingOffsetsAndDropsTheStrayOnes() {
        FlashStandIn flash = FlashStandIn.connect();
        // the answer to the first write only starts the count
        assertEquals(7, (int) sync(flash, 500, 7, 9, 7, 12, 30));        // a repeated offset wins at once
        assertEquals(42, (int) sync(flash, 0, 40, 41, 43, 250, 42));     // one slow answer is dropped
        assertEquals(102, (int) sync(flash, 0, 100, 101, 103, 110, 111)); // the two high ones are dropped
        assertEquals(-20, (int) sync(flash, 0, -300, -20, -21, -19, -22)); // the low one is dropped too
        assertFalse(ticked);
    }

    @Test
    public void flashThatDoesNotAnswerFailsTheSync() {
        FlashStandIn flash = FlashStandIn.connect();
        flash.setEcho(false);
        assertEquals(null, sync(flash, 0));
        assertTrue(ticked);
    }
}
