package com.misaza.songbook.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local song database; the search tables are built by the download
 * (SongFacade.createTVT and createFVT).
 */
public class SongBookDB extends SQLiteOpenHelper {
    static final String DB_NAME = "songbook.db";
    static final int DB_VERSION = 1;

    public SongBookDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SongFacade.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
