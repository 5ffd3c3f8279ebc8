/*
 * Checks the hymn screen opened from the list: its title and text, and swipes that move to the
 * next or previous hymn. Swipes stay within the list the hymn came from and stop at its ends. Also
 * covers the favorite toggle in the toolbar menu with its effect on the favorites list, and the
 * settings panel for text size and brightness.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misaza.songbook.R;

import org.junit.Test;

import java.util.Arrays;

public class HymnTest extends AppTestCase {
    /**
     * The hymn's text is the first child view of the hymmView layout.
     */
    static TextView text(Hymn hymn) {
        return (TextView) ((LinearLayout) hymn.findViewById(R.id.hymmView)).getChildAt(0);
    }

    static MenuItem menuItem(Hymn hymn, int id) {
        return ((Toolbar) hymn.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A horizontal swipe over the hymn's text, by dx pixels. */
    static void swipe(Hymn hymn, float dx) {
        View mainView = hymn.findViewById(R.id.mainView);
        long t = SystemClock.uptimeMillis();
        // Leftward swipes start at x 250 and rightward ones at 50, so with a dx of 200 either way
        // both end within 50 to 250; a dx of 0 gives a tap at (50, 60).
        float x = dx < 0 ? 250 : 50;
        mainView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 60, 0));
        // One move halfway, then the release, with y drifting only 4 pixels across the gesture.
        mainView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 2, 62, 0));
        mainView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, 64, 0));
        // Idling runs what the gesture posted before the caller checks the title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedRowOpensTheHymn() {
        Hymn hymn = openHymn(startMain(), 2);
        assertEquals("3 River of Mercy", title(hymn));
        // The key comes first after a tab, verses follow under their numbers, and lines under
        // Припев: are indented by two tabs.
        assertEquals("\tC\n\n1:\nThere flows a river of mercy\nthrough every weary land\n\n"
                        + "Припев:\n\t\tCome and drink, come and drink\n\t\tthe water is close at hand\n\n"
                        + "2:\nThe harvest fields are waiting\nfor workers strong and true\n\n",
                text(hymn).getText().toString());
    }

    @Test
    public void swipeOpensTheNextOrPreviousHymn() {
        // Row 10 is hymn 11. A leftward swipe goes to hymn 12, a second one stays there as the
        // last, and a rightward one goes back.
        Hymn hymn = openHymn(startMain(), 10);
        swipe(hymn, -200);
        assertEquals("12 Last Hymn of the Day", title(hymn));
        swipe(hymn, -200);
        assertEquals("12 Last Hymn of the Day", title(hymn));
        swipe(hymn, 200);
        assertEquals("11 Lanterns", title(hymn));
    }

    @Test
    public void swipeFromFavoritesStaysWithinThem() {
        MainActivity main = startMain();
        markFavorite(2);
        markFavorite(5);
        ListTest.drawer(main, R.id.nav_favorite);
        Hymn hymn = openHymn(main, 0);
        // Hymn 2 is the first favorite, so the rightward swipe keeps it instead of reaching hymn
        // 1, and the leftward one skips hymns 3 and 4.
        swipe(hymn, 200);
        assertEquals("2 Evening Prayer", title(hymn));
        swipe(hymn, -200);
        assertEquals("5 Quiet Harbor", title(hymn));
        swipe(hymn, -200);
        assertEquals("5 Quiet Harbor", title(hymn));
    }

    @Test
    public void favoriteMarkIsStoredAndShown() {
        MainActivity main = startMain();
        Hymn hymn = openHymn(main, 3);
        MenuItem fav = menuItem(hymn, R.id.action_toggle_favorite);
        assertEquals("Add to Favorites", fav.getTitle().toString());
        choose(hymn, R.id.action_toggle_favorite);
        assertEquals("Remove from Favorites", fav.getTitle().toString());
        // Back leaves the hymn; the list then shows the mark set here.
        hymn.onBackPressed();

        ListTest.drawer(main, R.id.nav_favorite);
        assertEquals(Arrays.asList("4 Morning Star"), rows(main));
        // Within favorites a title match still gets the text search offer row; tapping it leaves
        // hymn 4 as the only row.
        type(main, "star");
        assertEquals(Arrays.asList("4 Morning Star", ListTest.CLICK), rows(main));
        tapRow(main, 1);
        assertEquals(Arrays.asList("4 Morning Star"), rows(main));

        hymn = openHymn(main, 0);
        choose(hymn, R.id.action_toggle_favorite);
        assertEquals("Add to Favorites", menuItem(hymn, R.id.action_toggle_favorite).getTitle().toString());
        // Unmarking is written to the database, not only to the menu title.
        assertFalse(MainActivity.sf.getByNumber(4).getFavorite());
    }

    @Test
    public void settingsPanelSizesTheTextAndHidesOnTapOrBack() {
        Hymn hymn = openHymn(startMain(), 0);
        View panel = hymn.findViewById(R.id.settingLayout);
        choose(hymn, R.id.action_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((SeekBar) hymn.findViewById(R.id.fontSizeSeekBar)).setProgress(30);
        assertEquals(30f, text(hymn).getTextSize(), 0.1f);
        ((SeekBar) hymn.findViewById(R.id.fontBrightnessSeekBar)).setProgress(50);
        // Progress 50 gives 0.51, and in MainScreenTest progress 0 gives 0.01, so brightness stays
        // above zero at the bar's lowest position.
        assertEquals(0.51f, hymn.getWindow().getAttributes().screenBrightness, 0.001f);
        // Both bars are saved, under fontSize and fontBrightness.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(hymn).getInt("fontSize", 0));
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(hymn).getInt("fontBrightness", 0));

        swipe(hymn, 0); // a tap on the text
        assertEquals(View.GONE, panel.getVisibility());
        choose(hymn, R.id.action_settings);
        // Back with the panel open only hides the panel and leaves the activity running.
        key(hymn, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(hymn.isFinishing());
    }
}
