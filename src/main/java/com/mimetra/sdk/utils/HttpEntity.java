/*
 * Flattens a Bundle plus PhoneInfo's device facts into one ordered map and renders it as
 * URL-encoded form text.
 */
package com.mimetra.sdk.utils;

import android.os.Bundle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// 上报参数：Bundle 中的参数加上设备信息，toString() 为表单文本
public class HttpEntity {

    private final Map<String, String> m_params = new LinkedHashMap<>();

    public HttpEntity(Bundle bundle) {
        for (String key : bundle.keySet()) {
            // Each value goes through String.valueOf, so a null value is sent as "null".
            m_params.put(key, String.valueOf(bundle.get(key)));
        }
        // Device facts follow the bundle entries; a fact with the same key overwrites the bundle
        // value but keeps its earlier position.
        m_params.putAll(PhoneInfo.getInstance().m_facts);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : m_params.entrySet()) {
            if (text.length() > 0)
                text.append('&');
            // Spaces become "+" and reserved characters become percent escapes: "role name" with
            // "a&b=c d" gives "role+name=a%26b%3Dc+d".
            text.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }
}
