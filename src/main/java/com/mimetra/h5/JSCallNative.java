/*
 * Object registered on the game page as JsCallNative so that page scripts can call into
 * GameActivity. setTransparent forwards to updateAlpha, which also marks loading finished. GetStar
 * either hands a URL with one of the listed app schemes to an external app or opens PayActivity
 * with the URL and a hidden flag.
 */
package com.mimetra.h5;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JSCallNative {

    private GameActivity gameActivity;


    public JSCallNative(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    /**
     * The annotation makes the method callable from page scripts.
     */
    @JavascriptInterface
    public void setTransparent( boolean bTransparent ){
        Log.i("payurl", "setTransparent");
        gameActivity.updateAlpha( bTransparent );
    }

    @JavascriptInterface
    public void GetStar( String strUrl, String strHide) {

        Log.i("payurl", strUrl);
        boolean ishidden = false;
        // Only the exact string true sets the flag; any other value, such as TRUE or 1, leaves it
        // false.
        if( strHide.equals("true") )
            ishidden = true;

        if( strUrl.startsWith("weixin://") || strUrl.startsWith("alipays://") || strUrl.startsWith("mailto:") || strUrl.startsWith("tel:") || strUrl.startsWith("mqqopensdkapi://") ) {
            Log.i("DEMO", "weixin://");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse( strUrl );
            intent.setData(content_url);
            // A missing handler app is caught and logged, so the call ends without effect.
            try {
                gameActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }


        }
        else {
            // The URL goes in extra data and the flag in isHidden for PayActivity to read.
            Bundle bundle = new Bundle();
            bundle.putString("data", strUrl);
            bundle.putBoolean("isHidden", ishidden);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            // Uses the static GameActivity.m_this as the class context but starts the activity
            // from the instance held here.
            intent.setClass(GameActivity.m_this, PayActivity.class);
            this.gameActivity.startActivity(intent);
        }


    }
}
