/*
 * Drives the Drive and Dropbox backup screens and BackupWorker against two servers that keep their
 * files under temporary folders and are reached through the stickit.drive.url and
 * stickit.dropbox.url system properties. Each test starts the app with its first-start notes and
 * signs in by setting static fields of GoogleSignIn and Auth. It then checks which files reach
 * each server and what the notes hold after a restore. Tokens, expiry and last-backup times live
 * in the app's preference file, so the tests seed and read them there, and @After clears
 * properties and sign-ins so no test sees another's account.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.gs.stickit.activity.DropboxBackupActivity;
import com.gs.stickit.activity.GDriveBackupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.DriveServer;
import standin.DropboxServer;

/** Job 13: backups to Google Drive and Dropbox, by hand and by the background worker. */
public class CloudBackupTest extends AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer drive;
    private DropboxServer dropbox;

    @Before
    public void services() throws Exception {
        drive = new DriveServer(folder.newFolder("drive"));
        dropbox = new DropboxServer(folder.newFolder("dropbox"));
        // These are set before any screen or worker runs, so the app can read them when it
        // connects.
        System.setProperty("stickit.drive.url", drive.url());
        System.setProperty("stickit.dropbox.url", dropbox.url());
    }

    @After
    public void stopServices() {
        drive.stop();
        dropbox.stop();
        System.clearProperty("stickit.drive.url");
        System.clearProperty("stickit.dropbox.url");
        // Both static sign-ins are cleared here because the freshProcess reset does not cover
        // them.
        GoogleSignIn.sDeviceAccount = null;
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Auth.sSignedIn = null;
    }

    private static java.util.List<String> contents() {
        // Sorted so that comparisons do not depend on the order the database returns.
        return DBManager.getIntance(RuntimeEnvironment.getApplication()).getAllNotes().stream()
                .map(n -> n.content).sorted().collect(Collectors.toList());
    }

    private static void addNote(String text) {
        Note note = new Note();
        note.content = text;
        DBManager.getIntance(RuntimeEnvironment.getApplication()).addNote(note);
    }

    private static void waitForDialog() throws InterruptedException {
        NotesTest.waitFor(() -> shownDialog() != null);
    }

    @Test
    public void driveBackupThenReplaceRestoreBringsTheNotesBack() throws Exception {
        launchWithSamples();
        // Makes this account available before the screen is created.
        GoogleSignIn.sDeviceAccount = new GoogleSignInAccount("ann@example.org", "Ann");
        GDriveBackupActivity screen = Robolectric.buildActivity(GDriveBackupActivity.class).setup().get();

        // sign in, then grant the app's Drive folder
        screen.findViewById(R.id.authorize).performClick();
        // Two results are needed: the first answers the sign-in intent and the second answers the
        // Drive folder grant that follows it. The write flag is stored only after both.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent grant = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(grant, Activity.RESULT_OK, new Intent());
        assertTrue(prefs().getBoolean("DRIVE_WRITE_PERMISSION", false));
        assertEquals(screen.getString(R.string.logout),
                ((android.widget.Button) screen.findViewById(R.id.authorize)).getText().toString());

        screen.findViewById(R.id.backup).performClick();
        // The backup asks for confirmation before uploading.
        press(AlertDialog.BUTTON_POSITIVE);
        // The upload runs off the test thread, so the test polls until all three files arrive.
        NotesTest.waitFor(() -> drive.names("ann@example.org").size() == 3);
        assertTrue(drive.names("ann@example.org").containsAll(Arrays.asList("notes.json", "trash.json", "folder.json")));

        addNote("written after the backup");
        screen.findViewById(R.id.restore).performClick();
        // The restore dialog is ready once its neutral (merge) button shows; pressing positive
        // replaces the notes.
        NotesTest.waitFor(() -> shownDialog() != null && shownDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == android.view.View.VISIBLE);
        press(AlertDialog.BUTTON_POSITIVE); // replace
        // Replacing drops the note added after the backup and leaves the two notes that were
        // backed up.
        assertEquals(2, contents().size());
        assertFalse(contents().contains("written after the backup"));
    }

    private static DbxCredential credential(String access, long expiresAt) {
        return new DbxCredential(access, expiresAt, "refresh-1", "YOUR_DROPBOX_APP_KEY");
    }

    @Test
    public void dropboxLinkBackupAndMergeRestore() throws Exception {
        launchWithSamples();
        dropbox.addAccount("bob", "access-1", "refresh-1");
        // The credential that the Dropbox sign-in hands back, valid for one hour (3600000 ms).
        Auth.sSignedIn = credential("access-1", System.currentTimeMillis() + 3600000);
        ActivityController<DropboxBackupActivity> controller = Robolectric.buildActivity(DropboxBackupActivity.class).setup();
        DropboxBackupActivity screen = controller.get();
        // The screen's buttons have no ids, so they are found by position in its root layout: 1
        // links, 2 backs up and 3 restores.
        android.widget.LinearLayout root = (android.widget.LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick(); // link
        // Pausing and resuming lets the screen pick up the finished sign-in, which stores both
        // tokens.
        controller.pause().resume();
        assertEquals("access-1", prefs().getString("ACCESS_TOKEN", null));
        assertEquals("refresh-1", prefs().getString("REFRESH_TOKEN", null));

        root.getChildAt(2).performClick(); // back up now
        // The screen finishes once the upload is done. Four files then exist, including time.json,
        // which the Drive backup above did not produce.
        NotesTest.waitFor(screen::isFinishing);
        for (String name : new String[]{"notes.json", "trash.json", "folder.json", "time.json"}) {
            assertTrue(name, dropbox.file("bob", "/" + name).isFile());
        }
        assertTrue(prefs().getLong("LAST_BACKUP", 0) > 0);

        // merge: the backup's notes come back beside a note written since (ids kept, so the
        // notes that are still there stay once)
        DBManager db = DBManager.getIntance(screen);
        // All notes are removed before the restore, so merge must bring back the two backed-up
        // notes alongside the new one: 3 in all.
        for (Note note : db.getAllNotes()) db.deleteNote(note);
        addNote("written after the backup");
        DropboxBackupActivity again = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
        android.widget.LinearLayout buttons = (android.widget.LinearLayout) ((android.view.ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(3).performClick(); // restore
        waitForDialog();
        press(AlertDialog.BUTTON_NEUTRAL); // merge
        assertEquals(3, contents().size());
        assertTrue(contents().contains("written after the backup"));
    }

    /** Runs the backup worker as WorkManager would, "backup" (forced) or not, to its end. */
    private static WorkInfo.State runWorker(NoteItActivity main, boolean forced) throws Exception {
        // A synchronous executor runs the worker at once on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(main,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        OneTimeWorkRequest backup = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(new Data.Builder().putBoolean("backup", forced).build()).build();
        WorkManager.getInstance(main).enqueue(backup);
        // Each check waits at most a second for the work info; a failed or timed-out lookup counts
        // as not finished yet.
        NotesTest.waitFor(() -> {
            try {
                return WorkManager.getInstance(main).getWorkInfoById(backup.getId()).get(1, TimeUnit.SECONDS).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        return WorkManager.getInstance(main).getWorkInfoById(backup.getId()).get().getState();
    }

    /** Ann is signed in with the app's Drive folder granted, as after the Drive screen. */
    private static void signInWithDrive() {
        // The account holds the Drive app-data scope, so no grant screen is needed.
        GoogleSignIn.sDeviceAccount = new GoogleSignInAccount("ann@example.org", "Ann",
                new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignIn.getSignedInAccountFromIntent(new Intent());
    }

    @Test
    public void workerUploadsToBothAndRefreshesAnExpiredToken() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        addNote("third");
        signInWithDrive();
        dropbox.addAccount("bob", "old-token", "refresh-1");
        // The stored token has expired on the server and its local expiry is a second in the past,
        // so the worker must use the refresh token before uploading.
        dropbox.expire("old-token");
        prefs().edit().putString("ACCESS_TOKEN", "old-token").putString("REFRESH_TOKEN", "refresh-1")
                .putLong("EXPIRES_AT", System.currentTimeMillis() - 1000).commit();

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(main.get(), true));
        assertTrue(drive.names("ann@example.org").contains("notes.json"));
        assertTrue(dropbox.file("bob", "/notes.json").isFile());
        // A new token and a future expiry are saved after the refresh.
        assertFalse("old-token".equals(prefs().getString("ACCESS_TOKEN", null)));
        assertTrue(prefs().getLong("EXPIRES_AT", 0) > System.currentTimeMillis());
    }

    @Test
    public void workerWithoutGoogleSignInBacksUpToDropbox() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        addNote("third");
        // There is no refresh token and no Google account, so only Dropbox is set up, and the
        // worker still succeeds.
        dropbox.addAccount("bob", "access-1", null);
        prefs().edit().putString("ACCESS_TOKEN", "access-1").commit();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(main.get(), true));
        assertTrue(dropbox.file("bob", "/notes.json").isFile());
    }

    @Test
    public void workerSkipsServicesBackedUpWithinTheHour() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        addNote("third");
        signInWithDrive();
        dropbox.addAccount("bob", "access-1", null);
        // One minute ago is within the hour the worker waits, so an unforced run uploads nothing
        // to either service.
        long recent = System.currentTimeMillis() - 60000;
        prefs().edit().putString("ACCESS_TOKEN", "access-1").putLong("LAST_BACKUP", recent)
                .putLong("DRIVE_LAST_BACKUP", recent).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(main.get(), false));
        assertTrue(drive.names("ann@example.org").isEmpty());
        assertFalse(dropbox.file("bob", "/notes.json").exists());
        // LAST_BACKUP keeps its old value, since nothing was uploaded.
        assertEquals(recent, prefs().getLong("LAST_BACKUP", 0));
    }
}
