/*
 * Shows a title-less window holding an X5 web view that loads the URL from the "data" extra,
 * optionally invisible, and hands links with a few app schemes to other apps.
 */
package com.mimetra.h5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.example.webview.utils.X5WebView;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

// 支付页：在 X5WebView 中打开 data；isHidden 时页面只加载不显示
public class PayActivity extends Activity {
    X5WebView mBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can't be requested once content
        // has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getExtras();

        mBrowser = new X5WebView(this, null);
        mBrowser.getSettings().setJavaScriptEnabled(true);
        mBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("mqqopensdkapi://") ) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returns true even when no app took the link, so the web view never tries to
                    // load that scheme itself.
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
        // A missing isHidden extra reads as false; INVISIBLE keeps the view laid out, so the page
        // still loads and runs while not shown.
        if (bundle.getBoolean("isHidden"))
            mBrowser.setVisibility(View.INVISIBLE);
        setContentView(mBrowser);
        mBrowser.loadUrl(bundle.getString("data"));
    }
}
