/*
 * Hosts a full-screen X5WebView that loads the game's login page and links it to native code.
 * onCreate reports device info, then CheckNet either shows a blocking retry dialog while offline
 * or, once online, shows a loading spinner and 200 ms later (plus a further 500 ms) builds the
 * view, registers JSCallNative and loads WebviewUtils.getLoginURL(). The flag bLoadFinish ties the
 * parts together: a marked resource URL, the page's transparency call or a load error sets it, the
 * spinner poll waits for it, and onDestroy ends the process while it is still false. Load errors
 * shrink the view and offer a reload, and Back or Home asks before finishing.
 */
package com.mimetra.h5;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.webview.utils.X5WebView;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class GameActivity extends Activity {
    /**
     * Static handle to the live instance, set in onCreate; JSCallNative uses it as the class
     * context for PayActivity and the exit dialog finishes through it.
     */
    public static GameActivity m_this = null;
    private TextView textView;
    public  X5WebView mBrowser;
    /**
     * True once the page is ready or has failed; it stops the DismissDlg poll and decides whether
     * onDestroy kills the process. initViewData and the reload button clear it.
     */
    private boolean bLoadFinish;
    /**
     * Counts onLoadResource calls, and the resize runs when it reads 1. onCreate sets it to 2 so
     * the first load skips the resize, while the reload button sets 0 so the second resource after
     * a reload triggers it (0 becomes 1, then the next call sees 1). Being static, it outlives a
     * single instance.
     */
    private static int mloadCount = 0;
    /**
     * Main-thread handler that schedules CheckX5.
     */
    Handler m_handler = new Handler();
    private long m_X5StartTime; //X5启动的时间
    private AlertDialog normalDialog = null;
    /**
     * Spinner shown while the page loads; CreateDlg checks it for null, so at most one is created
     * at a time.
     */
    ProgressDialog mLoadingDLg = null;
    ProgressDialog m_x5LoadingDLg = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or Android throws; this drops
        // the title bar and keeps the window full-screen and awake.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout is looked up by name at run time instead of through the R class.
        int id = getResources().getIdentifier("activity_game","layout",getPackageName());
        setContentView( id);
        m_this = this;
        mloadCount = 2;
        // Must run before the page URL is built, because it triggers WebviewUtils.reportRuntime,
        // which fills the data value that getLoginURL appends.
        WebviewUtils.initPhoneInfo(getApplicationContext(), getWindowManager());

        CheckNet();
    } 
    long firstClickBack;

    /**
     * Builds an exit confirmation dialog with custom title and message views; the builder gets
     * null listeners, so the real exit action is attached only after show.
     */
    public void dialog_Exit(Context context) {
        /*** 这段是修改弹出框中标题等的样式 ****/
        TextView title = new TextView(this);
        title.setText("温馨提示");
        title.setTextColor(Color.DKGRAY);
        title.setPadding(10, 35, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(23);

        TextView msg = new TextView(this);
        msg.setText("离线也升级，下次登录有惊喜哦！");
        msg.setTextColor(Color.DKGRAY);
        msg.setPadding(10, 35, 10, 10);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(16);

        /*** 这段是弹出框的各种设置 ****/
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setView(msg)                               // 设置内容视图
                .setCustomTitle(title)                      // 设置自定义的标题
                .setPositiveButton("去意已决", null)     // 第一个按钮
                .setNegativeButton("我再玩会", null)     // 第二个按钮

                .create()
                ;
                // Buttons and the title divider exist only after show(), so styling and the
                // positive listener must come afterwards.
                dialog.show();

        //修改分割线和按钮颜色
        try{
            // Looks up the platform title divider by name; if it is absent, findViewById returns
            // null and the divider step is skipped.
            int dividerID = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            Log.i("DEMO", String.valueOf(dividerID));
            View divider = dialog.findViewById(dividerID);
            if (divider != null) {
                divider.setBackgroundColor(Color.TRANSPARENT);
                divider.setVisibility(View.VISIBLE);
            }
            Button mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mPositiveButton.setTextColor(Color.rgb(40, 141, 254));
            mPositiveButton.setTextSize(18);
            // Setting the listener after show replaces the automatic dismissal, which is why the
            // click dismisses the dialog explicitly before finishing the activity.
            mPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    m_this.finish();
                }
            });
            // The negative button keeps the builder's null listener, so it only closes the dialog
            // and play continues.
            Button mNegativeButton= dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            mNegativeButton.setTextColor(Color.rgb(40, 141, 254));
            mNegativeButton.setTextSize(18);
        }
        catch( Exception e )
        {
            // Styling failures are only logged, since the dialog is already showing.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a press (repeat count 0) opens the dialog, so holding the key
        // does not open several; these keys skip super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK ||
                (keyCode == KeyEvent.KEYCODE_HOME)) && event.getRepeatCount() == 0) {

            dialog_Exit( this);
            return false;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mBrowser != null) {
            // The game page is replaced by an empty document and its history cleared before the
            // view is destroyed and the reference dropped.
            mBrowser.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);

            mBrowser.clearHistory();

            mBrowser.destroy();
            mBrowser = null;
        }
        // If loading never finished (no marker, no transparency call, no error), the whole process
        // is ended rather than just this activity.
        if( !bLoadFinish ) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    /**
     * Returns false when the service or an active network is missing; otherwise the active network
     * must be both available and connected.
     */
    public boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null && connManager.getActiveNetworkInfo() != null) {
            return (connManager.getActiveNetworkInfo().isAvailable() && connManager.getActiveNetworkInfo().isConnected());
        }
        return false;
    }

    /**
     * Checks every 50 ms on a new main-thread Handler and dismisses the spinner only when it
     * exists and bLoadFinish is true; otherwise it re-posts itself and keeps checking.
     */
    public void DismissDlg() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mLoadingDLg != null && bLoadFinish) {
                    mLoadingDLg.dismiss();
                    mLoadingDLg = null;
                }
                else {
                    DismissDlg();
                }

            }

        }, 50);

    }

    /**
     * Creates and shows the spinner only when none exists, at 80% window opacity, then starts the
     * DismissDlg poll that will close it.
     */
    public void CreateDlg() {
        if (mLoadingDLg == null) {
            mLoadingDLg = new ProgressDialog(GameActivity.this, ProgressDialog.THEME_HOLO_DARK);
            mLoadingDLg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            Window  window = mLoadingDLg.getWindow();
            WindowManager.LayoutParams lp =  window.getAttributes();
            lp.alpha = 0.8f;
            window.setAttributes(lp);

            mLoadingDLg.setMessage("登录加载中，请稍等...");
            mLoadingDLg.setCancelable(true);
            mLoadingDLg.show();
            DismissDlg();
        }

    }

    /**
     * 初始化视图控件元素
     * 增加 X5 WebView
     */
    private void initViewElment() {
        // Sizes the view to the display's pixel width and height instead of leaving MATCH_PARENT,
        // then layers it over the inflated layout with addContentView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 增加 X5WebView
        params.width = width;
        params.height = height;
        mBrowser = new X5WebView(this, null);

        // indexOf(...) <= 0 holds when the marker is absent (-1) or sits at index 0; only then,
        // and when config TRANSPARENT is 1, does the view start with a transparent background.
        if( WebviewUtils.getLoginURL().indexOf("h5applog") <= 0  &&  "1".equals( WebviewUtils.GetValue("TRANSPARENT")) )
            mBrowser.setBackgroundColor(Color.TRANSPARENT);

        mBrowser.setLayoutParams(params);
        addContentView(mBrowser, params);
    }

    /**
     * 开启 JavaScript，注册 JS 接口并加载登录页面
     */
    private void initViewData() {

        WebSettings webSetting = mBrowser.getSettings();
        // Cleared so the spinner stays up for this load.
        bLoadFinish = false;

        webSetting.setJavaScriptEnabled(true);
        // Exposes JSCallNative to page scripts under the name JsCallNative; JavaScript is enabled
        // first so the page can reach it.
        mBrowser.addJavascriptInterface(new JSCallNative(this), "JsCallNative");

        Log.d("initViewData", "-----viewLoadData:gameView will load url-" + WebviewUtils.getLoginURL());
        // Loads before viewLoadData installs the WebViewClient, because CheckX5 calls initViewData
        // first.
        mBrowser.loadUrl(WebviewUtils.getLoginURL());
    }

    /**
     * Replaces the view's layout params with a centered pixel size; the error handlers pass 1x1 to
     * hide the page, and onLoadResource restores the full display size.
     */
    private void setWebviewSize(int width,int height)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        params.width = width;
        params.height = height;
        mBrowser.setLayoutParams(params);
    }

    /**
     * Non-cancelable network-error dialog whose only way out is the retry button.
     */
    public void dialog_Reload(Context context) {
        /*** 这段是修改弹出框中标题等的样式 ****/
        TextView title = new TextView(this);
        title.setText("温馨提示");
        title.setTextColor(Color.DKGRAY);
        title.setPadding(10, 35, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);

        TextView msg = new TextView(this);
        msg.setText("网络异常，请确认网络正常后重试");
        msg.setTextColor(Color.DKGRAY);
        msg.setPadding(10, 35, 10, 10);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(16);

        /*** 这段是弹出框的各种设置 ****/
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setView(msg)                               // 设置内容视图
                .setCustomTitle(title)                      // 设置自定义的标题
                .setPositiveButton("重试", null)     // 第一个按钮
                .setCancelable(false)  //不可以取消
                .create()
                ;
        dialog.show();

        //修改分割线和按钮颜色
        try{
            int dividerID = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            Log.i("DEMOReload", String.valueOf(dividerID));
            View divider = dialog.findViewById(dividerID);
            if (divider != null) {
                divider.setBackgroundColor(Color.TRANSPARENT);
                divider.setVisibility(View.VISIBLE);
            }
            Button mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mPositiveButton.setTextColor(Color.rgb(40, 141, 254));
            mPositiveButton.setTextSize(16);
            mPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    // Reset so that onLoadResource resizes the view back to full screen on the
                    // second resource of the reload, undoing the 1x1 shrink from the error
                    // handler.
                    mloadCount = 0;
                    // Keeps the new spinner up until the reloaded page reports ready or fails
                    // again.
                    bLoadFinish = false;

                    CreateDlg();
                    mBrowser.reload();

                }
            });
           }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Installs the WebViewClient that routes navigation, tracks resource loading and reacts to
     * errors; does nothing while mBrowser is null.
     */
    private void viewLoadData() {
        if (mBrowser != null) {
            mBrowser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Passes the URL to an external app through ACTION_VIEW when it uses one
                        // of the listed app schemes or its host differs from the host of config
                        // SDKGAME_URL, so a link to any other domain leaves the game view;
                        // same-host links fall through and load here.
                        if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("mqqopensdkapi://")
                                || !Uri.parse(WebviewUtils.GetValue("SDKGAME_URL")).getHost().equals(Uri.parse(url).getHost()) ) {
                            System.out.println("--------url:" + url);

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);

                            return true;
                        }
                        // indexOf > 0 requires the marker after the first character; when present,
                        // the view becomes fully opaque before the URL loads.
                        if( url.indexOf("H5EnterGame=2") > 0  ) {
                            mBrowser.setAlpha(1);
                            System.out.println("--------url2:" + url);
                        }
                    } catch (Exception e) {
                        // Any failure, such as a URL without a host making getHost() null or no
                        // app handling the intent, is logged and the navigation is dropped by
                        // returning true.
                        System.out.println("--------Exception:" + e.getMessage());
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                }

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    super.onPageStarted(webView, url, favicon);
                }
                @Override
                public void onLoadResource (WebView view, String url) {
                    try {
                        // Runs on the resource where the counter reads 1; see mloadCount for when
                        // that happens.
                        if( 1 == mloadCount )
                        {
                            DisplayMetrics dm = getResources().getDisplayMetrics();
                            int width = dm.widthPixels;
                            int height = dm.heightPixels;
                            setWebviewSize(width, height);

                            mBrowser.setBackgroundColor(Color.BLACK);
                            Log.i("DM", String.valueOf(width) + "x" + String.valueOf(height));
                        }

                        mloadCount++;

                        // A resource URL containing H5EnterGame=1 marks the game as entered:
                        // bLoadFinish lets the spinner close and the view becomes opaque.
                        if (url.indexOf("H5EnterGame=1") > 0) {

                            bLoadFinish = true;
                            mBrowser.setAlpha(1);
                            System.out.println("--------url:" + url);
                        }

                    } catch (Exception e) {
                        System.out.println("--------Exception:" + e.getMessage());
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.i("DEMO", "错误码1:" + String.valueOf(errorCode));
                    // This older callback acts only below API 23; from API 23 on, only the
                    // request-based overload below reacts.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
                    {
                        // Shrinks the page to 1x1 behind the dialog and sets bLoadFinish so the
                        // spinner poll closes the spinner.
                        setWebviewSize(1,1);

                        bLoadFinish = true;
                        dialog_Reload(GameActivity.this);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    int errCode = error.getErrorCode();
                    Log.i("DEMO", "错误码1:" + String.valueOf(errCode) + " :" + request.getUrl().toString());
                    // Only a failed main-frame load brings up the retry dialog; failing
                    // subresources are just logged.
                    if (request.isForMainFrame()) {
                        // 主页面加载失败：缩小页面并弹出重试框
                        setWebviewSize(1,1);

                        bLoadFinish = true;
                        dialog_Reload(GameActivity.this);
                    }
                }
                @Override
                public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                    super.onReceivedHttpError(webView, request, response);
                    // HTTP error statuses are only logged and leave the load state unchanged.
                    int errCode = response.getStatusCode();
                    Log.i("DEMO", "HTTP状态码:" + String.valueOf(errCode));
                }
            });
        }
    }

    /**
     * Offline, it shows the retry dialog once (normalDialog prevents duplicates), and the dialog's
     * button re-runs this check. Online, it shows the spinner, closes any retry dialog and starts
     * X5 setup after 200 ms.
     */
    void CheckNet()
    {
        if ( !isOpenNetwork()) {
            if (normalDialog == null) {
                /*** 这段是修改弹出框中标题等的样式 ****/
                TextView title = new TextView(GameActivity.this);
                title.setText("温馨提示");
                title.setTextColor(Color.DKGRAY);
                title.setPadding(10, 35, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(18);

                TextView msg = new TextView(GameActivity.this);
                msg.setText("网络异常，请确认网络正常后重试");
                msg.setTextColor(Color.DKGRAY);
                msg.setPadding(10, 35, 10, 10);
                msg.setGravity(Gravity.CENTER);
                msg.setTextSize(16);

                /*** 这段是弹出框的各种设置 ****/
                normalDialog = new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setView(msg)                               // 设置内容视图
                        .setCustomTitle(title)                      // 设置自定义的标题
                        .setPositiveButton("重试", null)     // 第一个按钮
                        .setCancelable(false)
                        .create()
                ;
                normalDialog.show();

                //修改分割线和按钮颜色
                try {
                    int dividerID = normalDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    Log.i("DEMOReload", String.valueOf(dividerID));
                    View divider = normalDialog.findViewById(dividerID);
                    if (divider != null) {
                        divider.setBackgroundColor(Color.TRANSPARENT);
                        divider.setVisibility(View.VISIBLE);
                    }
                    Button mPositiveButton = normalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    mPositiveButton.setTextColor(Color.rgb(40, 141, 254));
                    mPositiveButton.setTextSize(16);
                    // The listener set after show keeps the dialog open on each click; the online
                    // branch of CheckNet dismisses it.
                    mPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckNet();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else  {
            CreateDlg();

            if( normalDialog != null ) {
                normalDialog.dismiss();
                normalDialog = null;
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    InitX5();

                }

            }, 200);
        }
    }
    /**
     * Records the start time that CheckX5 compares against and clears the kernel-loading dialog
     * reference before scheduling the check.
     */
    void InitX5() {
        m_X5StartTime = System.currentTimeMillis();
        m_x5LoadingDLg = null;
        CheckX5();
    }

    /**
     * After 500 ms on m_handler, builds the view, loads the login page and installs the client, in
     * that order.
     */
    void CheckX5() {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long l_lCurTime = System.currentTimeMillis();
                Log.d("GameActivity", "x5 check init ok");
                //关闭内核加载框
                if (m_x5LoadingDLg != null) {
                    m_x5LoadingDLg.dismiss();
                    m_x5LoadingDLg = null;
                }
                // 初始化视图控件元素
                initViewElment();

                // 加载页面并设置 WebViewClient
                initViewData();
                viewLoadData();

                // 600000 ms is 10 minutes. With InitX5 at time T, a run at T+500 ms keeps the
                // page; only a run later than T+600000 ms restarts the app.
                if (l_lCurTime - m_X5StartTime > 600000) //如果启动10分钟后再重启
                {
                    RestartApp();
                }
            }
        }, 500);

    }
    /**
     * Schedules the launch intent 50 ms ahead with a one-shot immutable PendingIntent, then kills
     * this process so the alarm starts a fresh one; without an AlarmManager nothing happens.
     */
    void RestartApp() {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Called from page JavaScript through JSCallNative.setTransparent; it marks loading finished
     * and either makes the view opaque on black or clears its background, leaving alpha unchanged
     * in the transparent case.
     */
    public void updateAlpha( boolean bTransparent )
    {
        bLoadFinish = true;
        if( mBrowser != null ) {
            if( !bTransparent )
            {
                mBrowser.setAlpha(1);
                mBrowser.setBackgroundColor(Color.BLACK);
            }
            else
                mBrowser.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the shared ActivityResultManager without calling super.
        ActivityResultManager.getInstance().process(requestCode, resultCode, data);
    }
}
