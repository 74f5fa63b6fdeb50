/*
 * Launches SdkActivity directly with position extras and checks two behaviours. At the link
 * position it loads the given address in a WebView and finishes with an address as its result once
 * the page leaves for a non-http scheme. The back key finishes the activity unless the cancelable
 * extra is false.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.ResourceIds.IdRes;

import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's host activity: the link screen's result and the back key of a screen that can't be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SdkActivityTest {

    /**
     * Builds the intent for one position; each test chains its other extras on, and leaving out
     * KEY_CANCELABLE counts as cancelable, as the second test shows.
     */
    private static Intent at(int position) {
        return new Intent(RuntimeEnvironment.getApplication(), SdkActivity.class).putExtra(SdkActivity.KEY_POSITION, position);
    }

    @Test
    public void linkScreenHandsBackTheAddressThePageLeavesFor() {
        SdkActivity activity = Screen.launch(SdkActivity.class,
                at(SdkActivity.POSITION_LINK).putExtra(SdkActivity.KEY_LINK, "http://127.0.0.1/oauth"));
        WebView web = (WebView) ((ViewGroup) activity.findViewById(IdRes.dcn_sdk_content)).getChildAt(0);
        assertEquals("http://127.0.0.1/oauth", shadowOf(web).getLastLoadedUrl());
        // An http address stays in the WebView (false) and the activity keeps running, while the
        // custom-scheme address below is taken over and returned as RESULT_URL with RESULT_OK.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
        assertFalse(activity.isFinishing());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weiboconnect://back?openid=7"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("weiboconnect://back?openid=7", shadowOf(activity).getResultIntent().getStringExtra(SdkActivity.RESULT_URL));
    }

    @Test
    public void backKeyClosesOnlyACancelableScreen() {
        // With cancelable false the back key is ignored; the second screen, without the extra,
        // closes on it.
        SdkActivity fixed = Screen.launch(SdkActivity.class, at(SdkActivity.POSITION_LINK).putExtra(SdkActivity.KEY_CANCELABLE, false));
        fixed.onBackPressed();
        assertFalse(fixed.isFinishing());

        SdkActivity free = Screen.launch(SdkActivity.class, at(SdkActivity.POSITION_LINK));
        free.onBackPressed();
        assertTrue(free.isFinishing());
    }
}
