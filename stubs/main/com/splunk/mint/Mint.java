/*
 * Stand-in for Splunk MINT (com.splunk.mint.Mint), a crash-reporting service that is not served.
 * It has only the members the app calls, logs through android.util.Log and sends nothing.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";
    private static boolean logging;

    private Mint() {
    }

    public static void enableDebug() {
        Log.d(TAG, "debug enabled");
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void disableNetworkMonitoring() {
    }

    public static void setFlushOnlyOverWiFi(boolean wifiOnly) {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        if (logging) Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void logException(Exception ex) {
        if (logging) Log.e(TAG, "exception logged", ex);
    }
}
