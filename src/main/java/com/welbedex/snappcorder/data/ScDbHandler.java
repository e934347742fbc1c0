/*
 * Stores recordings in a single SQLite table and converts between its rows and Snappcording
 * objects. One shared instance comes from getInstance, and all methods use one cached
 * SQLiteDatabase handle held in a field. The add, get, update and delete methods open that handle
 * as they need and close it when they finish. The list and search methods return a live Cursor and
 * leave the handle open; the caller closes the cursor, and the handle stays open until a later
 * call closes it. Any schema version change drops and recreates the table, so stored rows do not
 * survive an upgrade.
 */
package com.welbedex.snappcorder.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

public class ScDbHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every stored row.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "main";
    public static final String TAG = ScDbHandler.class.getSimpleName();

    /**
     * Set once on the first getInstance call and returned to every later caller.
     */
    private static ScDbHandler mInstance;
    /**
     * Static so snappcordingFromCursor callers and getSnappcording can pass it on to the
     * Snappcording constructor.
     */
    private static Context mContext;
    /**
     * Cached handle shared by every method here; null means nothing is open or closeDatabase has
     * run.
     */
    private SQLiteDatabase database = null;

    private ScDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    // To prevent accidental multiple instances
    public static ScDbHandler getInstance(Context context) {
        // Only the first caller's context is kept, as its application context, so the static field
        // does not hold an Activity; contexts passed in later calls are ignored.
        if (mContext == null) mContext = context.getApplicationContext();
        if (mInstance == null) mInstance = new ScDbHandler(mContext);

        return mInstance;
    }

    private static final String SEP_COMMA = ",";
    private static final String TYPE_INT = " INTEGER";
    private static final String TYPE_TEXT = " TEXT";

    public static final String TABLE_SNAPPCORDINGS = "snappcordings";
    /**
     * The _ID column is assigned by SQLite on insert. The date, length, size and hidden columns
     * are integers, with hidden stored as 1 or 0.
     */
    public static final String SQL_CREATE_SNAPPCORDINGS_TABLE =
            "CREATE TABLE " + TABLE_SNAPPCORDINGS + " (" +
                    ScEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    ScEntry.COLUMN_PATH + TYPE_TEXT + "," +
                    ScEntry.COLUMN_DATE + TYPE_INT + "," +
                    ScEntry.COLUMN_TITLE + TYPE_TEXT + "," +
                    ScEntry.COLUMN_TAG + TYPE_TEXT + "," +
                    ScEntry.COLUMN_DESCRIPTION + TYPE_TEXT + "," +
                    ScEntry.COLUMN_LENGTH + TYPE_INT + "," +
                    ScEntry.COLUMN_SIZE + TYPE_INT + "," +
                    ScEntry.COLUMN_HIDDEN + TYPE_INT +
                    " )";

    public static final String SQL_DELETE_SNAPPCORDINGS_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_SNAPPCORDINGS;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");
        db.execSQL(SQL_CREATE_SNAPPCORDINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, String.format("onUpgrade(): %d -> %d", oldVersion, newVersion));
        // Runs for any version change without migrating, so all rows are lost and the empty table
        // is rebuilt through onCreate.
        db.execSQL(SQL_DELETE_SNAPPCORDINGS_TABLE);
        onCreate(db);
    }

    /**
     * A writable cached handle is reused as it is. A read-only one is closed and replaced, so a
     * write after a read never lands on a read-only handle.
     */
    private void openDatabaseWrite() {
        Log.d(TAG, "openDatabaseWrite()");
        if (database == null) {
            database = this.getWritableDatabase();
        } else if (database.isReadOnly()) {
            if (database.isOpen()) database.close();
            database = this.getWritableDatabase();
        }
    }

    /**
     * Reuses whatever is cached, including a writable handle, and opens a new one only when the
     * field is null.
     */
    private void openDatabaseRead() {
        Log.d(TAG, "openDatabaseRead()");
        if (database == null) database = this.getReadableDatabase();
    }

    /**
     * Resetting the field to null makes the next open call fetch a fresh handle instead of using a
     * closed one.
     */
    private void closeDatabase() {
        Log.d(TAG, "closeDatabase()");
        if (database != null) {
            if (database.isOpen()) database.close();
            database = null;
        }
    }

    /**
     * Removes every row by dropping and recreating the table, then closes the handle.
     */
    public void clear() {
        Log.d(TAG, "clear()");
        openDatabaseWrite();
        database.execSQL(SQL_DELETE_SNAPPCORDINGS_TABLE);
        onCreate(database);
        closeDatabase();
    }

    /**
     * _ID is never put, so an insert lets SQLite assign the id and an update leaves the row's id
     * unchanged. The hidden flag is turned into 1 or 0.
     */
    private static ContentValues getContentValues(Snappcording sc) {
        Log.d(TAG, "getContentValues(): " + sc);
        ContentValues cValues = new ContentValues();
        cValues.put(ScEntry.COLUMN_PATH, sc.getPath());
        cValues.put(ScEntry.COLUMN_TITLE, sc.getTitle());
        cValues.put(ScEntry.COLUMN_DATE, sc.getDate());
        cValues.put(ScEntry.COLUMN_LENGTH, sc.getLength());
        cValues.put(ScEntry.COLUMN_SIZE, sc.getSize());
        cValues.put(ScEntry.COLUMN_TAG, sc.getTag());
        cValues.put(ScEntry.COLUMN_DESCRIPTION, sc.getDescription());
        cValues.put(ScEntry.COLUMN_HIDDEN, sc.isHidden() ? 1 : 0);

        return cValues;
    }

    /**
     * The cursor must already be positioned on a row. Columns are found by name, so their order in
     * the query does not matter. The hidden int is passed through, and the constructor treats any
     * non-zero value as true.
     */
    public static Snappcording snappcordingFromCursor(Context context, Cursor cursor) {
        Log.d(TAG, "snappcordingFromCursor(): " + cursor);
        final long clId = cursor.getLong(cursor.getColumnIndex(ScEntry._ID));
        final String clPath = cursor.getString(cursor.getColumnIndex(ScEntry.COLUMN_PATH));
        final String clTitle = cursor.getString(cursor.getColumnIndex(ScEntry.COLUMN_TITLE));
        final long clDate = cursor.getLong(cursor.getColumnIndex(ScEntry.COLUMN_DATE));
        final long clLength = cursor.getLong(cursor.getColumnIndex(ScEntry.COLUMN_LENGTH));
        final long clSize = cursor.getLong(cursor.getColumnIndex(ScEntry.COLUMN_SIZE));
        final String clTag = cursor.getString(cursor.getColumnIndex(ScEntry.COLUMN_TAG));
        final String clDescription = cursor.getString(cursor.getColumnIndex(ScEntry.COLUMN_DESCRIPTION));
        final int clHidden = cursor.getInt(cursor.getColumnIndex(ScEntry.COLUMN_HIDDEN));

        return new Snappcording(context,
                clId, clPath, clTitle,
                clDate, clLength, clSize,
                clTag, clDescription,
                clHidden);
    }

    /**
     * Each public overload passes true, so every public call opens the handle and closes it again.
     */
    public long addSnappcording(Snappcording sc) {
        return addSnappcording(sc, true);
    }
    private long addSnappcording(Snappcording sc, boolean closeDb) {
        Log.d(TAG, "addSnappcording(): " + sc);
        ContentValues cValues = getContentValues(sc);

        openDatabaseWrite();
        // insert returns the new row id, or -1 on failure; the Snappcording constructor treats a
        // negative id as a failed creation.
        long rowId = database.insert(TABLE_SNAPPCORDINGS, null, cValues);

        if (closeDb) closeDatabase();

        return rowId;
    }

    public Snappcording getSnappcording(long id) {
        return getSnappcording(id, true);
    }

    /**
     * Returns null when no row has this id.
     */
    private Snappcording getSnappcording(long id, boolean closeDb) {
        Log.d(TAG, "getSnappcording(): " + id);

        Snappcording outSc = null;

        openDatabaseRead();
        Cursor cursor = database.query(
                TABLE_SNAPPCORDINGS, null,
                ScEntry._ID + " =? ", new String[]{String.valueOf(id)},
                null, null, null);

        // moveToFirst is false for an empty result, which leaves outSc null.
        if (cursor != null && cursor.moveToFirst()) {
            outSc = snappcordingFromCursor(mContext, cursor);
        }
        if (cursor != null) cursor.close();

        if (closeDb) closeDatabase();
        return outSc;
    }

    public Cursor searchSnappcordings(CharSequence constraint) {
        // Trims and collapses runs of spaces, so "  my   talk " becomes "my talk" and the LIKE
        // pattern is "%my talk%".
        String searchPhrase = constraint.toString().trim().replaceAll(" +", " ");
        if (searchPhrase != null && searchPhrase.length() > 0) {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_SNAPPCORDINGS);

            // Matches only non-hidden rows whose title contains the phrase, newest date first. The
            // values are bound through ? placeholders rather than pasted into the SQL.
            String selection = ScEntry.COLUMN_HIDDEN + " = ? AND " + ScEntry.COLUMN_TITLE + " LIKE ? ";
            String[] selectionArgs = new String[]{"0", "%" + searchPhrase + "%"};
            String orderBy = ScEntry.COLUMN_DATE + " DESC ";

            openDatabaseRead();
            // The handle stays open because the returned cursor still reads from it; the caller
            // must close the cursor.
            return queryBuilder.query(database, null, selection, selectionArgs, null, null, orderBy);
        }

        // A phrase that is empty or all spaces falls back to the full list.
        return fetchSnappcordings();
    }

    /**
     * Lists every row whose hidden flag is 0, newest date first. Rows still marked hidden, such as
     * a new recording before it is saved, are left out. The handle is left open for the returned
     * cursor.
     */
    public Cursor fetchSnappcordings() {
        Log.d(TAG, "fetchSnappcordings()");
        String selectQuery =
                "SELECT * FROM " + TABLE_SNAPPCORDINGS +
                        " WHERE " + ScEntry.COLUMN_HIDDEN + " = " + 0 +
                        " ORDER BY " + ScEntry.COLUMN_DATE + " DESC ";

        openDatabaseRead();

        return database.rawQuery(selectQuery, null);
    }

    public long updateSnappcording(Snappcording sc) {
        return updateSnappcording(sc, true);
    }

    private long updateSnappcording(Snappcording sc, boolean closeDb) {
        Log.d(TAG, "updateSnappcording(): " + sc);
        openDatabaseWrite();

        // update returns the number of rows changed, which is 0 when no row has this id. Because
        // save treats any value of 0 or more as success, a missing row still counts as success
        // there.
        long success = database.update(
                TABLE_SNAPPCORDINGS,
                getContentValues(sc),
                ScEntry._ID + " =? ", new String[]{String.valueOf(sc.getId())});

        if (closeDb) closeDatabase();
        return success;
    }

    public void deleteSnappcording(Snappcording sc) {
        deleteSnappcording(sc, true);
    }

    private void deleteSnappcording(Snappcording sc, boolean closeDb) {
        Log.d(TAG, "deleteSnappcording(): " + sc);
        openDatabaseWrite();

        // The count of deleted rows is discarded, so deleting an id that has no row ends quietly.
        database.delete(TABLE_SNAPPCORDINGS, ScEntry._ID + " =? ",
                new String[]{String.valueOf(sc.getId())});
        if (closeDb) closeDatabase();
    }
}
