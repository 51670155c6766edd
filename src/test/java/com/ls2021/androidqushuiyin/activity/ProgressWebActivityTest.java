/*
 * Checks that ProgressWebActivity.start opens a page showing the given title and loading the given
 * url. The intent is recorded on the application's shadow and then used to build the activity.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressWebActivityTest {

    @Test
    public void opensTheAgreementPageWithItsTitle() {
        // Called with the application context, so the started intent is recorded on the
        // application shadow rather than on an activity.
        ProgressWebActivity.start(RuntimeEnvironment.getApplication(), "用户协议", ZZApplication.YhXieYi);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ProgressWebActivity activity = Robolectric.buildActivity(ProgressWebActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) activity.findViewById(R.id.tv_base_title)).getText().toString());
        // The WebView shadow records the last url passed to it, here the user agreement address
        // from ZZApplication.
        assertEquals(ZZApplication.YhXieYi, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
