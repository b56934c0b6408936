/*
 * Static helpers that build the game's login URL from SDKConfig values and send a runtime report.
 * initPhoneInfo prepares PhoneInfo and calls reportRuntime, which stores the serialized report in
 * m_value. getLoginURL later appends that value, URL-encoded, as the data parameter, so
 * initPhoneInfo must run before the URL is built or data stays empty. GetValue reads configuration
 * by reflecting on SDKConfig's static fields.
 */
package com.mimetra.h5;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.example.webview.utils.X5WebView;
import com.mimetra.sdk.html5apk.SDKConfig;
import com.mimetra.sdk.net.SDKNetworkApi;
import com.mimetra.sdk.utils.HttpEntity;
import com.mimetra.sdk.utils.PhoneInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

public class WebviewUtils {
	
	private static final String TAG = WebviewUtils.class.getSimpleName();
	/**
	 * Serialized report data shared by reportRuntime, getReportData and getLoginURL; null until
	 * one of them runs.
	 */
	private static String m_value;

	public static void initPhoneInfo(Context context, WindowManager ws) {
		PhoneInfo.getInstance().initCellPhoneInfo(context, ws);
		//上报运行数据
		reportRuntime();
	}
	public static WebviewUtils m_this = null;
	public static X5WebView m_browser = null;

    public static String getLoginURL() {

        String Url = GetValue("SDKGAME_URL");
        // Adds the id and key placeholders with the right separator: a URL ending in ? gets
        // game_id=..., one with other parameters gets &game_id=..., and one without ? gets
        // ?game_id=.... String.format then fills both %s from GAME_ID and GAME_KEY.
        if( Url.indexOf("?") > 0 ) {
			if( Url.substring(Url.length() - 1).equals("?") )
			{
				Url += "game_id=%s&game_key=%s";
			}
			else
				Url += "&game_id=%s&game_key=%s";
		}
        else
            Url += "?game_id=%s&game_key=%s";

        Url = String.format(Url, GetValue("GAME_ID"), GetValue("GAME_KEY") );
        // A null or empty m_value yields an empty data parameter.
        return Url + "&data=" + toURLEncoded( m_value );
    }
    // 通过反射读取 SDKConfig 中的静态字段，失败时返回空串
    public static String GetValue( String fieldName )
	{
		String value = "";
		try
		{
			// get(null) works only for static fields; String.valueOf turns a null field into the
			// text null, while a missing field or other failure leaves the empty string.
			value = String.valueOf(SDKConfig.class.getDeclaredField(fieldName).get(null) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}
	// 对字符串进行utf-8编码
	public static String toURLEncoded(String text) {
		if (text == null || text.equals("")) {
			return "";
		}

		try {
			String str = new String(text.getBytes(), "UTF-8");
			// URLEncoder turns spaces into +; any encoding failure falls through to the empty
			// string.
			str = URLEncoder.encode(str, "UTF-8");
			return str;
		} catch (Exception e) {
		}

		return "";
	}
	static void reportRuntime() {
		String requestURL = "http://report.example/controller/pt.php?";
		Bundle bundle = new Bundle();
		HttpEntity httpEntity = new HttpEntity(bundle);
		System.out.println("--httpEntity--" + httpEntity);
		// The callbacks are empty, so the report's result and errors are ignored.
		SDKNetworkApi sdkNetworkApi = new SDKNetworkApi(
				new SDKNetworkApi.SDKNetworkCallback() {
					@Override
					public void onSDKSuccess(JSONObject result) {
					}

					@Override
					public void onNetworkError() {

					}

					@Override
					public void onServerError(String message) {

					}
				});

		// The entity's string form is stored before posting, so the login URL carries the same
		// data whether or not the post succeeds.
		m_value = httpEntity.toString();
		Log.i("DEMO", requestURL + m_value);
		sdkNetworkApi.postRequest(requestURL, httpEntity);
	}

	/**
	 * Rebuilds the entity, overwrites m_value and returns it.
	 */
	public static String getReportData() {
		Bundle bundle = new Bundle();
		HttpEntity httpEntity = new HttpEntity(bundle);
		System.out.println("--httpEntity--" + httpEntity);
		m_value = httpEntity.toString();

		return m_value;
	}
}
