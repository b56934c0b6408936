package com.mimetra.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The launcher's part under Robolectric (not part of the test suite): starts GameActivity from the
// package's launch intent, runs the start, and prints what a user would see.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.mimetra.h5")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage()
                : shadowOf(dialog).getTitle()));
        System.out.println("web view loaded: " + shadowOf((WebView) activity.mBrowser.getView()).getLastLoadedUrl());
        Thread.sleep(1000); // lets the runtime report reach the server
    }
}
