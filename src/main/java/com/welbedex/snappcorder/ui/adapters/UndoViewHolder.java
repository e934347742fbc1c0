/*
 * Holds the undo button of a swipe-to-dismiss undo row.
 */
package com.welbedex.snappcorder.ui.adapters;

import android.widget.Button;

public class UndoViewHolder {

    public Button      undoButton;

}
