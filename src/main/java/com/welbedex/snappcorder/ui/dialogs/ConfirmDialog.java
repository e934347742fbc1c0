/*
 * Yes/no dialog that shows a message as plain text content. It reports which of its three buttons
 * was pressed to the host activity through ConfirmDialogListener. The message is saved and
 * restored next to the base dialog's title and button texts. The text is set after the base builds
 * the dialog, because getLayout returns null and the content starts empty.
 */
package com.welbedex.snappcorder.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class ConfirmDialog extends BaseDialog {
    /**
     * The codes given to onConfirmResult, one per button.
     */
    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NEGATIVE = 2;
    public static final int RESULT_NEUTRAL = 3;

    private String mMessage;

    private static final String KEY_MESSAGE = "message";

    public interface ConfirmDialogListener {
        void onConfirmResult(DialogFragment dialog, int result);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, getMessage());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before building, so setContent below sees the saved message.
            setMessage(savedInstanceState.getString(KEY_MESSAGE));
        }

        // BaseDialog.onCreateDialog returns the MaterialDialog it built, so this cast holds.
        MaterialDialog dialog = (MaterialDialog)super.onCreateDialog(savedInstanceState);
        // show the message as the dialog content
        dialog.setContent(getMessage());
        return dialog;
    }

    @Override
    protected void onNegativeButton() {
        dismissWithResult(RESULT_NEGATIVE);
    }

    @Override
    protected void onPositiveButton() {
        dismissWithResult(RESULT_POSITIVE);
    }

    @Override
    protected void onNeutralButton() {
        dismissWithResult(RESULT_NEUTRAL);
    }

    /**
     * Each button routes here. If the host activity does not implement ConfirmDialogListener, the
     * result is dropped. Callers tell confirms apart through the DialogFragment passed back, for
     * example by its arguments.
     */
    protected void dismissWithResult(int result) {
        Activity activity = getActivity();
        if (activity instanceof ConfirmDialogListener) {
            ConfirmDialogListener listener = (ConfirmDialogListener) activity;
            listener.onConfirmResult(this, result);
        }
    }

    @Override
    protected View getLayout() {
        return null;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
