/*
 * Serves the system search box's suggestion queries as a read-only provider. Each query runs
 * DBManager.query with the typed term and returns a MatrixCursor with an id, the note text and the
 * note id as intent data. An empty term gives an empty cursor. Insert, delete and update are not
 * supported.
 */
package com.gs.stickit;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The search's suggestions: the notes whose text holds what is typed (DBManager.query, locked
 * notes only while they are shown). A chosen suggestion carries the note id as its data, which
 * SearchResultsActivity opens.
 */
public class SearchSuggestionsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up: DBManager is fetched on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The term comes from the first selection argument when one is given, or otherwise from
        // the last path segment of the suggestion URI.
        String term = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor suggestions = new MatrixCursor(new String[]{BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA});
        // With nothing typed, the last segment is the suggestion path itself, and no search is run
        // for it.
        if (term == null || term.isEmpty() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(term)) return suggestions;
        for (Note note : DBManager.getIntance(getContext()).query(term)) {
            // The note id is the row's _ID, and also, as a string, the data of the intent sent
            // when the row is chosen.
            suggestions.addRow(new Object[]{note.noteid, note.content, String.valueOf(note.noteid)});
        }
        return suggestions;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the suggestion MIME type, because the provider serves nothing else.
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
