/*
 * Checks the splash screen. On first launch it shows a privacy dialog: agreeing stores
 * IS_AGREE_PRIVACY_PROTOCOL, sets isShowAd from the backend and opens the main screen, and
 * refusing just finishes. Once consent is stored, later launches skip the dialog. mainStartedBy
 * waits for the splash to finish and returns the intent it started. The last test points serverUrl
 * at an unreachable address so the startup call fails and a refresh button and hint appear. It
 * then restores the address and retries.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    private Intent mainStartedBy(SplashActivity splash) throws Exception {
        // The splash leaves only after its startup request completes, so the test polls for
        // finishing before reading the started intent.
        TestSupport.waitFor(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAgreeSavesConsentAndOpensTheMainScreen() throws Exception {
        // Starting from false makes the later check prove that the agreed launch turned the flag
        // on.
        ZZApplication.isShowAd = false;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        assertEquals(NewMainActivity.class.getName(), mainStartedBy(splash).getComponent().getClassName());
        assertTrue(new SharedPreferencesSettings(splash).getPreferenceValue("IS_AGREE_PRIVACY_PROTOCOL", false));
        assertTrue("the stand-in's ad switch is on", ZZApplication.isShowAd);

        // Clearing the recorded dialogs lets a null result below show that the second launch
        // opened none.
        ShadowDialog.reset();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull("later launches skip the dialog", ShadowDialog.getLatestDialog());
        assertEquals(NewMainActivity.class.getName(), mainStartedBy(later).getComponent().getClassName());
    }

    @Test
    public void disagreeClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedAdCallShowsTheRefreshButtonWhichRetries() throws Exception {
        String backend = ZZApplication.serverUrl;
        // Nothing listens on port 1 of the local host, so the request fails quickly with a refused
        // connection.
        ZZApplication.serverUrl = "http://127.0.0.1:1/";
        // Stored consent skips the privacy dialog, so the failing request starts right away.
        new SharedPreferencesSettings(ZZApplication.getInstance()).setPreferenceValue("IS_AGREE_PRIVACY_PROTOCOL", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View refresh = splash.findViewById(R.id.btn_refresh);
        TestSupport.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_hint).getVisibility());

        // The original address is restored before the retry, so the retried request reaches the
        // backend and the main screen opens.
        ZZApplication.serverUrl = backend;
        refresh.performClick();
        assertEquals(NewMainActivity.class.getName(), mainStartedBy(splash).getComponent().getClassName());
    }
}
