/*
 * Holds a recording row's child views and the path of the image last requested for its background.
 */
package com.welbedex.snappcorder.ui.adapters;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ScViewHolder {

    public TextView      title;
    public TextView      details;
    public ImageButton   overflow;
    public ImageView     background;
    public ImageButton   preview;
    public String        bgPath;

}
