/*
 * Robolectric tests that launch GameActivity from the package's launch intent and check its
 * start-up, loading dialog, network retry, link handling, JavaScript bridge, back handling,
 * teardown and restart. The main looper is paused, so each test advances it with idle to let
 * delayed work run. The tests read the platform WebView inside the X5 wrapper through
 * ShadowWebView. launch keeps the ActivityController in a field so that a test can later drive
 * pause, stop and destroy.
 */
package com.mimetra.h5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mimetra.sdk.html5apk.SDKConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    static Intent launchIntent() {
        // Resolves the launcher activity declared for com.mimetra.h5; lateStartRestartsTheApp also
        // compares the restart alarm's intent against it.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mimetra.h5");
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ActivityController<GameActivity> controller;

    GameActivity launch() {
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(GameActivity.class, launchIntent()).setup();
        return controller.get();
    }

    GameActivity launchLoaded() {
        GameActivity activity = launch();
        // The 700 ms matches networkUpLoadsTheLoginPage, where mBrowser is still null right after
        // launch and the login page has loaded after this wait.
        idle(700);
        return activity;
    }

    static android.webkit.WebView child(GameActivity activity) {
        // Shadows exist only for platform views, so the tests inspect the WebView that the
        // wrapper's getView returns.
        return (android.webkit.WebView) activity.mBrowser.getView();
    }

    static ShadowWebView web(GameActivity activity) {
        return shadowOf(child(activity));
    }

    static WebViewClient client(GameActivity activity) {
        return web(activity).getWebViewClient();
    }

    static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    static String loadingMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog is no longer a showing ProgressDialog, which is how
        // the tests detect that loading was dismissed or replaced.
        return dialog instanceof ProgressDialog && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
    }

    @Test
    public void launchIsFullScreenAndReportsTheDevice() throws Exception {
        BlockingQueue<String> reports = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/controller/pt.php", exchange -> {
            reports.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends no response body; the reply's content doesn't matter to this
            // test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Set before launch, so the device facts gathered at start-up pick up this ID.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            GameActivity activity = launch();

            int flags = activity.getWindow().getAttributes().flags;
            assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            // The report is posted from a background thread, so the test waits up to ten seconds
            // for it.
            String report = reports.poll(10, TimeUnit.SECONDS);
            assertEquals("POST " + WebviewUtils.getReportData(), report);
            // The adjacent "package=…&app_version=1.0" pair relies on PhoneInfo inserting
            // app_version right after package.
            assertTrue(report, report.contains("model=robolectric") && report.contains("package=com.mimetra.h5&app_version=1.0")
                    && report.contains("android_id=a1b2c3") && report.contains("screen=320x470"));
        } finally {
            // Stopping the server in finally frees port 80 for later tests even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /**
     * Right after launch the loading dialog shows and mBrowser is still null; after 700 ms the
     * view has JavaScript, the JsCallNative bridge, full screen height and the login URL, and no
     * restart alarm has been set.
     */
    @Test
    public void networkUpLoadsTheLoginPage() {
        GameActivity activity = launch();
        assertEquals("登录加载中，请稍等...", loadingMessage());
        assertNull(activity.mBrowser);

        idle(700);
        ShadowWebView web = web(activity);
        assertTrue(activity.mBrowser.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("JsCallNative") instanceof JSCallNative);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, activity.mBrowser.getLayoutParams().height);
        String url = web.getLastLoadedUrl();
        assertEquals(WebviewUtils.getLoginURL(), url);
        // getQueryParameter decodes the value, so data must match the unencoded report text.
        Uri uri = Uri.parse(url);
        assertEquals(SDKConfig.GAME_ID, uri.getQueryParameter("game_id"));
        assertEquals(SDKConfig.GAME_KEY, uri.getQueryParameter("game_key"));
        assertEquals(WebviewUtils.getReportData(), uri.getQueryParameter("data"));
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /**
     * With no active network the launch shows a retry dialog instead of a browser; retrying while
     * still offline keeps it open, and once the network is back a retry closes it and loads the
     * login page.
     */
    @Test
    public void networkDownAsksToRetryUntilItIsUp() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the real network can be restored later in the test.
        android.net.NetworkInfo up = connectivity.getActiveNetworkInfo();
        // A null active NetworkInfo makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GameActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请确认网络正常后重试", text(shadowOf(dialog).getView()));
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(700);
        assertTrue(dialog.isShowing());
        assertNull(activity.mBrowser);

        shadowOf(connectivity).setActiveNetworkInfo(up);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("登录加载中，请稍等...", loadingMessage());
        idle(700);
        assertEquals(WebviewUtils.getLoginURL(), web(activity).getLastLoadedUrl());
    }

    /**
     * Each listed link, including an http URL on another host, must be consumed and handed to
     * another app through ACTION_VIEW, while the local game URL loads in place.
     */
    @Test
    public void navigationOpensAppLinksAndLoadsTheRestInPlace() {
        GameActivity activity = launchLoaded();
        android.webkit.WebView view = child(activity);
        for (String link : new String[] {"weixin://pay?x=1", "alipays://platformapi", "mailto://a@b.c", "tel://10086", "mqqopensdkapi://bizAgent", "http://elsewhere.example/page"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(view, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        // Confirms that the app link was not also loaded into the view.
        assertNotEquals("weixin://pay?x=1", web(activity).getLastLoadedUrl());

        // A non-default alpha makes the reset to fully opaque observable.
        activity.mBrowser.setAlpha(0.5f);
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "http://localhost/h5/game.html?H5EnterGame=2"));
        assertEquals(1f, activity.mBrowser.getAlpha(), 0f);
        assertEquals("http://localhost/h5/game.html?H5EnterGame=2", web(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * An ordinary resource leaves the loading dialog up even after 200 ms; a resource URL
     * containing H5EnterGame=1 closes it within 100 ms.
     */
    @Test
    public void gameLoadedDismissesTheLoadingDialog() {
        GameActivity activity = launchLoaded();
        client(activity).onLoadResource(child(activity), "http://localhost/h5/a.js");
        idle(200);
        assertEquals("登录加载中，请稍等...", loadingMessage());

        client(activity).onLoadResource(child(activity), "http://localhost/h5/game.html?H5EnterGame=1");
        idle(100);
        assertNull(loadingMessage());
    }

    /**
     * Minimal request stub; mainFrame decides whether an error counts as a page error or a
     * sub-resource error.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/h5/login.html"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A host lookup failure, used as the load error in both error tests.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * A main-frame error shrinks the view to 1x1 pixels, drops the loading dialog and offers a
     * retry. The retry reloads once, and the view returns to full width with an opaque black
     * background only when a resource other than login.html loads.
     */
    @Test
    public void loadErrorShrinksTheViewAndRetryReloadsToFullScreen() {
        GameActivity activity = launchLoaded();
        client(activity).onReceivedError(child(activity), request(true), ERROR);
        assertEquals(1, activity.mBrowser.getLayoutParams().width);
        assertEquals(1, activity.mBrowser.getLayoutParams().height);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请确认网络正常后重试", text(shadowOf(dialog).getView()));
        idle(100);
        assertNull(loadingMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("登录加载中，请稍等...", loadingMessage());
        assertEquals(1, web(activity).getReloadInvocations());

        // Loading login.html itself is not enough to restore the size.
        client(activity).onLoadResource(child(activity), "http://localhost/h5/login.html");
        assertEquals(1, activity.mBrowser.getLayoutParams().width);
        client(activity).onLoadResource(child(activity), "http://localhost/h5/a.js");
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.mBrowser.getLayoutParams().width);
        assertEquals(0xff000000, web(activity).getBackgroundColor());
    }

    /**
     * A sub-resource error must not open any dialog or change the view's width; assertSame checks
     * that the latest dialog is still the earlier one.
     */
    @Test
    public void subResourceErrorShowsNoDialog() {
        GameActivity activity = launchLoaded();
        Dialog before = ShadowDialog.getLatestDialog();
        client(activity).onReceivedError(child(activity), request(false), ERROR);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.mBrowser.getLayoutParams().width);
    }

    static JSCallNative bridge(GameActivity activity) {
        // Fetches the object registered as the JavaScript interface named JsCallNative.
        return (JSCallNative) web(activity).getJavascriptInterface("JsCallNative");
    }

    /**
     * setTransparent(false) makes the view opaque with a black background and closes the loading
     * dialog; setTransparent(true) then clears the background to fully transparent.
     */
    @Test
    public void setTransparentFinishesTheLoadAndSetsTheBackground() {
        GameActivity activity = launchLoaded();
        activity.mBrowser.setAlpha(0.5f);
        bridge(activity).setTransparent(false);
        assertEquals(1f, activity.mBrowser.getAlpha(), 0f);
        assertEquals(0xff000000, web(activity).getBackgroundColor());
        idle(100);
        assertNull(loadingMessage());

        bridge(activity).setTransparent(true);
        assertEquals(0, web(activity).getBackgroundColor());
    }

    /**
     * GetStar hands app links to other apps and opens other URLs in PayActivity, turning the
     * string "true" or "false" into the isHidden extra.
     */
    @Test
    public void getStarOpensAppLinksAndStartsThePayPage() {
        GameActivity activity = launchLoaded();
        bridge(activity).GetStar("alipays://platformapi/startapp", "false");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp", intent.getDataString());

        bridge(activity).GetStar("http://localhost/pay?order=7", "true");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/pay?order=7", intent.getStringExtra("data"));
        assertTrue(intent.getBooleanExtra("isHidden", false));

        bridge(activity).GetStar("http://localhost/pay?order=8", "false");
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isHidden", true));

        // From here on Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves; the test expects GetStar to absorb it and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge(activity).GetStar("weixin://wap/pay?prepayid=1", "false");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Back and home both open the leave dialog instead of leaving, and onKeyDown returns false for
     * back; the negative button closes the dialog and keeps the activity, while the positive one
     * finishes it.
     */
    @Test
    public void backAsksBeforeLeaving() {
        GameActivity activity = launchLoaded();
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", text(shadowOf(dialog).getCustomTitleView()));
        assertEquals("离线也升级，下次登录有惊喜哦！", text(shadowOf(dialog).getView()));
        assertEquals("我再玩会", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("去意已决", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeEmptiesAndDestroysTheWebView() {
        GameActivity activity = launchLoaded();
        // Kept before teardown, because mBrowser is null afterwards.
        ShadowWebView web = web(activity);
        bridge(activity).setTransparent(true);
        // After teardown the test expects the view emptied with blank data, its history cleared,
        // the view destroyed and the field nulled.
        controller.pause().stop().destroy();
        assertEquals("", web.getLastLoadDataWithBaseURL().data);
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(web.wasDestroyCalled());
        assertNull(activity.mBrowser);
    }

    @Test
    public void activityResultsReachTheirListener() {
        GameActivity activity = launchLoaded();
        Intent[] got = new Intent[1];
        // The singleton keeps this registration; the result for code 9 has no listener and must
        // not reach it.
        ActivityResultManager.getInstance().register(7, (resultCode, data) -> got[0] = data);
        Intent data = new Intent().putExtra("paid", true);
        activity.onActivityResult(7, Activity.RESULT_OK, data);
        activity.onActivityResult(9, Activity.RESULT_OK, new Intent());
        assertSame(data, got[0]);
    }

    @Test
    public void lateStartRestartsTheApp() throws Exception {
        GameActivity activity = launch();
        idle(250);
        // Reads the private start timestamp by reflection so it can be moved 600001 ms into the
        // past, one millisecond beyond ten minutes.
        java.lang.reflect.Field start = GameActivity.class.getDeclaredField("m_X5StartTime");
        start.setAccessible(true);
        start.setLong(activity, start.getLong(activity) - 600001);
        // After this further wait the test expects an RTC alarm carrying the launch intent and the
        // process killed, that is, a restart.
        idle(500);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(shadowOf(alarm.operation).getSavedIntent().filterEquals(launchIntent()));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
