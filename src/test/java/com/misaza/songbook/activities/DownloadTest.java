/*
 * Checks the song download on startup. A first start fills the database and both search tables
 * from the song server. A later start fetches only songs changed since the stored run time. A
 * start with no server or no network still lists the songs already stored.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.misaza.songbook.db.SongBookDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class DownloadTest extends AppTestCase {
    static final List<String> ALL = Arrays.asList("1 Morning Light", "2 Evening Prayer", "3 River of Mercy",
            "4 Morning Star", "5 Quiet Harbor", "6 Light of Grace", "7 Walking Home", "8 Bread for the Journey",
            "9 Open Door", "10 Song of the Sea", "11 Lanterns", "12 Last Hymn of the Day");

    /**
     * A new helper on each call opens songbook.db on the test application, which is where the
     * asserts find the rows the app downloaded.
     */
    static SQLiteDatabase db() {
        return new SongBookDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Reads the first column of the first row, which suits count(*) queries; the cursor closes on
     * return.
     */
    static int count(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstStartDownloadsTheSongBook() {
        // Kept in seconds, the same scale as the stored lastRun value it is compared with.
        long before = System.currentTimeMillis() / 1000;
        MainActivity main = startMain();
        assertFalse(MainActivity.pd.isShowing());
        assertEquals("All Hymns", title(main));
        assertEquals(ALL, rows(main));
        assertEquals(0, count("SELECT count(*) FROM song WHERE _id = 901"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getInt("lastRun", 0) >= before);
        // Each of the twelve songs also lands in both search tables.
        assertEquals(12, count("SELECT count(*) FROM t_song"));
        assertEquals(12, count("SELECT count(*) FROM f_song"));
    }

    @Test
    public void laterStartUpdatesOnlyWhatChangedAndKeepsTheFavoriteMark() throws Exception {
        startMain();
        // Changes hymns 1 and 5 locally, so the next start shows which one the update rewrote and
        // whether the favorite flag outlives it.
        db().execSQL("UPDATE song SET _title = 'Old', _fav = 1 WHERE _number IN (1, 5)");
        // hymn 5 changed on the server after this time, hymn 1 before it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastRun", 1730000000).commit();
        newProcess();
        MainActivity main = startMain();
        // Hymn 1 keeps its local title because it is not fetched again, hymn 5 is rewritten, and
        // both still have _fav = 1.
        assertEquals("1 Old", rows(main).get(0));
        assertEquals("5 Quiet Harbor", rows(main).get(4));
        assertEquals(2, count("SELECT count(*) FROM song WHERE _fav = 1"));
    }

    @Test
    public void withoutServerOrNetworkTheListComesFromTheDatabase() throws Exception {
        startMain();
        newProcess();
        server.stop();
        assertEquals(ALL, rows(startMain()));

        newProcess();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start uses the stored list and still shows the All Hymns
        // title.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        assertEquals("All Hymns", title(main));
        assertEquals(ALL, rows(main));
    }
}
