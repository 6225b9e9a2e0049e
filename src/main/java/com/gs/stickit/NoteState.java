package com.gs.stickit;

/**
 * A note as the legacy pager screen holds it; id -1 marks a note not stored yet.
 */
public class NoteState {

    public Integer id = -1;
    public String text;
    public int colorId;
    public long reminder = -1;
    public int reminderEnabled;

    public NoteState() {
    }

    NoteState(Note note) {
        id = note.noteid;
        text = note.content;
        colorId = note.colorid;
        reminder = note.remindertime;
        reminderEnabled = note.reminderenabled;
    }

    /** Copies this state onto the stored note. */
    void applyTo(Note note) {
        note.noteid = id;
        note.content = text;
        note.colorid = colorId;
        note.remindertime = reminder;
        note.reminderenabled = reminderEnabled;
    }
}
