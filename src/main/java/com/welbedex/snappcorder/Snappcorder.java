/*
 * Starts a crash-reporting session through Mint when the application process is created, then
 * fixes the evaluation window from the package's first install time and initialises BitmapTask
 * with the application context. The window and manual flag are static fields shared by the whole
 * app, and the window is computed only while either end is still null.
 */
package com.welbedex.snappcorder;

import android.app.Application;
import android.util.Log;

import com.splunk.mint.Mint;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class Snappcorder extends Application {

    /**
     * EVAL_END is derived as EVAL_START plus these days, so an install at noon ends the evaluation
     * at noon thirty days later.
     */
    public static final Days EVAL_LENGTH = Days.days(30);

    /**
     * Both ends stay null if the install-time lookup in onCreate fails.
     */
    public static DateTime EVAL_START = null;
    public static DateTime EVAL_END = null;

    public static final String FEEDBACK_EMAIL = "feedback@mail.example";

    public static final String MANUAL_TITLE = "The Snappcorder Manual";
    public static final String MANUAL_ASSET = "The Snappcorder Manual.zip";

    public static final String KEY_MANUAL_EXTRACTED = "manual_extracted";
    public static       boolean MANUAL_EXTRACTED = false;

    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    public static final String TAG = Snappcorder.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Mint.enableDebug();
        Mint.enableLogging(true);
        Mint.disableNetworkMonitoring();
        Mint.setFlushOnlyOverWiFi(true);
        // The debug, logging, monitoring and flush settings above are applied before the session
        // starts.
        Mint.initAndStartSession(this, MINT_API_KEY);

        // The evaluation period starts when the package was first installed
        if (EVAL_START == null || EVAL_END == null)
            try {
                long packageInstallTime =
                        getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                // Built in the device's default time zone, so day arithmetic follows the local
                // clock.
                EVAL_START = new DateTime(packageInstallTime, DateTimeZone.getDefault());
                EVAL_END = EVAL_START.plus(EVAL_LENGTH);
            } catch (Exception ex) {
                Log.e(TAG, "Unable to get package install time: " + ex.getMessage());
                Mint.logException(ex);
            }
        // Runs whether or not the evaluation window could be computed.
        BitmapTask.init(this);
    }
}
