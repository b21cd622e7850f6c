/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent); the served Flurry
 * releases lack these calls. Analytics is an outside service: sessions and events are only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventName) {
        Log.d(TAG, "onEvent " + eventName);
    }
}
