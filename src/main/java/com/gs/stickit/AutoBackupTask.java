/*
 * Writes the notes, the trash and the labels as three JSON files in the app's files folder, then
 * uploads each file to Dropbox from there. It runs in the background and returns true only when
 * all three writes and all three uploads succeed. The caller sets the list fields before it
 * executes the task.
 */
package com.gs.stickit;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Uploads the given lists to Dropbox as notes.json (locked notes included), trash.json and
 * folder.json under the folder path, written first into the app's files folder.
 */
class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Assigned by the caller before execute; doInBackground reads them without null checks.
     */
    ArrayList<Label> folderList;
    /**
     * notesList and lockedList must both be non-null: one is copied and the other is appended to
     * it.
     */
    ArrayList<Note> lockedList, notesList, trashList;
    private final DbxClientV2 mClient;
    private final String mPath;
    private final Context mContext;

    AutoBackupTask(DbxClientV2 client, String path, Context context, File file) {
        mClient = client;
        mPath = path;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File dir = mContext.getFilesDir();
        // The copy keeps the caller's notesList unchanged while the locked notes are appended, so
        // notes.json holds unlocked notes first, then locked ones.
        ArrayList<Note> notes = new ArrayList<Note>(notesList);
        notes.addAll(lockedList);
        try {
            Utils.writeNotes(new File(dir, "notes.json"), notes);
            Utils.writeNotes(new File(dir, "trash.json"), trashList);
            Utils.writeLabels(new File(dir, "folder.json"), folderList);
            // Uploads run only after all three files are written, and in the same order. OVERWRITE
            // replaces the previous backup at each path instead of adding renamed copies.
            for (String name : new String[]{"notes.json", "trash.json", "folder.json"}) {
                try (InputStream in = new FileInputStream(new File(dir, name))) {
                    mClient.files().uploadBuilder(mPath + "/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                }
            }
            return true;
        } catch (IOException | DbxException e) {
            Utils.cLog("auto backup failed: " + e.getMessage());
            return false;
        }
    }
}
