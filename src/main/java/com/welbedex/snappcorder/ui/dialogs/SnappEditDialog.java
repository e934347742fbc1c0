/*
 * Edit dialog for one Snapp: a scaled preview image and a field holding its timestamp in
 * milliseconds. Update parses the field and repositions the Snapp's file when the number changed.
 * It then tells a PlaybackActivity host to reload. Delete does not delete anything. It opens a
 * ConfirmDialog whose arguments carry the delete action code and the original timestamp. The path
 * and timestamps come from setSnapp on first show, or from the saved state after recreation.
 */
package com.welbedex.snappcorder.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.welbedex.snappcorder.R;
import com.welbedex.snappcorder.data.Snapp;
import com.welbedex.snappcorder.ui.activities.PlaybackActivity;
import com.welbedex.snappcorder.ui.asynctasks.BitmapTask;
import com.welbedex.snappcorder.util.TimeSpan;

import java.io.File;

public class SnappEditDialog extends BaseDialog {
    public static final String TAG = SnappEditDialog.class.getSimpleName();

    public static final String EXTRA_SNAPP_TIMESTAMP = "snapp_timestamp";
    public static final String EXTRA_SNAPP_PATH = "snapp_path";
    public static final String EXTRA_SNAPP_INITIAL_TIMESTAMP = "initial_timestamp";

    /**
     * Created in getLayout; null until the dialog is built.
     */
    private EditText mEdtTimestamp;
    private String snappPath;
    /**
     * Timestamp kept as text for the field. After recreation it is whatever the user had typed,
     * which may not be a number.
     */
    private String snappTimestamp;
    /**
     * The Snapp's timestamp when the dialog opened. Update compares against it, and the delete
     * confirm uses it to identify the Snapp.
     */
    private long initialTimestamp;
    private boolean deletionCanceled;

    /**
     * Must be called before the first show. Without saved state, onCreateDialog parses
     * snappTimestamp, and a null value throws a NumberFormatException that is caught, so no title
     * is set.
     */
    public void setSnapp(Snapp sp) {
        this.snappPath = sp.getPath();
        this.initialTimestamp = sp.getTimestamp();
        this.snappTimestamp = String.valueOf(this.initialTimestamp);
    }

    @Override
    protected View getLayout() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_snapp_edit, null);
        ImageView image = (ImageView)view.findViewById(R.id.snapp);
        mEdtTimestamp = (EditText)view.findViewById(R.id.timestamp);

        // size the image
        Point size = new Point();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        // The preview side is a quarter of the shorter screen side. Example: 1080x1920 gives 1080
        // / 4 = 270.
        int dim = size.x < size.y ? size.x : size.y;
        dim /= 4;

        // load the image
        BitmapTask bt = new BitmapTask(snappPath, image, dim, 0, true);
        bt.execute();

        // Sets the field to the stored text, so a restored dialog shows the user's edit rather
        // than the original value.
        mEdtTimestamp.setText(snappTimestamp);
        return view;
    }

    @Override
    protected void onNegativeButton() {
        // The confirm copies this dialog's title and uses the delete label for its positive
        // button.
        ConfirmDialog confirm = new ConfirmDialog();
        confirm.setTitle(getTitle());
        confirm.setMessage("Are you sure you want to delete this Snapp?");
        confirm.setPositiveText(getString(R.string.action_sc_delete));

        Bundle args = new Bundle();
        args.putInt(DialogConstants.EXTRA_DIALOG_ACTION, DialogConstants.DIALOG_ACTION_SNAPP_DELETE);
        // The original timestamp, not the edited field, identifies the Snapp for the delete.
        args.putLong(EXTRA_SNAPP_TIMESTAMP, initialTimestamp);
        confirm.setArguments(args);

        confirm.show(getFragmentManager(), TAG);
    }

    @Override
    protected void onPositiveButton() {
        File oldFile = new File(snappPath);
        // A missing file ends the update silently, with no toast.
        if (!oldFile.exists()) {
            return;
        }

        try {
            // Every non-digit is removed before parsing. "1,500" becomes 1500, and "-20" becomes
            // 20. Empty input, or more digits than a long can hold, throws NumberFormatException,
            // which leads to the invalid-timestamp toast.
            long timestamp = Long.parseLong(mEdtTimestamp.getText().toString().replaceAll("[^0-9]", ""));
            // An unchanged value skips repositioning and shows no message.
            if (timestamp != initialTimestamp) {
                Snapp sp = new Snapp(oldFile);
                // When reposition returns false, there is no toast and no reload.
                if (sp.reposition(timestamp)) {
                    Toast.makeText(getActivity(), getString(R.string.toast_format_repositioned_snapp) + TimeSpan.fromMilliseconds(timestamp), Toast.LENGTH_SHORT).show();

                    // reload...
                    if (getActivity() instanceof PlaybackActivity) {
                        ((PlaybackActivity) getActivity()).reloadSnapps();
                    }
                }
            }
        }
        catch (NumberFormatException ex) {
            Toast.makeText(getActivity(), R.string.toast_invalid_timestamp, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Invalid timestamp");
        }
        catch (Exception ex) {
            // Any other failure is reported to Mint and logged, and the user sees the
            // unable-to-save toast.
            Mint.logException(ex);
            Log.e(TAG, "onPositiveButton(): " + ex.getMessage());
            Toast.makeText(getActivity(), R.string.toast_unable_to_save_snapp, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNeutralButton() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard while the field's window token is still available, before the base
        // dismiss.
        hideKeyboard();
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores these fields before the title is built from snappTimestamp below.
            snappTimestamp = savedInstanceState.getString(EXTRA_SNAPP_TIMESTAMP);
            snappPath = savedInstanceState.getString(EXTRA_SNAPP_PATH);
            initialTimestamp = savedInstanceState.getLong(EXTRA_SNAPP_INITIAL_TIMESTAMP);
        }

        try {
            // After recreation, BaseDialog.onCreateDialog restores the saved title over this one.
            // A typed value that fails to parse here is only logged.
            setTitle(getString(R.string.format_snapp_edit_title) + TimeSpan.fromMilliseconds(Long.parseLong(snappTimestamp)));
        }
        catch (NumberFormatException ex) {
            Mint.logException(ex);
        }

        // Set before super because the base builder reads the button texts during its call.
        setPositiveText(getString(R.string.text_update));
        setNegativeText(getString(R.string.action_sc_delete));
        setNeutralText(getString(R.string.text_close));

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the field text, not snappTimestamp, so an unfinished edit survives recreation.
        outState.putString(EXTRA_SNAPP_TIMESTAMP, mEdtTimestamp.getText().toString());
        outState.putString(EXTRA_SNAPP_PATH, this.snappPath);
        outState.putLong(EXTRA_SNAPP_INITIAL_TIMESTAMP, this.initialTimestamp);
    }

    @Override
    protected Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.ic_edit_white_24dp);
    }

    private void showKeyboard() {
        // Returns quietly when detached, or before getLayout has created the field.
        if (getActivity() == null || mEdtTimestamp == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEdtTimestamp,0);
    }

    private void hideKeyboard() {
        if (getActivity() == null || mEdtTimestamp == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdtTimestamp.getWindowToken(), 0);
    }

}
