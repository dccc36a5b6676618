package com.velleza.ndde.gfd;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void sendEvent(Context context, String event) {
        sendEvent(context, event, null);
    }

    public static void sendEvent(Context context, String event, Bundle params) {
        Log.i(TAG, params == null ? event : event + " " + params);
    }
}
