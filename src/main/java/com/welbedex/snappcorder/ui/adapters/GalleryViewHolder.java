/*
 * Holds a gallery cell's image and title views and the Snapp bound to it.
 */
package com.welbedex.snappcorder.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import com.welbedex.snappcorder.data.Snapp;

public class GalleryViewHolder {

    public ImageView image;
    public TextView  title;
    public Snapp     snapp;

}
