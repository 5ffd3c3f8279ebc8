/*
 * Reads and writes songs in the SQLite song table and runs prefix searches over two FTS4 copies of
 * it, f_song with title and text and t_song with titles only. Every reader sets fullObj, runs one
 * query into the shared cursor field, drains it through nextSong until it returns null, then
 * closes it, so reads must not interleave. createFVT and createTVT copy the song table as it
 * stands, so they must run after it is filled and before findSongs can search. The edit overload
 * with a favorite flag also copies that flag into both search tables.
 */
package com.misaza.songbook.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SongFacade {
    SQLiteDatabase db;
    /**
     * Shared between the query methods and nextSong; each public reader replaces it, so two reads
     * may not overlap.
     */
    Cursor cursor;
    /**
     * Decides both which columns findAll and findAllFavorite select and whether nextSong reads
     * tonality, favorite and data.
     */
    Boolean fullObj;
    static String tableName = "song";

    public SongFacade(SQLiteDatabase sqLiteDatabase) {
        this.db = sqLiteDatabase;
    }

    public static String createTable() {
        return "CREATE TABLE " + tableName + " ( " +
                "_id INTEGER PRIMARY KEY, " +
                "_number INTEGER, " +
                "_title TEXT, " +
                "_data TEXT, " +
                "_tonality TEXT, " +
                "_fav INTEGER);";
    }

    public List<Song> getAll() { return getAll(false); }
    /**
     * With fullTxt true the extra columns are fetched and nextSong reduces the text to letters and
     * spaces, as it does for searching.
     */
    public List<Song> getAll(boolean fullTxt) {
        fullObj = fullTxt;
        findAll();
        List<Song> songs = new ArrayList<>();
        Song song;
        while ((song = nextSong(false, fullTxt)) != null) {
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public List<Song> getAllFavorite() { return getAllFavorite(false); }
    public List<Song> getAllFavorite(boolean fullTxt) {
        fullObj = fullTxt;
        findAllFavorite();
        List<Song> songs = new ArrayList<>();
        Song song;
        while ((song = nextSong(false, fullTxt)) != null) {
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    /**
     * fullObj is false, so results carry only id, number and a snippet-based title; fullTxt picks
     * f_song or t_song. Each printed value is elapsed milliseconds, a nanoTime difference divided
     * by one million.
     */
    public List<Song> findSongs(String text, boolean isFavorite, boolean fullTxt) {
        fullObj = false;
        List<Song> songs;
        long start, end;
        start = System.nanoTime();
        end = System.nanoTime();
        System.out.println((end - start)/(1000*1000));
        start = System.nanoTime();
        if (fullTxt) filterT(text, isFavorite); else filterF(text, isFavorite);
        end = System.nanoTime();
        System.out.println((end - start)/(1000*1000));
        start = System.nanoTime();
        songs = new ArrayList<>();
        Song song;
        while ((song = nextSong(true, fullTxt)) != null) {
            songs.add(song);
        }
        end = System.nanoTime();
        System.out.println((end - start)/(1000*1000));
        cursor.close();
        return songs;
    }

    /**
     * SELECT * returns every column, so the by-name reads in nextSong work; the result is null
     * when no row has this id.
     */
    public Song get(Integer id) {
        Song song;
        fullObj = true;
        find(id);
        song = nextSong();
        cursor.close();
        return song;
    }

    public Song getByNumber(Integer number) {
        Song song;
        fullObj = true;
        // If several rows share the number, only the first row returned becomes the song.
        findByNumber(number);
        song = nextSong();
        cursor.close();
        return song;
    }

    public void createFVT() {
        // Dropping first lets a rebuild run again without failing on an existing table or
        // duplicating rows.
        String query = "DROP TABLE IF EXISTS f_song;";
        db.execSQL(query);
        query = "CREATE VIRTUAL TABLE f_song USING FTS4(tokenize=unicode61," +
                "_number,_title,_data,_id,_fav);";
        db.execSQL(query);
        query = "INSERT INTO f_song SELECT _number,_title,_data,_id,_fav FROM " +
                tableName + ";";
        db.execSQL(query);
    }

    public void createTVT() {
        String query = "DROP TABLE IF EXISTS t_song;";
        db.execSQL(query);
        query = "CREATE VIRTUAL TABLE t_song USING FTS4(tokenize=unicode61,_number,_title,_id,_fav);";
        db.execSQL(query);
        query = "INSERT INTO t_song SELECT _number,_title,_id,_fav FROM " + tableName + ";";
        db.execSQL(query);
    }

    private void filterT(String text, boolean isFavorite) {
        // In f_song's column order, snippet column 1 is _title and 2 is _data; 18 and 16 are the
        // snippet token counts.
        String query = "SELECT _id,_number,_title," +
                "snippet(f_song, '<b>', '</b>', '...',1,18) as t_snippet," +
                "snippet(f_song, '<b>', '</b>', '...',2,16) as d_snippet FROM f_song WHERE ";
        if (isFavorite) query += "_fav = 1 AND ";
        // The first integer in the offsets() string is the column of a match, so sorting on its
        // start ranks rows by the column where the match begins, then by _number; at most 1000
        // rows return.
        query += "f_song MATCH ? ORDER BY substr(offsets(f_song),0,6), _number LIMIT 1000";
        // Wrapping the text in quotes with a trailing star makes one prefix phrase query, e.g.
        // amazing gr becomes "amazing gr*" and matches a title starting with amazing grace. A quote
        // in the text would end the phrase, so it becomes a space, which the tokenizer skips too.
        cursor = db.rawQuery(query, new String[] {"\"" + text.replace("\"", " ") + "*\""});
    }

    private void filterF(String text, boolean isFavorite) {
        String query = "SELECT _id,_number,_title," +
                "snippet(t_song, '<b>', '</b>', '...',1,18) as t_snippet FROM t_song WHERE ";
        // _fav holds the 1 or 0 written by songToValues, so this keeps only favorites.
        if (isFavorite) query += "_fav = 1 AND ";
        query += "t_song MATCH ? ORDER BY substr(offsets(t_song),0,6), _number LIMIT 1000";
        // Same quoting as filterT, but t_song has no text column, so only a title snippet is
        // selected.
        cursor = db.rawQuery(query, new String[] {"\"" + text.replace("\"", " ") + "*\""});
    }

    private void findAll() {
        // Without fullObj only the three columns that nextSong then reads are fetched, which keeps
        // list queries small.
        cursor = db.rawQuery("SELECT _id,_number,_title" +
                (fullObj ? ",_data, _tonality, _fav" : "") + " FROM " + tableName + " ORDER BY _number", null);
    }

    private void findAllFavorite() {
        cursor = db.rawQuery("SELECT _id,_number,_title" +
                (fullObj ? ",_data, _tonality, _fav" : "") +
                " FROM " + tableName + " WHERE _fav = 1 ORDER BY _number", null);
    }

    private void find(Integer id) {
        String query = "SELECT * FROM " + tableName + " WHERE _id =" + id;
        cursor = db.rawQuery(query, null);
    }

    private void findByNumber(Integer number) {
        String query = "SELECT * FROM " + tableName + " WHERE _number =" +
                number;
        cursor = db.rawQuery(query, null);
    }

    public Song nextSong() { return nextSong(false); }
    public Song nextSong(boolean filter) {
        return nextSong(filter, false);
    }
    public Song nextSong(boolean filter, boolean fullTxt) {
        Song song = null;
        // Returns null once the cursor is exhausted, which ends the callers' loops.
        if (cursor.moveToNext()) {
            song = new Song();
            song.setId(cursor.getInt(0));
            song.setNumber(cursor.getInt(1));
            // With filter the cursor came from filterT or filterF, so column 3 is the title
            // snippet and column 4 the text snippet.
            if (!filter) song.setTitle(cursor.getString(2)); else {
                // Search results: show the highlighted title snippet, or the
                // title plus a text snippet when the match is only in the text
                String t_snippet = "";
                String d_snippet = "";
                // A failed read leaves an empty snippet, so the contains check below still runs.
                try {
                    t_snippet = cursor.getString(3);
                } catch (Exception e) {}
                // No bold mark in the title snippet means the match was in the text, so the plain
                // title is shown with the text snippet under it; $, # and % become spaces.
                if (fullTxt && !t_snippet.contains("<b>")) {
                    try {
                        d_snippet = cursor.getString(4);
                    } catch (Exception e) {}
                    song.setTitle(cursor.getString(2) + "<br/><small>" + (d_snippet.replaceAll("[$#%]"," ")) + "</small>");
                } else song.setTitle(t_snippet);

            }
            if (fullObj) {
                // Columns are found by name because their positions differ between SELECT * and
                // the narrower list query.
                song.setTonality(cursor.getString(cursor.getColumnIndex("_tonality")));
                song.setFavorite(cursor.getInt(cursor.getColumnIndex("_fav")) == 1);
                try {
                    if (fullTxt) {
                        // Each run of non-letters becomes one space and a space is put in front,
                        // so "Oh, Lord!" becomes " Oh Lord ".
                        song.setData(" " + (cursor.getString(cursor.getColumnIndex("_data")).
                                replaceAll("[^\\p{L}]+"," ")));
                    } else song.setData(cursor.getString(cursor.getColumnIndex("_data")));
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        }
        return song;
    }

    public void create(Song song) {
        // songToValues includes the song's current id as _id; the returned row id, -1 on error, is
        // written back.
        long newRowId = db.insert(tableName, null, songToValues(song));
        song.setId((int) newRowId);
    }

    public void edit(Song song, Boolean isFav) {
        db.update(tableName, songToValues(song), "_id=" + song.getId(), null);
        // Keep the favorite flag of the full-text search tables in sync
        if (Build.VERSION.SDK_INT >= 21) {
            // Only _fav changes in the search tables; an edited title or text stays stale there
            // until createFVT or createTVT rebuilds them.
            ContentValues cv = new ContentValues();
            cv.put("_fav", song.getFavorite() ? 1 : 0);
            db.update("t_song", cv, "_id=" + song.getId(), null);
            db.update("f_song", cv, "_id=" + song.getId(), null);
        }
    }

    public void edit(Song song) {
        // Updates only the song table, so the search tables keep their old favorite flag.
        db.update(tableName, songToValues(song), "_id=" + song.getId(), null);
    }

    private ContentValues songToValues(Song song) {
        ContentValues song_values = new ContentValues();
        song_values.put("_id", song.getId());
        song_values.put("_number", song.getNumber());
        song_values.put("_title", song.getTitle());
        // The favorite flag is stored as 1 or 0 because the queries filter on _fav = 1.
        song_values.put("_fav", song.getFavorite() ? 1 : 0);
        song_values.put("_tonality", song.getTonality());
        song_values.put("_data", song.getData());
        return song_values;
    }

    /**
     * Expects a JSON array of id, number, title, data and tonality; on a parse error the fields
     * filled so far are kept and the song is still returned.
     */
    public static Song stringToSong(String s) {
        Song song = new Song();
        JSONArray songjsonArray;
        try {
            songjsonArray = new JSONArray(s);
            song.setId(songjsonArray.getInt(0));
            song.setNumber(songjsonArray.getInt(1));
            song.setTitle(songjsonArray.getString(2));
            song.setData(songjsonArray.getString(3));
            song.setTonality(songjsonArray.getString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return song;
    }

    public void close() {
        // Closes the shared database, so no method of this facade can run afterwards.
        db.close();
    }
}
