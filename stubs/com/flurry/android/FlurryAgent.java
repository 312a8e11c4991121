// Stand-in for the Flurry analytics agent: it logs what it is given and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = false;
    private static int logLevel = Log.WARN;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void init(Context context, String apiKey) {
        if (logEnabled) {
            Log.println(logLevel, TAG, "init " + context.getPackageName() + " with key " + apiKey);
        }
    }
}
