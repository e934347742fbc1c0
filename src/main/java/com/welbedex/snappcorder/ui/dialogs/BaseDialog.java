/*
 * Builds every dialog of this hierarchy as a MaterialDialog. The title, button texts and optional
 * icon come from getters that subclasses can set or override. The body comes from getLayout(), or
 * empty text content when it returns null. Clicks on the three buttons reach the abstract
 * onPositiveButton, onNegativeButton and onNeutralButton hooks. The title and texts are written to
 * the saved state and read back on recreation. Subclasses must set values before calling
 * super.onCreateDialog, because the builder reads them there.
 */
package com.welbedex.snappcorder.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * This almost completely wraps up handling the materialdialogs library - all subclasses are required to do is overload the various methods.
 */
public abstract class BaseDialog extends DialogFragment implements
        DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener {
    /**
     * Starting values for the button fields; any setter can replace them, null included.
     */
    public static final String DEFAULT_TEXT_POSITIVE = "OK";
    public static final String DEFAULT_TEXT_NEGATIVE = "Cancel";
    public static final String DEFAULT_TEXT_NEUTRAL = null;

    private static final String KEY_TEXT_POSITIVE = "positive_text";
    private static final String KEY_TEXT_NEGATIVE = "negative_text";
    private static final String KEY_TEXT_NEUTRAL = "neutral_text";
    private static final String KEY_TITLE = "title";

    /**
     * Holds the dialog built in onCreateDialog; getDialog returns it, and it stays null until that
     * runs.
     */
    private MaterialDialog mDialog;
    private String positiveText = DEFAULT_TEXT_POSITIVE;
    private String negativeText = DEFAULT_TEXT_NEGATIVE;
    private String neutralText = DEFAULT_TEXT_NEUTRAL;
    private String title = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values replace anything a subclass set beforehand, so after recreation the saved
        // strings win. A key that was saved as null restores null.
        if (savedInstanceState != null) {
            setTitle(savedInstanceState.getString(KEY_TITLE));
            setPositiveText(savedInstanceState.getString(KEY_TEXT_POSITIVE));
            setNegativeText(savedInstanceState.getString(KEY_TEXT_NEGATIVE));
            setNeutralText(savedInstanceState.getString(KEY_TEXT_NEUTRAL));
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        // getLayout runs before the title and button getters are read, so a subclass may prepare
        // state there that those getters use.
        View customView = getLayout();
        if (customView != null) {
            builder.customView(customView, true);
        } else {
            // Content starts empty. ConfirmDialog fills it after build() with setContent. The
            // library allows no content with a custom view.
            builder.content("");
        }

        // Reads every getter at this moment. Later setter calls do not change a dialog that is
        // already built.
        builder.title(getTitle())
                .icon(getIcon())
                .positiveText(getPositiveText())
                .negativeText(getNegativeText())
                .neutralText(getNeutralText())
                .showListener(this)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        onPositiveButton();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        onNegativeButton();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        onNeutralButton();
                    }
                });

        mDialog = builder.build();
        return mDialog;
    }

    /**
     * Registered through showListener above. It does nothing here, so subclasses override it to
     * act once the dialog is visible.
     */
    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Writes the same four keys that onCreateDialog reads back. Subclasses add their own keys
     * after calling super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TITLE, getTitle());
        outState.putString(KEY_TEXT_POSITIVE, getPositiveText());
        outState.putString(KEY_TEXT_NEGATIVE, getNegativeText());
        outState.putString(KEY_TEXT_NEUTRAL, getNeutralText());
        super.onSaveInstanceState(outState);
    }

    /**
     * A subclass returns null here for a plain text dialog, or its own inflated view.
     */
    protected abstract View getLayout();
    protected abstract void onPositiveButton();
    protected abstract void onNegativeButton();
    protected abstract void onNeutralButton();

    // override to provide an icon
    protected Drawable getIcon() { return null; }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public String getNeutralText() {
        return neutralText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    /**
     * Narrows the return type to the MaterialDialog built in onCreateDialog, so callers need no
     * cast.
     */
    @Override
    public MaterialDialog getDialog() {
        return mDialog;
    }
}
