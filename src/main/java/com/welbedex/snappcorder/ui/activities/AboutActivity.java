/*
 * Shows the about screen and sets the app_name view to the application name, the installed
 * package's version name and a beta tag.
 */
package com.welbedex.snappcorder.ui.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welbedex.snappcorder.R;

public class AboutActivity extends Activity {
    public static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView title = (TextView) findViewById(R.id.app_name);

        String ver = null;
        try
        {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e(TAG, ex.getMessage());
        }
        // If the package lookup fails, ver stays null and "-" stands in for the version, so the
        // title reads like "Name v- (beta)".
        title.setText(String.format("%s v%s (beta)",
                getString(R.string.app_name),
                (ver != null ? ver : "-")));
    }

}
