package com.misaza.songbook.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import songserver.SongServer;

/** Starts each test as a new app process would, with the song server stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    SongServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        server = new SongServer(Paths.get("stubs/songs.tsv"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** MainActivity keeps its state in static fields, which a new process starts without. */
    static void newProcess() throws Exception {
        MainActivity.inited = MainActivity.updateRan = false;
        MainActivity.songs = MainActivity.favSongs = null;
        MainActivity.pd = null;
        MainActivity.songsF = MainActivity.favSongsF = MainActivity.fts = MainActivity.textSearch = false;
        MainActivity.reset = true;
        MainActivity.FTSTaskState = 0;
        Field filter = MainActivity.class.getDeclaredField("filter");
        filter.setAccessible(true);
        filter.set(null, "");
    }

    /** Opens the launcher activity and waits for its download, where it started one. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(com.misaza.pisnispasennyh.MainActivity.class).setup().get();
        waitFor(() -> MainActivity.updateRan || MainActivity.pd == null);
        return main;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What each row of the list shows: number and title, as text. */
    static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String number = ((TextView) row.findViewById(R.id.textView1)).getText().toString();
            String title = ((TextView) row.findViewById(R.id.textView2)).getText().toString();
            rows.add((number + " " + title).trim());
        }
        return rows;
    }

    /** Types the text into the filter field, a key at a time. */
    static void type(MainActivity main, String text) {
        EditText filter = main.findViewById(R.id.filter);
        for (char c : text.toCharArray())
            filter.append(String.valueOf(c));
    }

    /** Taps a row of the list; returns the intent it started, if any. */
    static Intent tapRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static Hymn openHymn(MainActivity main, int position) {
        Hymn hymn = Robolectric.buildActivity(Hymn.class, tapRow(main, position)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return hymn;
    }

    /** Marks a hymn as the hymn screen does. */
    static void markFavorite(int number) {
        Song song = MainActivity.sf.getByNumber(number);
        song.setFavorite(true);
        MainActivity.sf.edit(song, true);
    }

    /** Chooses an item of the toolbar's menu. */
    static void choose(AppCompatActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases a key. */
    static void key(AppCompatActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }
}
