// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent): logs events locally,
// sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) {
            // Only writes a log line here, while the real init starts Flurry's SDK, which sends
            // analytics to Flurry.
            Log.d(TAG, "init with key " + apiKey);
        }
    }

    public static void logEvent(String eventId) {
        if (logEnabled) {
            Log.d(TAG, "event " + eventId);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.d(TAG, "event " + eventId + " " + parameters);
        }
    }
}
