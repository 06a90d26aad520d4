/*
 * Static helpers shared by the test classes. startServer binds AskMeServer to the port in the
 * app's api_base_url, so the app's own requests and call() reach the same server. signIn builds on
 * call to create a user and store its token as the app's account.
 */
package com.daldeza.askme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.AskMeServer;

/**
 * Starts the server stand-in where the app's setting points, waits for Volley, and calls the
 * stand-in's routes directly (as a person using its admin routes would).
 */
final class TestSupport {
    private TestSupport() {
    }

    static String baseUrl() {
        // Routes are appended to this string with no separator, so it must end in a slash.
        return RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
    }

    static AskMeServer startServer() throws Exception {
        // Uri.getPort gives -1 when the URL names no port, so the setting needs an explicit one.
        return AskMeServer.start(Uri.parse(baseUrl()).getPort());
    }

    /** Runs the main looper until the condition holds, as Volley delivers on it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 rounds, about 5 s of sleeping in all; the condition is checked after
        // each idle, and the sleep gives other threads time to progress.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** POST (or GET when body is null) to the stand-in; returns the JSON answer. */
    static JSONObject call(String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Error replies are parsed too; a body that is not a JSON object throws JSONException.
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Creates a user on the stand-in and signs the app in as it, as SignUpActivity does. */
    static String signIn(String username) throws Exception {
        // The username goes into the JSON unescaped, so it must not contain quotes; every user
        // gets the password secret.
        String token = call("users", "{\"username\":\"" + username + "\",\"password\":\"secret\"}", null)
                .getString("token");
        AuthTokenStore.storeAccount(RuntimeEnvironment.getApplication(), username, token);
        return token;
    }
}
