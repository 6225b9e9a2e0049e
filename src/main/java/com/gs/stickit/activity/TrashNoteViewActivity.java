/*
 * Opens one trashed note read-only. It looks the id up in the trash list held by DBManager, shows
 * the note in a StickyView with editing and its buttons hidden, and adds restore and delete
 * buttons below. An id that is not found closes the screen at once.
 */
package com.gs.stickit.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.gs.stickit.Constants;
import com.gs.stickit.DBManager;
import com.gs.stickit.Note;
import com.gs.stickit.R;
import com.gs.stickit.StickyView;
import com.gs.stickit.Utils;

import java.util.Objects;

/**
 * A trashed note (extra "id", from TrashActivity's list): restore it or delete it for good; either
 * returns RESULT_OK so the trash reloads.
 */
public class TrashNoteViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getTheme(getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        final DBManager db = DBManager.getIntance(this);
        // With no "id" extra, -1 is looked up, and any id missing from the trash list closes the
        // screen.
        final Note note = find(db, getIntent().getIntExtra("id", -1));
        if (note == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        StickyView sticky = new StickyView(this);
        sticky.updateNote(note, 0, 0);
        sticky.mNoteEditContent.setVisibility(View.GONE);
        sticky.mNoteView.setVisibility(View.VISIBLE);
        sticky.mButtonHolder.setVisibility(View.GONE);
        // Height 0 with weight 1 lets the note fill the space that the button row does not take.
        root.addView(sticky, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button restore = new Button(this);
        restore.setText(R.string.restore);
        restore.setOnClickListener(v -> {
            db.undeleteNote(note);
            done();
        });
        Button delete = new Button(this);
        delete.setText(R.string.delete);
        delete.setOnClickListener(v -> {
            db.deleteTrashNote(note);
            done();
        });
        buttons.addView(restore);
        buttons.addView(delete);
        root.addView(buttons);
        setContentView(root);
    }

    /** From the trash list the trash screen loaded, or a fresh load when it is not there. */
    private static Note find(DBManager db, int id) {
        // A null or empty list is reloaded, so a direct start still finds the note. The loaded
        // list is stored back on the DBManager instance, and an empty trash is loaded again on
        // each visit.
        if (db.mTrashList == null || db.mTrashList.isEmpty()) db.mTrashList = db.loadTrash();
        for (Note note : db.mTrashList) {
            // Objects.equals boxes id and tolerates a null noteid, which never matches.
            if (Objects.equals(note.noteid, id)) return note;
        }
        return null;
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
