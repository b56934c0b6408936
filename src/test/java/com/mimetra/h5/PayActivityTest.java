/*
 * Starts PayActivity with explicit "data" and "isHidden" extras and checks the page load, the
 * view's visibility and how the web view client routes links.
 */
package com.mimetra.h5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private static PayActivity pay(String url, boolean hidden) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("data", url).putExtra("isHidden", hidden);
        // setup runs the full start, so onCreate has already loaded the URL when this returns.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @Test
    public void payPageLoadsItsURLShownOrHidden() {
        PayActivity shown = pay("http://localhost/pay?order=1", false);
        WebView view = (WebView) shown.mBrowser.getView();
        assertEquals("http://localhost/pay?order=1", shadowOf(view).getLastLoadedUrl());
        assertTrue(shown.mBrowser.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, shown.mBrowser.getVisibility());

        PayActivity hidden = pay("http://localhost/pay?order=2", true);
        assertEquals("http://localhost/pay?order=2", shadowOf((WebView) hidden.mBrowser.getView()).getLastLoadedUrl());
        // Hidden only has to mean not VISIBLE, not one particular invisible state.
        assertNotEquals(View.VISIBLE, hidden.mBrowser.getVisibility());
    }

    @Test
    public void appLinksOnThePayPageOpenTheApp() {
        PayActivity activity = pay("http://localhost/pay?order=3", true);
        WebView view = (WebView) activity.mBrowser.getView();
        // The weixin link is consumed and handed off through ACTION_VIEW; the http link after it
        // loads in the same view and starts nothing.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=9"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?prepayid=9", intent.getDataString());

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/pay/step2"));
        assertEquals("http://localhost/pay/step2", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With unresolved intents now throwing ActivityNotFoundException, the client must still
        // catch it and report the link as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=10"));
    }
}
