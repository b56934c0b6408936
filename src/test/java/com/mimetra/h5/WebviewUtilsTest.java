/*
 * Plain JUnit tests of WebviewUtils; SDKGAME_URL is static, so each test's change is undone in
 * restore.
 */
package com.mimetra.h5;

import static org.junit.Assert.assertEquals;

import com.mimetra.sdk.html5apk.SDKConfig;

import org.junit.After;
import org.junit.Test;

public class WebviewUtilsTest {

    private final String url = SDKConfig.SDKGAME_URL;

    @After
    public void restore() {
        SDKConfig.SDKGAME_URL = url;
    }

    private static String loginURL(String gameUrl) {
        SDKConfig.SDKGAME_URL = gameUrl;
        String login = WebviewUtils.getLoginURL();
        // Cuts at "&data=" so that only the base URL and the game parameters are compared.
        return login.substring(0, login.indexOf("&data="));
    }

    /**
     * A bare URL gains "?", a trailing "?" is reused, and an existing query gets "&" before
     * game_id and game_key.
     */
    @Test
    public void loginURLJoinsTheGameParametersAsTheURLNeeds() {
        String ids = "game_id=" + SDKConfig.GAME_ID + "&game_key=" + SDKConfig.GAME_KEY;
        assertEquals("http://localhost/login?" + ids, loginURL("http://localhost/login"));
        assertEquals("http://localhost/login?" + ids, loginURL("http://localhost/login?"));
        assertEquals("http://localhost/login?s=2&" + ids, loginURL("http://localhost/login?s=2"));
    }

    @Test
    public void unknownSettingReadsEmpty() {
        // An unknown field name reads as an empty string instead of failing.
        assertEquals("", WebviewUtils.GetValue("NO_SUCH_FIELD"));
    }

    @Test
    public void emptyTextEncodesEmpty() {
        assertEquals("", WebviewUtils.toURLEncoded(""));
        assertEquals("", WebviewUtils.toURLEncoded(null));
    }
}
