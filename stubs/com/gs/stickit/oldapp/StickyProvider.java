// Stand-in for the notes provider of the older sticky-notes app (another app, which can't be had
// here): content://com.gs.stickit.stickyprovider/notes over its own notes table. A run or test
// registers it under that authority and fills it through insert, as the older app's notes would.
package com.gs.stickit.oldapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class StickyProvider extends ContentProvider {

    private SQLiteOpenHelper mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), "old_stickies", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table notes(_id INTEGER PRIMARY KEY, content TEXT, customiconfilename INTEGER, "
                        + "lastmodified LONG, remindertime LONG, reminderenabled INTEGER, colorid INTEGER, createdtime LONG)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.getReadableDatabase().query("notes", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.getWritableDatabase().insert("notes", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.getWritableDatabase().delete("notes", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.getWritableDatabase().update("notes", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.gs.sticky";
    }
}
