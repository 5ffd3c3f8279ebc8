/*
 * Shows one hymn's formatted text in a reused TextView and lets the user swipe horizontally to the
 * next or previous hymn. The launching intent fixes one of two navigation modes: an ordered array
 * of favorite numbers with a position index, or consecutive numbers from 1 to maxNum. A touch-down
 * on the text records the start point in x and y. The touch-up is passed on to the swipe listener
 * of the main view, which measures against that point and calls loadSong.
 */
package com.misaza.songbook.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misaza.songbook.R;
import com.misaza.songbook.db.Song;
import com.misaza.songbook.db.SongBookDB;
import com.misaza.songbook.db.SongFacade;

public class Hymn extends SongBookActivityHymn {
    /**
     * True when stepping through the caller's favorites array with pos, false when stepping
     * through consecutive numbers up to maxNum.
     */
    boolean fav;
    int[] favs;
    int pos;
    int maxNum;
    SongFacade sf;
    Song song;
    boolean start = false;
    /**
     * Set by the text view's listener on touch-down and read by the swipe listener on touch-up.
     */
    float x = 0, y = 0;
    /**
     * Kept so the text view's listener can hand touch-ups on to it.
     */
    View.OnTouchListener swipe;

    public Boolean isFavorite() {
        return song.getFavorite();
    }

    public void setFavorite(Boolean fav) {
        song.setFavorite(fav);
        sf.edit(song, true);
    }

    @Override
    public void resizeFont() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.hymmView);
        for (int i = 0; i < ll.getChildCount(); i++) {
            ((TextView) ll.getChildAt(i)).setTextSize(fontSize);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SongBookDB dbHelper = new SongBookDB(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        sf = new SongFacade(db);

        // hymn is always read, but favs and pos exist only in favorites mode and maxNum only
        // otherwise.
        int hymnNum = getIntent().getExtras().getInt("hymn");
        fav = getIntent().getExtras().getBoolean("fav");
        if (fav) {
            favs = getIntent().getExtras().getIntArray("favs");
            pos = getIntent().getExtras().getInt("pos");
        } else {
            maxNum = getIntent().getExtras().getInt("maxNum");
        }
        // Runs before loadSong because the first load attaches a text listener that forwards
        // touch-ups to swipe, which must already be set.
        setupNextAndBack();
        loadSong(hymnNum);
    }

    void loadSong(int hymnNum) {
        // Writes the hymn now shown, and in favorites mode its position, back into the intent, so
        // getIntent reflects it rather than the hymn first opened.
        getIntent().putExtra("hymn", hymnNum);
        if (fav)
            getIntent().putExtra("pos", pos);

        song = sf.getByNumber(hymnNum);
        LinearLayout ll = (LinearLayout) findViewById(R.id.hymmView);
        getSupportActionBar().setTitle(song.getNumber() + " " + song.getTitle());
        StringBuilder sb = new StringBuilder();

        sb.append("\t" + song.getTonality() + "\n\n");
        int verseCount = 1;
        // Element 0, the text before the first separator, is skipped, and each segment loses its
        // first character. For example "x$#%A %%B$#_C%%D" gives the fixed heading with
        // tab-indented lines "A" and "B", then "1:" with "C" and "D".
        String[] s = song.getData().split("\\$#");
        for (int i = 1; i < s.length; i++) {
            // A segment marked with % gets the fixed heading and indented lines; any other becomes
            // the next numbered verse.
            if (s[i].startsWith("%")) {
                sb.append("Припев:\n");
                sb.append("\t\t");
                sb.append(s[i].substring(1).replaceAll("[ ]*%%", "\n\t\t"));
            } else {
                sb.append((verseCount++) + ":\n");
                sb.append(s[i].substring(1).replaceAll("[ ]*%%", "\n"));
            }
            sb.append("\n\n");
        }

        TextView tv;
        if (ll.getChildCount() > 0)
            tv = (TextView) ll.getChildAt(0);
        else
            tv = new TextView(this);

        tv.setText("");
        tv.setTextSize(fontSize);
        tv.setPadding(25, 40, 0, 15);
        tv.setGravity(Gravity.NO_GRAVITY);

        if (Build.VERSION.SDK_INT >= 11)
            tv.setTextIsSelectable(true);// selectable text

        tv.setText(sb.toString());
        // Only the first load adds the view and attaches the touch listener; later loads reuse it
        // and call updateFav instead.
        if (ll.getChildCount() <= 0) {
            ll.addView(tv);
            setupSettingsClickAway(tv);
        } else
            updateFav();
    }

    void setupSettingsClickAway(View myView) {
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case (MotionEvent.ACTION_DOWN):
                        x = event.getX();
                        y = event.getY();
                        break;

                    case (MotionEvent.ACTION_UP):
                        LinearLayout settingLL = (LinearLayout) findViewById(R.id.settingLayout);
                        if (settingLL.getVisibility() == View.VISIBLE)
                            settingLL.setVisibility(View.GONE);
                        // the selectable text keeps the gesture from mainView, so its end goes to the swipe too
                        swipe.onTouch(v, event);
                        break;
                }
                // Always false so the selectable text still handles its own selection gestures.
                return false;
            }
        });
    }

    void setupNextAndBack() {
        final View myView = findViewById(R.id.mainView);
        myView.setOnTouchListener(swipe = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventPU = false;
                switch (MotionEventCompat.getActionMasked(event)) {
                    case (MotionEvent.ACTION_UP):
                        // xDif is start minus end, so moving the finger left is positive: from
                        // x=400 to x=250 gives 150, over this 100-pixel threshold, so the next
                        // hymn opens.
                        int buff = 100;
                        start = false;
                        float xDif = x - event.getX();
                        float yDif = y - event.getY();

                        // Mostly vertical moves leave eventPU false so scrolling goes on; a
                        // horizontal one stays consumed even at either end of the list.
                        if (Math.abs(xDif) > Math.abs(yDif)) {
                            eventPU = true;
                            if (xDif > buff) {//next
                                if (fav) {
                                    // pos moves before the load so loadSong stores the new
                                    // position.
                                    if (pos + 1 < favs.length)
                                        loadSong(favs[++pos]);
                                } else {
                                    if (song.getNumber() < maxNum)
                                        loadSong(song.getNumber() + 1);
                                }
                            } else if (xDif < -buff) {//back
                                if (fav) {
                                    if (pos > 0)
                                        loadSong(favs[--pos]);
                                } else {
                                    if (song.getNumber() > 1)
                                        loadSong(song.getNumber() - 1);
                                }
                            } else
                                eventPU = false;
                        }
                        break;
                }
                return eventPU;
            }
        });
    }

    @Override
    protected void onDestroy() {
        sf.close();
        super.onDestroy();
    }
}
