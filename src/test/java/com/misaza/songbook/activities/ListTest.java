/*
 * Checks filtering of the main list: the favorites view and how it persists across a new process,
 * and the number prefix filter. Also covers title search with bold marking and the row that offers
 * text search, phrase and blank filters, text search by tap or by a long filter, and the in-memory
 * search used below Android 5.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.misaza.songbook.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class ListTest extends AppTestCase {
    /**
     * Text of the extra row shown after title matches, or alone when no title matches; tapping it
     * runs the text search.
     */
    static final String CLICK = "Click to Show in text search";

    /**
     * Acts as a tap on a drawer item, without waiting for the drawer to close.
     */
    static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void favoritesAreListedRememberedAndLeftWithBack() throws Exception {
        MainActivity main = startMain();
        // Hymn 5 is marked first, yet 2 is listed before 5: favorites are ordered by number.
        markFavorite(5);
        markFavorite(2);
        drawer(main, R.id.nav_favorite);
        assertEquals("Favorites", title(main));
        assertEquals(Arrays.asList("2 Evening Prayer", "5 Quiet Harbor"), rows(main));

        // A new process starts in Favorites again, so the chosen view outlives the static state.
        newProcess();
        main = startMain();
        assertEquals("Favorites", title(main));
        assertEquals(Arrays.asList("2 Evening Prayer", "5 Quiet Harbor"), rows(main));
        type(main, "5");
        assertEquals(Arrays.asList("5 Quiet Harbor"), rows(main));
        // Back from Favorites switches the list to all hymns.
        main.onBackPressed();
        assertEquals("All Hymns", title(main));
        assertEquals(DownloadTest.ALL, rows(main));
    }

    @Test
    public void numberFilterListsTheHymnsWhoseNumberStartsWithIt() {
        MainActivity main = startMain();
        // Digits match as a number prefix, so 1 lists 1, 10, 11 and 12, and 11 lists only 11; no
        // text search row is added.
        type(main, "1");
        assertEquals(Arrays.asList("1 Morning Light", "10 Song of the Sea", "11 Lanterns", "12 Last Hymn of the Day"),
                rows(main));
        type(main, "1");
        assertEquals(Arrays.asList("11 Lanterns"), rows(main));

        markFavorite(10);
        markFavorite(2);
        ((EditText) main.findViewById(R.id.filter)).setText("");
        drawer(main, R.id.nav_favorite);
        // In Favorites, holding 2 and 10, the same prefix finds only 10.
        type(main, "1");
        assertEquals(Arrays.asList("10 Song of the Sea"), rows(main));
    }

    @Test
    public void titleSearchMarksTheMatchThenOffersTheTextSearch() {
        MainActivity main = startMain();
        type(main, "mor");
        // Matching ignores case, and the offer row follows the matches.
        assertEquals(Arrays.asList("1 Morning Light", "4 Morning Star", CLICK), rows(main));
        // The bold covers the whole word Morning, not only the typed mor.
        assertEquals("<b>Morning</b> Light", MainActivity.items.get(0).getDiplayTitle());

        ((EditText) main.findViewById(R.id.filter)).setText("   ");
        assertEquals(DownloadTest.ALL, rows(main));
        type(main, "\"morning star\"");
        // A quoted phrase must match as a whole and gets no offer row.
        assertEquals(Arrays.asList("4 Morning Star"), rows(main));
    }

    @Test
    public void textSearchFromTheRowOrALongFilter() {
        MainActivity main = startMain();
        type(main, "harvest");
        assertEquals(Arrays.asList(CLICK), rows(main));
        tapRow(main, 0);
        List<String> rows = rows(main);
        assertEquals(1, rows.size());
        // A text search row holds number and title, then a line break, then an excerpt containing
        // the match.
        assertTrue(rows.get(0), rows.get(0).startsWith("3 River of Mercy\n") && rows.get(0).contains("harvest fields"));

        ((EditText) main.findViewById(R.id.filter)).setText("thankfulness");
        rows = rows(main);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("6 Light of Grace\n") && rows.get(0).contains("thankfulness"));
    }

    @Test
    public void searchesBelowAndroid5RunInMemory() {
        int sdk = Build.VERSION.SDK_INT;
        // The fake SDK level holds only while the activity is built; finally restores it so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        MainActivity main;
        try {
            main = Robolectric.buildActivity(com.misaza.pisnispasennyh.MainActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        waitFor(() -> MainActivity.updateRan && MainActivity.FTSTaskState == 5);
        type(main, "light");
        // Here hymn 6 comes before hymn 1, so these results are not ordered by number.
        assertEquals(Arrays.asList("6 Light of Grace", "1 Morning Light", CLICK), rows(main));
        assertEquals("Morning <b>Light</b>", MainActivity.items.get(1).getDiplayTitle());

        ((EditText) main.findViewById(R.id.filter)).setText("");
        type(main, "bright");
        assertEquals(Arrays.asList(CLICK), rows(main));
        tapRow(main, 0);
        List<String> rows = rows(main);
        assertEquals(2, rows.size());
        // The in-memory text search finds bright in hymns 4 and 7.
        assertTrue(rows.get(0), rows.get(0).startsWith("4 Morning Star\n") && rows.get(0).contains("bright star"));
        assertTrue(rows.get(1), rows.get(1).startsWith("7 Walking Home\n"));
    }
}
