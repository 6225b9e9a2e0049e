package com.gs.stickit;

import android.content.Context;

import java.util.ArrayList;

/**
 * The notes of the main grid (unlocked ones, in its order) for the legacy pager screen, over
 * DBManager.
 */
public class NoteStore {

    private static NoteStore sInstance;
    public ArrayList<NoteState> notes = new ArrayList<NoteState>();
    private final Context mContext;

    private NoteStore(Context context) {
        mContext = context;
    }

    public static NoteStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NoteStore(context.getApplicationContext());
        }
        sInstance.reload();
        return sInstance;
    }

    /** Takes the notes DBManager holds, loading them first when it has none. */
    void reload() {
        DBManager mDb = DBManager.getIntance(mContext);
        mDb.loadSynchronous();
        ArrayList<NoteState> states = new ArrayList<NoteState>();
        synchronized (mDb.mLock) {
            for (Note note : mDb.mNotesList) {
                states.add(new NoteState(note));
            }
        }
        notes = states;
    }

    /** Stores a new note, first in the list. */
    public void addNote(NoteState state) {
        Note note = new Note();
        state.applyTo(note);
        DBManager.getIntance(mContext).addNote(note);
        state.id = note.noteid;
        notes.add(0, state);
    }

    /** The stored note behind a state: DBManager's own object when it holds one. */
    Note find(int id) {
        DBManager mDb = DBManager.getIntance(mContext);
        synchronized (mDb.mLock) {
            for (Note note : mDb.mNotesList) {
                if (note.noteid == id) return note;
            }
        }
        return mDb.getNote(id);
    }
}
