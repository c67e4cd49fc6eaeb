/*
 * Robolectric tests that build MainActivity and PrivacyPolicyActivity and check what launching
 * them does: the download service starts, screen metrics are set, the consent dialog behaves, and
 * the privacy page loads for the locale. Each MainActivity test calls start(), so onCreate and the
 * rest of the lifecycle have run before any assertion. The consent answer persists between two
 * start() calls in the same test, which is what the second half of the consent test relies on. The
 * screen figures are static fields on MainActivity, read directly after launch.
 */
package com.Zenvevia.GodoxPhoto.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.setting.PrivacyPolicyActivity;
import com.Zenvevia.GodoxPhoto.updateapp.DownloadService;
import com.Zenvevia.GodoxPhoto.views.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() drives create, start, resume and visible, so launch side effects such as the consent
     * dialog and service start already exist when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherFillsTheScreenFiguresAndStartsTheDownloadService() {
        MainActivity activity = start();
        List<String> started = new ArrayList<>();
        // Services are compared by class name, so other started services or their order do not
        // affect the check.
        for (Intent service : shadowOf(activity).getAllStartedServices()) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(DownloadService.class.getName()));
        assertTrue(MainActivity.screenWidth > 0);
        assertTrue(MainActivity.screenHeight > 0);
        assertTrue(MainActivity.density > 0);
        // Integer division, so a width of 1080 must give exactly 270.
        assertEquals(MainActivity.screenWidth / 4, MainActivity.gridImageSize);
        assertNotNull(activity.findViewById(R.id.main_flash));
    }

    @Test
    public void firstStartAsksForConsentAndAgreeIsKept() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyPolicyDialog && dialog.isShowing());
        // Confirming should both dismiss the dialog and clear the first-start flag checked below.
        dialog.findViewById(R.id.rl_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(PrivacyPolicyDialog.isFirstStart(org.robolectric.RuntimeEnvironment.getApplication()));

        // Clearing the latest-dialog record means the null below proves the second launch showed
        // no dialog, rather than the first dialog being found again.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theConsentLinkOpensThePrivacyPage() {
        MainActivity activity = start();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        Spanned text = (Spanned) message.getText();
        // Fires the first clickable span in the message directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        // Default 0 tells a missing extra apart from the expected value 1.
        assertEquals(1, intent.getIntExtra(PrivacyPolicyActivity.GO_KEY, 0));
    }

    @Test
    public void refuseClosesTheApp() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPageOpensForTheLocale() {
        // With no locale qualifier, the default test configuration is expected to pick the English
        // page.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PrivacyPolicyActivity.class);
        intent.putExtra(PrivacyPolicyActivity.GO_KEY, 1);
        ActivityController<PrivacyPolicyActivity> controller = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/privacy_policy/privacy_policy_en.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void privacyPageInSimplifiedChinese() {
        // No GO_KEY extra here; the zh-rCN qualifier alone sets the language.
        ActivityController<PrivacyPolicyActivity> controller = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/privacy_policy/privacy_policy_zh.html", shadowOf(webView).getLastLoadedUrl());

        // Newer systems add the script after the region: "zh_CN_#Hans".
        Locale.setDefault(new Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("CN").build());
        // A fresh activity is built so it reads the new default locale; the same page is expected,
        // so the choice must tolerate the script tag.
        webView = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/privacy_policy/privacy_policy_zh.html", shadowOf(webView).getLastLoadedUrl());
    }
}
