/*
 * Checks the main screen's own controls and what they share with the hymn screen. Covers the list
 * settings panel and how a tap or back hides it, and the volume keys stepping the hymn font size.
 * Also covers the light and dark theme kept in preferences and followed by the list on resume, and
 * the drawer closing on back and on its items, including the about screen.
 */
package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misaza.songbook.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class MainScreenTest extends AppTestCase {
    /**
     * Measures the title view of a freshly built first row, which takes the current list font
     * size.
     */
    static float rowTextSize(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView2)).getTextSize();
    }

    /** Runs the drawer's slide to its end: it moves only as it is drawn. */
    static void settle(DrawerLayout drawer) {
        // Lets the slide's time pass; computeScroll then moves the drawer as a frame draw would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPanelSizesTheListAndHidesOnTapOrBack() {
        MainActivity main = startMain();
        View panel = main.findViewById(R.id.settingLayout);
        choose(main, R.id.action_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((SeekBar) main.findViewById(R.id.fontSizeSeekBar)).setProgress(26);
        // List rows take the bar's progress as their size and save it as listFontSize, separate
        // from the hymn's fontSize.
        assertEquals(26f, rowTextSize(main), 0.1f);
        assertEquals(26, PreferenceManager.getDefaultSharedPreferences(main).getInt("listFontSize", 0));
        ((SeekBar) main.findViewById(R.id.fontBrightnessSeekBar)).setProgress(0);
        // The lowest brightness position still gives 0.01, not zero.
        assertEquals(0.01f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        ListView list = main.findViewById(R.id.list);
        long t = SystemClock.uptimeMillis();
        // A tap on the list while the panel is open only closes the panel; no hymn is started.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 20, 0));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        choose(main, R.id.action_settings);
        // Back closes an open panel first and keeps the activity.
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void volumeKeysChangeTheFontSize() {
        Hymn hymn = openHymn(startMain(), 0);
        // Each volume key press moves the size by one from the default of 20, so up gives 21 and
        // then two downs give 19, saved as fontSize.
        key(hymn, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(21, ((SeekBar) hymn.findViewById(R.id.fontSizeSeekBar)).getProgress());
        assertEquals(21f, HymnTest.text(hymn).getTextSize(), 0.1f);
        key(hymn, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(hymn, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(19f, HymnTest.text(hymn).getTextSize(), 0.1f);
        assertEquals(19, PreferenceManager.getDefaultSharedPreferences(hymn).getInt("fontSize", 0));
    }

    static boolean light(android.app.Activity activity) {
        // True when the current theme's isLightTheme attribute is set.
        android.util.TypedValue value = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void themeSwitchIsKeptAndFollowedByTheList() {
        // A controller keeps one list instance, so it can be paused under the hymn and resumed as
        // Android would.
        ActivityController<com.misaza.pisnispasennyh.MainActivity> list =
                Robolectric.buildActivity(com.misaza.pisnispasennyh.MainActivity.class).setup();
        waitFor(() -> MainActivity.updateRan);
        assertTrue(light(list.get()));
        choose(list.get(), R.id.action_light_dark);
        assertFalse(light(list.get()));
        assertEquals(DownloadTest.ALL, rows(list.get()));

        // The hymn opened from the dark list is dark too.
        Hymn hymn = openHymn(list.pause().get(), 0);
        assertFalse(light(hymn));
        choose(hymn, R.id.action_light_dark);
        // Resuming the list after the hymn switched back to light brings the list to light as
        // well.
        list.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(light(list.get()));
        // The light choice is stored as R.style.AppTheme.
        assertEquals(R.style.AppTheme, PreferenceManager.getDefaultSharedPreferences(hymn).getInt("theme", 0));

        // Even with Theme_AppCompat stored, a new start shows the hymn light.
        PreferenceManager.getDefaultSharedPreferences(hymn).edit().putInt("theme", R.style.Theme_AppCompat).commit();
        assertTrue(light(openHymn(startMain(), 0)));
    }

    @Test
    public void drawerItemsCloseItAndBackClosesItFirst() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer at once, with no slide.
        drawer.openDrawer(GravityCompat.START, false);
        // Back closes the drawer first and leaves the activity running.
        key(main, KeyEvent.KEYCODE_BACK);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        drawer.openDrawer(GravityCompat.START, false);
        // The about item closes the drawer and starts About.
        ListTest.drawer(main, R.id.nav_about);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // About's TextView is the first child placed directly in the content frame.
        android.view.ViewGroup content = Robolectric.buildActivity(About.class, about).setup().get()
                .findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("hymn book"));
    }
}
