/*
 * Single-field text prompt. It fills an EditText from the initial text, hint and input type,
 * selects everything and raises the keyboard on show. It hands the trimmed text to a host activity
 * that implements TextInputDialogListener. The result goes out on the positive button, or on the
 * keyboard's Done action, which also dismisses. The current text and hint are saved, and come back
 * as the initial text and hint.
 */
package com.welbedex.snappcorder.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welbedex.snappcorder.R;

/**
 * This is intended as a simple, quick convenience dialog for obtaining an input from the user.
 */
public class TextInputDialog extends BaseDialog implements TextView.OnEditorActionListener {

    private static final String KEY_TEXT = "text";
    private static final String KEY_HINT = "hint";

    private EditText mEditText;
    private String initialText = "";
    private String hint = null;
    /**
     * Applied in getLayout, so it must be set before the dialog is created.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;

    public interface TextInputDialogListener {
        void onFinishTextInputDialog(DialogFragment dialog, String text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restored before super, because getLayout reads these fields while the base builds.
            setInitialText(savedInstanceState.getString(KEY_TEXT));
            setHint(savedInstanceState.getString(KEY_HINT));
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current text is saved as the next initial text, and the hint is read back from the
        // view. That hint may be the initial-text fallback, so after recreation that fallback
        // becomes the explicit hint.
        outState.putString(KEY_TEXT, mEditText.getText().toString());
        outState.putString(KEY_HINT, mEditText.getHint().toString());
    }

    @Override
    protected View getLayout() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        mEditText = (EditText) view.findViewById(R.id.text_input);
        mEditText.setInputType(inputType);
        mEditText.setOnEditorActionListener(this);
        // With no hint set, the initial text doubles as the hint.
        mEditText.setHint(hint != null ? hint : initialText);
        mEditText.setText(initialText);
        return view;
    }

    @Override
    public void onShow(DialogInterface di) {
        mEditText.requestFocus();
        // Selecting everything lets the first keystroke replace the prefilled text.
        mEditText.selectAll();

        // show keyboard
        showKeyboard();
    }

    @Override
    protected void onNegativeButton() {
        hideKeyboard();
        dismiss();
    }

    @Override
    protected void onPositiveButton() {
        hideKeyboard();
        // Returns the trimmed text but does not call dismiss itself, unlike the Done path below.
        returnResult(mEditText.getText().toString().trim());
    }

    @Override
    protected void onNeutralButton() {
        // n/a
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed. Any other action returns false, so the default editor
        // handling proceeds.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                hideKeyboard();
                returnResult(mEditText.getText().toString().trim());
                dismiss();
                return true;
        }
        return false;
    }

    /**
     * If the host activity does not implement TextInputDialogListener, the text is dropped.
     * Callers tell dialogs apart through the fragment passed back.
     */
    protected void returnResult(String text) {
        Activity activity = getActivity();
        if (activity instanceof TextInputDialogListener) {
            TextInputDialogListener listener = (TextInputDialogListener) activity;
            listener.onFinishTextInputDialog(this, text);
        }
    }

    private void showKeyboard() {
        // Returns quietly when detached, or before getLayout has created the field.
        if (getActivity() == null || mEditText == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText,0);
    }

    private void hideKeyboard() {
        if (getActivity() == null || mEditText == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public String getInitialText() {
        return initialText;
    }

    public void setInitialText(String text) {
        this.initialText = text;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
