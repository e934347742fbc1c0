/*
 * Lists and searches ScDbHandler rows made through Host.saved. Each row's date is rewritten and
 * saved again, so the order depends on those dates and not on insert order.
 */
package com.welbedex.snappcorder.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.welbedex.snappcorder.Host;
import com.welbedex.snappcorder.InstalledApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = InstalledApp.class)
public class ScDbHandlerTest {

    /**
     * Drains and closes the cursor, so each cursor passed in can be read only once.
     */
    private static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex(ScEntry.COLUMN_TITLE)));
        }
        cursor.close();
        return titles;
    }

    /**
     * Host.saved creates the row, then the date is replaced and saved again so it takes part in
     * the ordering.
     */
    private static void saved(String title, long date, boolean hidden) throws Exception {
        Snappcording sc = Host.saved(title, 1000, hidden);
        sc.setDate(date);
        sc.save();
    }

    /** Listing and search: visible rows only, newest first; the phrase is trimmed and its spaces collapsed. */
    @Test
    public void listingAndSearch() throws Exception {
        Host.device();
        saved("Walk in the park", 1000, false);
        saved("Sing in the rain", 3000, false);
        saved("Into the woods", 2000, false);
        saved("Sit in the sun", 4000, true);
        ScDbHandler db = ScDbHandler.getInstance(RuntimeEnvironment.getApplication());

        // The rows come in date order 3000, 2000, 1000. The hidden 4000 row is newest but left
        // out.
        assertEquals(Arrays.asList("Sing in the rain", "Into the woods", "Walk in the park"),
                titles(db.fetchSnappcordings()));
        // The phrase cleans down to "in the", which matches two titles; "Into the woods" holds no
        // "in the".
        assertEquals(Arrays.asList("Sing in the rain", "Walk in the park"),
                titles(db.searchSnappcordings("  in   the ")));
        // A phrase made only of spaces matches every visible row, all three of them.
        assertEquals(3, titles(db.searchSnappcordings(" ")).size());
    }
}
