/*
 * The fields are static and reassignable; the tests show GAME_ID and GAME_KEY becoming the login
 * URL's game_id and game_key parameters.
 */
package com.mimetra.sdk.html5apk;

// 游戏配置：WebviewUtils.GetValue 按字段名读取
public class SDKConfig {
    // 游戏登录页（本机）
    public static String SDKGAME_URL = "http://localhost/h5/login.html";
    public static String GAME_ID = "1001";
    public static String GAME_KEY = "h5demo";
    // "1": 游戏进入前 WebView 背景透明
    public static String TRANSPARENT = "1";
}
