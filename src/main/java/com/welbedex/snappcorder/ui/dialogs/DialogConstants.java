/*
 * Argument key, and codes naming which delete a ConfirmDialog is confirming.
 */
package com.welbedex.snappcorder.ui.dialogs;

public class DialogConstants {
    public static final String EXTRA_DIALOG_ACTION = "dialog_action";
    public static final int DIALOG_ACTION_SNAPP_DELETE = 1;
    public static final int DIALOG_ACTION_SC_DELETE = 2;
    public static final int DIALOG_ACTION_SC_MULTI_DELETE = 3;
}
