package com.Zenvevia.GodoxPhoto.activitys.setting;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.testing.FlashStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.prefs.SetDataPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The password check after connecting and the password change, against the flash stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    private static PasswordActivity open(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class);
        // The caller's name selects the mode: "scan_activity" checks the password, and
        // "setting_activity" changes it.
        intent.putExtra("activity_name", from);
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    /** The text of the last toast (the app's toasts are custom views). */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    private static void submit(PasswordActivity screen, String password) throws InterruptedException {
        // xUtils drops an @Event click that comes within 300 ms (real time) of the previous one.
        Thread.sleep(300);
        ((EditText) screen.findViewById(R.id.password_text)).setText(password);
        screen.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void theRightPasswordIsAcceptedAndAWrongOneRefused() throws InterruptedException {
        FlashStandIn flash = FlashStandIn.connect();
        flash.setPassword("123456");
        PasswordActivity screen = open("scan_activity");

        submit(screen, "654321");
        List<String> sent = flash.writtenTexts();
        // The wrong password goes out once as a Psub text; the refusal toast shows and the screen
        // stays open.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith(",Psub,654321"));
        assertEquals(screen.getString(R.string.sixSectionWord5), toast());
        assertFalse(screen.isFinishing());

        submit(screen, "123456");
        flash.writtenFrames();
        assertEquals(screen.getString(R.string.sixSectionWord4), toast());
        // Only the accepted password closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyOrShortPasswordIsRefusedBeforeSending() throws InterruptedException {
        FlashStandIn flash = FlashStandIn.connect();
        PasswordActivity screen = open("scan_activity");
        // A blank entry and a five-digit entry are each refused with their own toast, and neither
        // is written to the flash.
        submit(screen, " ");
        assertEquals(screen.getString(R.string.sixSectionWord1), toast());
        submit(screen, "12345");
        assertEquals(screen.getString(R.string.twoSectionWord10), toast());
        assertTrue(flash.writtenFrames().isEmpty());
    }

    @Test
    public void anAcceptanceWhoseTimeCodeIsStaleIsRefused() throws InterruptedException {
        FlashStandIn flash = FlashStandIn.connect();
        flash.setClockOffset(-30);
        PasswordActivity screen = open("scan_activity");
        submit(screen, flash.getPassword());
        flash.writtenFrames();
        assertEquals(screen.getString(R.string.sixSectionWord5), toast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void changingThePasswordSendsPsetAndKeepsItWhenTheFlashConfirms() throws InterruptedException {
        FlashStandIn flash = FlashStandIn.connect();
        PasswordActivity screen = open("setting_activity");
        submit(screen, "246810");
        // Nothing is sent until the dialog is confirmed.
        assertTrue(flash.writtenFrames().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();

        List<String> sent = flash.writtenTexts();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith(",Pset,246810"));
        assertEquals("246810", flash.getPassword());
        assertEquals(screen.getString(R.string.sixSectionWord3), toast());
        assertEquals("246810", SetDataPrefs.readString(screen, "PASSWORD"));
        assertTrue(screen.isFinishing());
    }
}
