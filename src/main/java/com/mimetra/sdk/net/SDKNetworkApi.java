/*
 * Sends a form-encoded POST on a new thread for each call and reports the outcome to the callback
 * on the main thread: onNetworkError when an IOException occurs, onServerError for a status other
 * than 200 or a body that is not a JSON object, and onSDKSuccess with the parsed object otherwise.
 */
package com.mimetra.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.mimetra.sdk.utils.HttpEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// 在后台线程 POST 表单，结果回到主线程
public class SDKNetworkApi {

    public interface SDKNetworkCallback {
        void onSDKSuccess(JSONObject result);

        void onNetworkError();

        void onServerError(String message);
    }

    private final SDKNetworkCallback m_callback;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public SDKNetworkApi(SDKNetworkCallback callback) {
        m_callback = callback;
    }

    public void postRequest(final String url, final HttpEntity httpEntity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared final without initializers: the try assigns both and the catch returns,
                // so both are definitely assigned when the result runnable captures them.
                final int code;
                final String body;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // A timeout surfaces as an IOException and therefore as onNetworkError.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(httpEntity.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    code = conn.getResponseCode();
                    // Statuses of 400 and above make getInputStream throw, so their body is read
                    // from the error stream, which can be null when there is none.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (in != null) {
                        in.transferTo(bytes);
                        in.close();
                    }
                    body = bytes.toString(StandardCharsets.UTF_8);
                } catch (IOException e) {
                    m_handler.post(new Runnable() {
                        public void run() {
                            m_callback.onNetworkError();
                        }
                    });
                    return;
                }
                m_handler.post(new Runnable() {
                    public void run() {
                        // Only 200 counts as success: a 500 with body {"error":1} becomes "HTTP
                        // 500: {"error":1}", and even a 204 is reported as a server error.
                        if (code != HttpURLConnection.HTTP_OK) {
                            m_callback.onServerError("HTTP " + code + ": " + body);
                            return;
                        }
                        // A 200 whose body is not a JSON object, such as "ok" or an empty body,
                        // ends up as onServerError("not JSON: ok").
                        try {
                            m_callback.onSDKSuccess(new JSONObject(body));
                        } catch (JSONException e) {
                            m_callback.onServerError("not JSON: " + body);
                        }
                    }
                });
            }
        }).start();
    }
}
