/*
 * Opens GroupListActivity and ChannelActivity with type false, the way the LED screen opens them,
 * and checks that each is titled LED. The group test clicks grid cells and compares the exact
 * frames that FlashStandIn received. It then goes back and reads the result code and the groups
 * JSON. The channel test checks the 16 cells, the mark on the incoming channel, and the result of
 * a pick.
 */
package com.Zenvevia.GodoxPhoto.activitys.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group list and channel screens in their LED mode, as the LED screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class GroupListChannelLedTest {

    /**
     * The cell view comes from the adapter itself, so a click works without the grid having laid
     * out any children.
     */
    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    private static String leftTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.left_title)).getText().toString();
    }

    @Test
    public void groupListSwitchesLedGroupsOffAndOn() {
        FlashStandIn flash = FlashStandIn.connect();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class);
        intent.putExtra("groups", "{\"0\":true}");
        intent.putExtra("models", "");
        intent.putExtra("type", false);
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("LED", leftTitle(list));

        // Group 0 arrives shown in the groups extra. clearFrames between the two clicks makes
        // get(0) hold only the frame written by the second click.
        click(grid, 0);
        assertArrayEquals(new byte[]{(byte) 0xf0, (byte) 0xd1, 0x03, 0x01, (byte) 0xff, 0x2a, (byte) 0xee}, flash.writtenFrames().get(0));
        flash.clearFrames();
        click(grid, 1);
        assertArrayEquals(new byte[]{(byte) 0xf0, (byte) 0xd1, 0x03, 0x02, 0x32, 0x2a, 0x22}, flash.writtenFrames().get(0));

        // Leaving by back returns code 101. The returned groups JSON holds only group 1, so
        // clicking shown group 0 removed it and clicking group 1 added it.
        list.onBackPressed();
        assertEquals(101, shadowOf(list).getResultCode());
        assertEquals("{\"1\":true}", shadowOf(list).getResultIntent().getStringExtra("groups"));
    }

    @Test
    public void channelOffersSixteenAndReturnsThePick() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("type", false);
        intent.putExtra("channel", 3);
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        GridView grid = channels.findViewById(R.id.gridview);
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals("LED", leftTitle(channels));
        // Channel 3 came in the intent, so zero-based cell 2 is the one expected to carry the
        // orange circle background.
        TextView third = (TextView) grid.getAdapter().getView(2, null, grid);
        assertEquals("3", third.getText().toString());
        assertEquals(R.drawable.circle_orange, shadowOf(third.getBackground()).getCreatedFromResId());

        // Position 15 returns channel 16, so channels are numbered from one. A single pick
        // finishes the screen with code 100.
        click(grid, 15);
        assertTrue(channels.isFinishing());
        assertEquals(100, shadowOf(channels).getResultCode());
        assertEquals(16, shadowOf(channels).getResultIntent().getIntExtra("channel", 0));
    }
}
