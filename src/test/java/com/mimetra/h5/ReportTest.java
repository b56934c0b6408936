/*
 * Checks HttpEntity's form encoding and each outcome SDKNetworkApi can report, using a local
 * HttpServer on a free port and a port with nothing listening.
 */
package com.mimetra.h5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.mimetra.sdk.net.SDKNetworkApi;
import com.mimetra.sdk.utils.HttpEntity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void entityEncodesItsValuesAsFormText() {
        Bundle bundle = new Bundle();
        bundle.putString("role name", "a&b=c d 中文");
        String text = new HttpEntity(bundle).toString();
        // Expects the bundle entry first, with "+" for spaces and UTF-8 percent escapes, followed
        // by the device facts starting with model.
        assertTrue(text, text.startsWith("role+name=a%26b%3Dc+d+%E4%B8%AD%E6%96%87&model="));
    }

    private static String post(String url) throws Exception {
        String[] outcome = new String[1];
        new SDKNetworkApi(new SDKNetworkApi.SDKNetworkCallback() {
            public void onSDKSuccess(JSONObject result) {
                outcome[0] = "success " + result;
            }

            public void onNetworkError() {
                outcome[0] = "network";
            }

            public void onServerError(String message) {
                outcome[0] = "server " + message;
            }
        }).postRequest(url, new HttpEntity(new Bundle()));
        // Callbacks are posted to the paused main looper, so the loop sleeps 10 ms and idles it,
        // up to 500 rounds or about five seconds, until an outcome arrives; null is returned if
        // none does.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    private static void answer(HttpServer server, String path, int status, String body) {
        server.createContext(path, exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void postCallsBackWithTheOutcome() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer(server, "/json", 200, "{\"reports\":3}");
        answer(server, "/text", 200, "ok");
        answer(server, "/fail", 500, "{\"error\":1}");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("success {\"reports\":3}", post(base + "/json"));
            // "ok" is a 200 reply but not JSON, so it comes back as a server error.
            assertTrue(post(base + "/text").startsWith("server "));
            assertTrue(post(base + "/fail").startsWith("server HTTP 500"));
        } finally {
            server.stop(0);
        }
        int closed;
        // Opening and closing a socket on a free port leaves a port with nothing listening, so the
        // POST fails to connect and reports a network error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("network", post("http://127.0.0.1:" + closed + "/"));
    }
}
