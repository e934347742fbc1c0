package com.welbedex.snappcorder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host starts it after an install: the host reports the install time before
 * Snappcorder.onCreate reads it. This one was installed just now.
 */
public class InstalledApp extends Snappcorder {

    protected long installTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                .firstInstallTime = installTime();
        super.onCreate();
    }
}
