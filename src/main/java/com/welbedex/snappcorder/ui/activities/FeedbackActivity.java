/*
 * Collects a star rating, a topic, details and a category, and hands them to an email app as a
 * mailto message. onCreate restores the last sent rating from the default shared preferences.
 * Pressing submit trims both text fields and passes them to sendFeedback. sendFeedback checks the
 * input, builds a SENDTO intent, opens a chooser and writes the rating back under the same key, so
 * the next visit starts from it.
 */
package com.welbedex.snappcorder.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.Snappcorder;

public class FeedbackActivity extends ActionBarActivity implements View.OnClickListener {
    public static final String TAG = FeedbackActivity.class.getSimpleName();

    private RatingBar mRating;
    private EditText mTopic;
    private EditText mDetails;
    private Button mSubmit;
    private RadioGroup mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mRating = (RatingBar) findViewById(R.id.rating);
        mTopic = (EditText) findViewById(R.id.feedback_topic);
        mDetails = (EditText) findViewById(R.id.feedback_details);
        mSubmit = (Button) findViewById(R.id.feedback_send);
        mCategories = (RadioGroup) findViewById(R.id.feedback_categories);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to 0 when no rating has been stored, and sendFeedback treats 0 as no rating
        // given.
        mRating.setRating(prefs.getFloat(getString(R.string.key_rating),0));

        mSubmit.setOnClickListener(this);

        Log.d(TAG, "onCreate() ended");
    }

    /**
     * When b is true, hides the submit button and the rating bar; when false, shows them again.
     */
    private void textInputMode(boolean b)
    {
        if(b)
        {
            mSubmit.setVisibility(View.GONE);
            mRating.setVisibility(View.GONE);
        }
        else
        {
            mSubmit.setVisibility(View.VISIBLE);
            mRating.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        Log.d(TAG, "onClick()");
        // Only the submit button is registered with this listener, so any other view does nothing.
        if (v == mSubmit)
        {
            Log.d(TAG, "[BUTTON] Submit");
            sendFeedback(
                    mTopic.getText().toString().trim(),
                    mDetails.getText().toString().trim(),
                    mRating.getRating());
        }
    }

    private void sendFeedback(String topic, String body, float rating)
    {
        Log.d(TAG, "sendFeedback()");
        // A rating of 0 means no stars were set, and sending is refused until the rating is
        // nonzero.
        if (rating == 0)
        {
            Toast.makeText(this, getString(R.string.feedback_rating_none), Toast.LENGTH_SHORT).show();
        }
        else if (topic.length() > 0 && body.length() < 2)
        {
            Toast.makeText(this, R.string.feedback_enter_details, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Intent sendMail = new Intent();
            sendMail.setAction(Intent.ACTION_SENDTO);
            // The mailto URI addresses the message to the fixed feedback address, and
            // ACTION_SENDTO limits the chooser to apps that handle that scheme.
            sendMail.setData(Uri.fromParts("mailto", Snappcorder.FEEDBACK_EMAIL, null));
            // Category Bug and topic "Crash" give "[User Feedback - Bug] Crash". With no category
            // checked, an empty string follows the dash.
            sendMail.putExtra(Intent.EXTRA_SUBJECT, String.format(
                    "[User Feedback - %s] %s",
                    getCategory(),
                    topic));
            // %.1f prints one decimal, so a rating of 3.5 gives "Rating: 3.5 Stars", then a blank
            // line and the body.
            sendMail.putExtra(Intent.EXTRA_TEXT, String.format(
                    "Rating: %.1f Stars \r\n\r\n%s",
                    rating,
                    body));

            try
            {
                startActivity(Intent.createChooser(sendMail, "Send feedback using..."));
            }
            catch (ActivityNotFoundException ex)
            {
                Log.d(TAG, ex.getMessage());
                Toast.makeText(this, "Oops! You have no email clients installed.", Toast.LENGTH_SHORT)
                        .show();
            }

            // This runs after the try block, so the rating is stored even when no email client
            // could be started.
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor
                    .putFloat(getString(R.string.key_rating), rating)
                    .apply();
        }
    }

    /**
     * Maps the checked radio button id to a label. Returns "" when no button is checked or the id
     * matches none of the three.
     */
    private String getCategory() {
        String category = "";
        switch (mCategories.getCheckedRadioButtonId())
        {
            case R.id.feedback_category_general:
                category = "General";
                break;
            case R.id.feedback_category_suggestion:
                category = "Suggestion";
                break;
            case R.id.feedback_category_bug:
                category = "Bug";
                break;
        }
        return category;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
