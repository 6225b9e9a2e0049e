/*
 * Builds its screen in code: a status line with the last backup time and buttons to link or unlink
 * Dropbox, back up and restore, the last two enabled only while an access token is stored. Linking
 * starts the Dropbox PKCE flow, and onResume, on the return, stores the credential; client()
 * builds a DbxClientV2 from those stored values, refreshing an expired token first. backup and
 * download do their network work on a new thread and come back through finished, which dismisses
 * the progress dialog on the UI thread and shows the error or runs the next step. A restore
 * downloads three of the four JSON files, then confirmRestore writes them into DBManager.
 */
package com.gs.stickit.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.Constants;
import com.gs.stickit.DBManager;
import com.gs.stickit.Label;
import com.gs.stickit.Note;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Dropbox backup from the settings: link and unlink the account (ACCESS_TOKEN, REFRESH_TOKEN,
 * EXPIRES_AT in sticky_prefs), back up now (the JSON export; LAST_BACKUP) and restore, replacing
 * or merging the notes. Returns RESULT_OK when a backup or restore is done.
 */
public class DropboxBackupActivity extends BaseActivity {

    static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Order matters: download fetches the first three by index, parsing index 2 as labels and 0
     * and 1 as notes; time.json is uploaded but never downloaded.
     */
    static final String[] FILES = {"notes.json", "trash.json", "folder.json", "time.json"};

    private TextView mStatus;
    private Button mLink, mBackup, mRestore;
    /**
     * Set just before leaving for the Dropbox sign-in so onResume reads a credential only after a
     * link attempt, not on every resume.
     */
    private boolean mLinking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getTheme(getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) convertDpToPixel(16, this);
        root.setPadding(padding, padding, padding, padding);
        mStatus = new TextView(this);
        mLink = new Button(this);
        mBackup = new Button(this);
        mBackup.setText(R.string.confirm_backup_title);
        mRestore = new Button(this);
        mRestore.setText(R.string.restore);
        root.addView(mStatus);
        root.addView(mLink);
        root.addView(mBackup);
        root.addView(mRestore);
        setContentView(root);

        mLink.setOnClickListener(v -> {
            if (isLinked()) {
                // Unlinking only forgets the tokens stored here; LAST_BACKUP stays.
                mSP.edit().remove("ACCESS_TOKEN").remove("REFRESH_TOKEN").remove("EXPIRES_AT").commit();
                updateUI();
            } else {
                mLinking = true;
                Auth.startOAuth2PKCE(this, APP_KEY, config());
            }
        });
        mBackup.setOnClickListener(v -> backup());
        mRestore.setOnClickListener(v -> download());
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLinking) {
            mLinking = false;
            // getDbxCredential gives null when the sign-in did not complete; the buttons are
            // refreshed either way.
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                SharedPreferences.Editor editor = mSP.edit().putString("ACCESS_TOKEN", credential.getAccessToken());
                // Refresh token and expiry are stored only when the credential has them; without
                // both, client() uses the access token as it is.
                if (credential.getRefreshToken() != null) editor.putString("REFRESH_TOKEN", credential.getRefreshToken());
                if (credential.getExpiresAt() != null) editor.putLong("EXPIRES_AT", credential.getExpiresAt());
                editor.commit();
            }
            updateUI();
        }
    }

    boolean isLinked() {
        return !TextUtils.isEmpty(mSP.getString("ACCESS_TOKEN", null));
    }

    void updateUI() {
        boolean linked = isLinked();
        long last = mSP.getLong("LAST_BACKUP", 0);
        // A LAST_BACKUP of 0, the value when it was never set, is shown as NA.
        mStatus.setText(String.format(getString(R.string.last_backup),
                last == 0 ? "NA" : DateFormat.format("h:mm a, MMM d yyyy", last)));
        mLink.setText(linked ? R.string.logout : R.string.link);
        mBackup.setEnabled(linked);
        mRestore.setEnabled(linked);
    }

    static DbxRequestConfig config() {
        return DbxRequestConfig.newBuilder("examples-v2-demo")
                .withHttpRequestor(Utils.dropboxRequestor()).build();
    }

    /** A client for the linked account; a refreshable credential is refreshed when it has expired. */
    DbxClientV2 client() throws DbxException {
        String accessToken = mSP.getString("ACCESS_TOKEN", null);
        String refreshToken = mSP.getString("REFRESH_TOKEN", null);
        long expiresAt = mSP.getLong("EXPIRES_AT", -1);
        // Without a stored expiry (-1) or refresh token the plain access token is used and never
        // refreshed.
        if (expiresAt == -1 || TextUtils.isEmpty(refreshToken)) return new DbxClientV2(config(), accessToken);
        DbxClientV2 client = new DbxClientV2(config(), new DbxCredential(accessToken, expiresAt, refreshToken, APP_KEY));
        // Refreshes only once the expiry has passed; the new token and expiry are saved so later
        // calls skip the refresh, while the stored refresh token is kept.
        if (System.currentTimeMillis() > expiresAt) {
            com.dropbox.core.oauth.DbxRefreshResult refreshed = client.refreshAccessToken();
            mSP.edit().putString("ACCESS_TOKEN", refreshed.getAccessToken())
                    .putLong("EXPIRES_AT", refreshed.getExpiresAt()).commit();
        }
        return client;
    }

    private void showProgress(int message) {
        // Kept in the shared mProgressDialog field so finished can dismiss it later from the UI
        // thread.
        mProgressDialog = new android.app.ProgressDialog(this);
        mProgressDialog.setMessage(getString(message));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void finished(final String error, final Runnable then) {
        // Called from the worker threads; all dialog and view work is posted to the UI thread, and
        // then runs only when there is no error.
        runOnUiThread(() -> {
            if (mProgressDialog != null) mProgressDialog.dismiss();
            if (error != null) {
                showError(error, null);
            } else {
                then.run();
            }
        });
    }

    void backup() {
        showProgress(R.string.uploading_progress);
        new Thread(() -> {
            String error = null;
            try {
                DbxClientV2 client = client();
                // Writes the four JSON files into the app's files directory, overwriting any
                // earlier export, then uploads each one to the Dropbox root under the same name.
                Utils.convertDataToJson(this, getFilesDir());
                for (String name : FILES) {
                    try (InputStream in = new FileInputStream(new File(getFilesDir(), name))) {
                        // OVERWRITE replaces the earlier backup at the same path instead of
                        // failing or renaming.
                        client.files().uploadBuilder("/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                    }
                }
                // Set only after all four uploads succeed; an exception on any file skips it and
                // shows problem_backup instead.
                mSP.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
            } catch (IOException | DbxException e) {
                Utils.cLog("dropbox backup failed: " + e.getMessage());
                error = getString(R.string.problem_backup);
            }
            finished(error, () -> {
                Toast.makeText(this, R.string.backup_successful, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            });
        }).start();
    }

    void download() {
        showProgress(R.string.download_progress);
        new Thread(() -> {
            String error = null;
            final ArrayList<ArrayList<?>> lists = new ArrayList<>();
            try {
                DbxClientV2 client = client();
                // Downloads go to a cache subdirectory, apart from the files backup writes, so a
                // restore leaves the local export untouched.
                File dir = new File(getCacheDir(), "dropbox");
                dir.mkdirs();
                for (int i = 0; i < 3; i++) {
                    File file = new File(dir, FILES[i]);
                    try (OutputStream out = new FileOutputStream(file)) {
                        client.files().download("/" + FILES[i]).download(out);
                    }
                    // lists ends up holding notes, trash and labels in that order, the order
                    // confirmRestore's casts expect.
                    lists.add(i == 2 ? Utils.readJsonStreamFolders(new FileInputStream(file))
                            : Utils.readJsonStream(new FileInputStream(file)));
                }
            } catch (IOException | DbxException e) {
                Utils.cLog("dropbox restore failed: " + e.getMessage());
                // Any failed download or parse is reported as backup not found; lists may then be
                // partly filled, but finished shows only the error and never passes it on.
                error = getString(R.string.backup_not_found_generic);
            }
            finished(error, () -> confirmRestore(lists));
        }).start();
    }

    /** Replace clears the notes first; merge adds the backup to them. Then the main screen reloads. */
    @SuppressWarnings("unchecked")
    void confirmRestore(final ArrayList<ArrayList<?>> lists) {
        // The unchecked casts hold only because download adds the three lists in this order.
        final ArrayList<Note> notes = (ArrayList<Note>) lists.get(0);
        final ArrayList<Note> trash = (ArrayList<Note>) lists.get(1);
        final ArrayList<Label> folders = (ArrayList<Label>) lists.get(2);
        DialogInterface.OnClickListener restore = (dialog, which) -> {
            DBManager db = DBManager.getIntance(this);
            // One listener serves both buttons: the positive one (Replace) deletes all notes
            // first, while the neutral one (Merge) goes straight to importing.
            if (which == DialogInterface.BUTTON_POSITIVE) db.deleteAllAnotes();
            db.importNotes(null, notes, "notes");
            db.importFolder(null, folders);
            db.importNotes(null, trash, "trash");
            // Not cancelable, so the user must confirm; that sends ACTION_QUIT_APP through
            // LocalBroadcastManager and finishes with RESULT_OK.
            showError(getString(R.string.app_relaunch), (d, w) -> {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(Constants.ACTION_QUIT_APP));
                Toast.makeText(this, R.string.import_successful, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }, false);
        };
        // Cancel has no listener, so nothing is imported and the downloaded files stay in the
        // cache.
        new MaterialAlertDialogBuilder(this).setTitle(R.string.confirm_restore_title)
                .setMessage(R.string.confirm_restore_action)
                .setPositiveButton(R.string.replace, restore)
                .setNeutralButton(R.string.merge, restore)
                .setNegativeButton(R.string.cancel, null).show();
    }
}
