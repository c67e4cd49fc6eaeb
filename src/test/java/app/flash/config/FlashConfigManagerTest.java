/*
 * Checks the fallback path: a phone whose table file name is built but not shipped loads the
 * default timing table. The lookups by exposure, lens and flash mode then read their values back
 * from that table.
 */
package app.flash.config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Robolectric supplies the application context that loadIfNeeded reads the table through.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashConfigManagerTest {

    @Test
    public void phoneWithoutItsOwnTableGetsTheDefaultOne() {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("SM-G950F");
        assertEquals("samsung_SM_G9500.json", DeviceModel.getFlashJsonName()); // not shipped
        // The application's own start may already have loaded a table; clearing the static field
        // makes loadIfNeeded load it again.
        ReflectionHelpers.setStaticField(FlashConfigManager.class, "settings", null); // as on a fresh start
        FlashConfigManager table = FlashConfigManager.getInstance();
        table.loadIfNeeded(RuntimeEnvironment.getApplication());
        // Lens 1 lists four exposures and lens 0 only two, so each lookup needs the lens as well
        // as the exposure.
        assertEquals(Arrays.asList("1/15", "1/30", "1/60", "1/100"), table.getNames(1));
        assertEquals(Arrays.asList("1/30", "1/60"), table.getNames(0));
        assertEquals(0, table.getFlashStart());
        assertEquals(0, table.getPictureSize("1/60", 1));
        assertEquals(3, table.getConsecutiveNumber("1/60", 1));
        assertEquals(2, table.getSaveNumber("1/60", 1));
        assertEquals(50, table.getFlashTimeByMode("1/60", "GDB6", 1));
        assertEquals(60, table.getFlashTimeByMode("1/60", "Ami", 1));
        assertEquals(70, table.getFlashTimeByMode("1/60", "GDBH", 1));
        // A flash mode name outside the known set gives -1 instead of throwing.
        assertEquals(-1, table.getFlashTimeByMode("1/60", "XYZ", 1));
    }
}
