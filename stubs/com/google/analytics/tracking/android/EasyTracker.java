// Stand-in for Google Analytics' EasyTracker, an analytics service that is not rebuilt here:
// it logs each hit and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    /**
     * The context is ignored and the one shared instance is returned. The library's EasyTracker
     * uses the context to read the app's analytics settings.
     */
    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "hit " + params);
    }
}
