/*
 * Shows the notes in the trash as a grid of note icons and opens a chosen note in
 * TrashNoteViewActivity. The notes are loaded off the main thread by the Loader task into
 * mTrashNotes, which is also handed to DBManager.mTrashList. On the main thread, a fresh
 * NoteAdapter is then built over that list. Whenever the note view returns RESULT_OK, the whole
 * load runs again.
 */
package com.gs.stickit.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gs.stickit.DBManager;
import com.gs.stickit.Note;
import com.gs.stickit.NoteIconView;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

import java.util.ArrayList;

public class TrashActivity extends AppCompatActivity {

    DBManager mDBManager;

    ArrayList<Note> mTrashNotes;

    GridView mGridView;

    NoteAdapter mAdapter;

    public final static int ACTIVITY_NOTE_VIEW = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated layout uses
        // it.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init(){

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDBManager = DBManager.getIntance(this);

        mGridView = findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(TrashActivity.this, TrashNoteViewActivity.class);
                // getView stores each icon's note id as an Integer tag, and this click reads it
                // back as the "id" extra.
                i.putExtra("id", (Integer)view.getTag());
                startActivityForResult(i,ACTIVITY_NOTE_VIEW);
            }
        });

        loadTrash();
    }

    private void loadTrash(){
        // An AsyncTask can run only once, so each reload creates a new Loader.
        new Loader().execute();
    }

    private void setTheme(){

        final SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);

        // Stored values 0 to 4 map to NewAppTheme1 to NewAppTheme5. The final call with
        // Utils.getTheme is the last theme set before the content view.
        int theme = prefs.getInt("theme", 0);

        if(theme == 3){
            setTheme(R.style.NewAppTheme4);
        }

        if(theme == 0){
            setTheme(R.style.NewAppTheme1);
        }

        if(theme == 1){
            setTheme(R.style.NewAppTheme2);
        }

        if(theme == 2){
            setTheme(R.style.NewAppTheme3);
        }

        if(theme == 4){
            setTheme(R.style.NewAppTheme5);
        }

        setTheme(Utils.getTheme(theme));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A RESULT_OK from the note view reloads the trash so the grid matches the database.
        if(requestCode == ACTIVITY_NOTE_VIEW && resultCode == RESULT_OK) {
            loadTrash();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    class Loader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // This runs on a background thread. The loaded list also becomes DBManager.mTrashList,
            // so both refer to the same list.
            mTrashNotes = mDBManager.loadTrash();
            mDBManager.mTrashList = mTrashNotes;

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // Each load builds a new adapter over the new list instead of updating the old one.
            mAdapter = new NoteAdapter();
            mAdapter.mLocalList = mTrashNotes ;
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }

    class NoteAdapter extends BaseAdapter{

        ArrayList<Note> mLocalList;

        @Override
        public int getCount() {
            // A null list, before the first load finishes, counts as an empty grid.
            return mLocalList == null?0:mLocalList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocalList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0. Clicks identify notes by the view tag instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Note thisNote = mLocalList.get(position);
            NoteIconView noteTag;

            if (convertView == null) {
                noteTag = (NoteIconView)getLayoutInflater().inflate(
                        R.layout.note_iconview, null);
            } else {
                noteTag = (NoteIconView) convertView;
            }

            noteTag.setTag(thisNote.noteid);

            // show the note content
            noteTag.setText(thisNote.content);

            // set alarm image
            if (thisNote.reminderenabled.intValue() == 1) {
                noteTag.mReminderIndicator.setVisibility(View.VISIBLE);


            } else {
                noteTag.mReminderIndicator.setVisibility(View.INVISIBLE);
            }
            // Recycled views keep their old background, so it is cleared first. A colorid outside
            // 0 to 7 leaves the icon with no background.
            noteTag.setBackgroundDrawable(null);
            if (thisNote.colorid == 0) {
                noteTag.setBackgroundResource(R.drawable.post_note_1);
            } else if (thisNote.colorid == 1) {
                noteTag.setBackgroundResource(R.drawable.post_note_2);
            } else if (thisNote.colorid == 2) {
                noteTag.setBackgroundResource(R.drawable.post_note_3);
            } else if (thisNote.colorid == 3) {
                noteTag.setBackgroundResource(R.drawable.post_note_4);
            } else if (thisNote.colorid == 4) {
                noteTag.setBackgroundResource(R.drawable.post_note_5);
            } else if (thisNote.colorid == 5) {
                noteTag.setBackgroundResource(R.drawable.post_note_6);
            } else if (thisNote.colorid == 6) {
                noteTag.setBackgroundResource(R.drawable.post_note_7);
            } else if (thisNote.colorid == 7) {
                noteTag.setBackgroundResource(R.drawable.post_note_8);
            }

            return noteTag;
        }

    }
}
