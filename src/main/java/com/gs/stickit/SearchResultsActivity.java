/*
 * Turns a search result into a note view: the intent's data string is parsed as a note id and
 * passed to NoteViewActivity as "id", then this activity finishes without showing anything.
 */
package com.gs.stickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SearchResultsActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        if (getIntent().getData() != null) {
            int noteId = Integer.valueOf(getIntent().getDataString());

            
            Intent showNote = new Intent(SearchResultsActivity.this, NoteViewActivity.class);
            showNote.putExtra("id", noteId);


            startActivity(showNote);
        }
        super.onCreate(savedInstanceState);
        finish();
    }

}
