/*
 * Column names for the recordings table. _ID comes from BaseColumns, and ScDbHandler uses these
 * names in its schema, queries and cursor reads.
 */
package com.welbedex.snappcorder.data;

import android.provider.BaseColumns;

public abstract class ScEntry implements BaseColumns {

    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_HIDDEN = "hidden";
}
