/*
 * Tests the list screen's About, Send feedback and Help menu items. Before each test the list
 * screen is built from the launcher intent. The menu helper clicks an item and returns the next
 * started activity, which is null when none started. Feedback needs a rating and details before it
 * builds a mailto intent inside a chooser, and a rating it sent is restored on the next visit.
 * Help opens a browser, or shows a toast when no activity can take the intent.
 */
package com.welbedex.snappcorder.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The list screen's menu: About, Send feedback and Help. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class MenuScreensTest {

    private Application app;
    private SnappcordingListActivity list;

    @Before
    public void listScreen() {
        app = RuntimeEnvironment.getApplication();
        Host.device();
        list = Robolectric.buildActivity(SnappcordingListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /**
     * Returns null when the item started nothing, which the Help test relies on.
     */
    private Intent menu(int item) {
        shadowOf(list).clickMenuItem(item);
        return shadowOf(list).getNextStartedActivity();
    }

    /** About names the app, its version and beta. */
    @Test
    public void aboutShowsVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(R.id.action_about)).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version is read from the package info, so the check follows whatever version the
        // manifest gives.
        assertEquals("Snappcorder v" + version + " (beta)",
                ((TextView) about.findViewById(R.id.app_name)).getText().toString());
    }

    /** Rating and details are required, then a mail chooser; the rating is remembered. */
    @Test
    public void feedbackOpensMailChooser() {
        // The same intent is reused at the end to reopen the screen and check the remembered
        // rating.
        Intent open = menu(R.id.action_feedback);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        feedback.findViewById(R.id.feedback_send).performClick();
        // With no rating set, sending stops at this toast.
        assertEquals(app.getString(R.string.feedback_rating_none), ShadowToast.getTextOfLatestToast());

        ((RatingBar) feedback.findViewById(R.id.rating)).setRating(4);
        ((EditText) feedback.findViewById(R.id.feedback_topic)).setText("Crash");
        feedback.findViewById(R.id.feedback_send).performClick();
        // A rating and a topic are not enough; sending also needs details.
        assertEquals(app.getString(R.string.feedback_enter_details), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_details)).setText("It stops on save");
        ((RadioButton) feedback.findViewById(R.id.feedback_category_bug)).setChecked(true);
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Snappcorder.FEEDBACK_EMAIL, mail.getData().getSchemeSpecificPart());
        // The subject puts the checked category in brackets ahead of the topic.
        assertEquals("[User Feedback - Bug] Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the rating as a float, then a blank line (\r\n\r\n), then the
        // details.
        assertEquals("Rating: 4.0 Stars \r\n\r\nIt stops on save", mail.getStringExtra(Intent.EXTRA_TEXT));

        feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        // A fresh screen from the same intent shows the 4 stars sent earlier.
        assertEquals(4f, ((RatingBar) feedback.findViewById(R.id.rating)).getRating(), 0f);
    }

    /** Help opens the product site in a browser; with none, a toast. */
    @Test
    public void helpOpensSite() {
        Intent site = menu(R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://product-site.example", site.getDataString());

        // With checkActivities on, an intent that no activity resolves is refused, so nothing
        // starts and the no-browser toast is shown.
        shadowOf(app).checkActivities(true);
        assertNull(menu(R.id.action_help));
        assertEquals(app.getString(R.string.toast_no_browsers), ShadowToast.getTextOfLatestToast());
    }
}
