/*
 * Backs up the app's notes to Google Drive's hidden app data folder and then to Dropbox, as a
 * foreground service. onStartCommand reads notes, trash and folders from the database and writes
 * JSON files into the files directory. If more than two notes were loaded, it builds a Dropbox
 * client from a stored token and starts a silent Google sign-in; otherwise it stops. Sign-in leads
 * to the Drive AsyncTask, whose onPostExecute starts the Dropbox AsyncTask, and the failure
 * branches shown jump straight to the Dropbox step, which ends with stopSelf. Each upload is
 * skipped if it succeeded within the last hour, unless the start intent forces it.
 */
package com.gs.stickit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Performs backup to cloud services
 */
public class BackupService extends Service {

    /**
     * Assigned in onStartCommand and read by both uploaders for their last-success timestamps, so
     * no uploader may start before onStartCommand runs.
     */
    SharedPreferences mPrefs;

    GoogleSignInClient mGoogleSignInClient;
    /**
     * Set only by handleSignIn and read again by DriveUploader for its permission check.
     */
    GoogleSignInAccount mGoogleAccount;
    /**
     * Assigned only when a non-empty Dropbox token is stored; while it stays null, DropboxUploader
     * skips the upload and just stops the service.
     */
    private DbxClientV2 mDbxClient;
    /**
     * Null when the database is absent or loading failed; only its size decides whether a backup
     * runs.
     */
    public ArrayList<Note> notesList;
    public ArrayList<Note> trashList;
    public ArrayList<Label> folderList;

    //true when the "backup" extra asks to back up even if a backup was done within the last hour
    boolean mForceBackup = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            // A null intent leaves the field at its previous value, so an earlier forced start can
            // carry over to a later one.
            mForceBackup = intent.getBooleanExtra("backup", false);
        }

        //init shared preferences
        mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        //check if data to upload is available or not
        if(Utils.isDatabasePresent(this, "noteit")) {
            try {
                // The upload methods read notes.json, trash.json, folder.json and time.json from
                // getFilesDir(), the same directory passed here.
                DBManager mDbManager = DBManager.getIntance(this);
                notesList = mDbManager.getAllNotes();
                trashList = mDbManager.loadTrash();
                folderList = mDbManager.getFolders();

                Utils.convertDataToJson(this, getFilesDir());
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the list makes the size check below fail, so an I/O error stops the
                // service without uploading stale files.
                notesList = null;
            }
        }
        //if notes are more than 2, there is data. proceed, else nothing to do here, stop.
        if(notesList != null && notesList.size() > 2) {
            String token = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", "");
            // With an empty or missing token no client is built, and the Dropbox step later logs
            // that it is not signed in.
            if(!TextUtils.isEmpty(token)) {
                // Create Dropbox client
                DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .build();

                mDbxClient = new DbxClientV2(config, token);
            }

            //attempt google drive backup with sign in
            googleSilentSignIn();
        } else
        //stop service
            stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Utils.Log("Backup service start...");
        //run service in foreground while the backup is running
        startForeground(1, getNotification());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Utils.Log("Backup service end...");
        // The int overload of stopForeground exists from API 24, where the value 1 is
        // STOP_FOREGROUND_REMOVE, so the notification is removed; older versions skip this call.
        if(Build.VERSION.SDK_INT>=24)
        stopForeground(1);
        super.onDestroy();
    }

    /**
     * Built by account() after a successful sign-in; uploadToDrive is only reached through that
     * path, so it is non-null there.
     */
    com.google.api.services.drive.Drive googleDriveService;

    class DriveUploader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Utils.Log("drive autobackup start...");
            Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);

            // If the app data scope is missing nothing is uploaded and no timestamp is written,
            // but onPostExecute still chains to Dropbox.
            if (GoogleSignIn.hasPermissions(mGoogleAccount, SCOPE_APPFOLDER)) {
                try {
                    uploadToDrive();
                    // Written only after all three files were sent without an IOException, so a
                    // partial upload is retried on the next run regardless of the hour limit.
                    mPrefs.edit().putLong("DRIVE_LAST_BACKUP", System.currentTimeMillis()).commit();
                    Utils.Log("drive autobackup complete...");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //once google drive is uploaded, start dropbox backup
            startDropboxUploader();
            super.onPostExecute(aVoid);
        }
    }

    class DropboxUploader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if(mDbxClient != null) {
                try {
                    uploadToDropbox();
                    // As with Drive, the timestamp is only saved if all four uploads finished.
                    mPrefs.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                }
            } else
                Utils.Log("dropbox not signed in...");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Note: service is closed in case of both Drive and Dropbox complete
            stopSelf();
            super.onPostExecute(aVoid);
        }
    }

    void startGDriveUploader() {
        //no need to upload if data was uploaded within last hour
        long lastBackup = mPrefs.getLong("DRIVE_LAST_BACKUP", 0);

        // INTERVAL_HOUR is 3,600,000 ms; a last backup 30 minutes ago gives 1,800,000, which is
        // not greater, so the upload is skipped unless forced, while a missing value of 0 always
        // uploads.
        if(System.currentTimeMillis() - lastBackup > AlarmManager.INTERVAL_HOUR || mForceBackup)
            new DriveUploader().execute();
        else {
            // Skipping Drive must still hand on to Dropbox, or the service would never call
            // stopSelf.
            startDropboxUploader();
            Utils.Log("Google Drive uploaded recently. Not doing");
        }
    }

    void startDropboxUploader() {
        //no need to upload if data was uploaded within last hour
        long lastBackup = mPrefs.getLong("LAST_BACKUP", 0);

        // Same one-hour rule as Drive, but tracked under its own key so each service can be
        // skipped independently.
        if(System.currentTimeMillis() - lastBackup > AlarmManager.INTERVAL_HOUR || mForceBackup)
            new DropboxUploader().execute();
        else {
            Utils.Log("Dropbox uploaded recently. Not doing");
            //Note: service is closed in case of both Drive and Dropbox complete
            stopSelf();
        }
    }

    void uploadToDrive() throws IOException {
        com.google.api.services.drive.model.File metadata =
                new com.google.api.services.drive.model.File();
        java.io.File parentDirectoty = getFilesDir();


        // Only this first page of up to 100 files in the app data space is read when looking up
        // existing backup ids.
        FileList result = googleDriveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name)")
                .setPageSize(100)
                .execute();

        Utils.Log("file count : " + result.getFiles().size());
        // An id stays null when no file of that name was found, which makes
        // createOrUpdateDriveFile create it; if a name appears more than once, the last one listed
        // wins.
        String id1 = null, id2 = null, id3 = null;
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            if("notes.json".equals(file.getName()))
                id1 = file.getId();
            if("trash.json".equals(file.getName()))
                id2 = file.getId();
            if("folder.json".equals(file.getName()))
                id3 = file.getId();
            Utils.Log(String.format("Found file: %s (%s)\n",
                    file.getName(), file.getId()));
        }


        //upload notes
        metadata.setName("notes" + ".json");
        // One metadata object is reused for all three files; only the name is changed between
        // calls and the parent stays the app data folder.
        metadata.setParents(Collections.singletonList("appDataFolder"));
        Utils.Log("gdrive uploading notes...");
        createOrUpdateDriveFile(id1, metadata,
                new java.io.File(parentDirectoty, "notes.json"));

        //upload trash
        Utils.Log("gdrive uploading trash...");
        metadata.setName("trash" + ".json");
        createOrUpdateDriveFile(id2, metadata,
                new java.io.File(parentDirectoty, "trash.json"));

        //upload labels
        Utils.Log("gdrive uploading folders...");
        metadata.setName("folder" + ".json");
        createOrUpdateDriveFile(id3, metadata,
                new java.io.File(parentDirectoty, "folder.json"));

    }

    /**
     * A null or empty id creates a new file using the given name and parent; otherwise the
     * existing file's content is replaced.
     */
    void createOrUpdateDriveFile(String id, com.google.api.services.drive.model.File metadata
            , java.io.File file) throws IOException {

        FileContent content = new FileContent("application/json", file);
        if (TextUtils.isEmpty(id)) { //id is not available, create fresh file

            com.google.api.services.drive.model.File file2 =
                    googleDriveService.files().create(metadata, content).setFields("id").execute();
            Utils.Log("File ID: " + file2.getId());

        } else {

            // The update sends empty metadata, so the stored file keeps its name and parent and
            // only its content changes.
            com.google.api.services.drive.model.File file2
                    = new com.google.api.services.drive.model.File();
            googleDriveService.files().update(id, file2, content).execute();

        }
    }

    void googleSilentSignIn() {
        // These options do not request the Drive app data scope, so the later permission check
        // passes only if that scope was already granted to the account.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // silentSignIn may return a task that has already completed, from a cached sign-in, or one
        // still pending, so both cases are handled.
        if (task.isComplete()) {
            try {
                // getResult throws when sign-in failed; the catch then falls back to Dropbox so
                // the chain still ends in stopSelf.
                GoogleSignInAccount result = task.getResult();
                handleSignIn(result);
                Utils.Log("silent sign already complete");
            } catch (Exception e) {
                Utils.Log("exception : " + e.getMessage());
                Utils.Log("drive sign in failed..");
                startDropboxUploader();
            }
        } else {
            Utils.Log("silent sign in not complete");
            // The listener runs once the pending sign-in finishes and takes the same success and
            // failure paths as the immediate case.
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        GoogleSignInAccount result = null;
                        result = task.getResult();
                        handleSignIn(result);
                    } catch (Exception e) {
                        Utils.Log("exception : " + e.getMessage());
                        Utils.Log("drive sign in failed..");

                        //even google drive sign in was failed. start dropbox backup
                        startDropboxUploader();
                    }

                }
            });
        }
    }

    /**
     * Builds the Drive client for the signed-in account with credentials limited to the app data
     * scope; a null account leaves googleDriveService unchanged.
     */
    void account(GoogleSignInAccount result) {
        if(result != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton(DriveScopes.DRIVE_APPDATA));

            credential.setSelectedAccount(result.getAccount());

            googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                    credential).setApplicationName("AppName").build();

        }
    }

    void handleSignIn(GoogleSignInAccount result) {
        if(result != null) {
            // Stored before the check so DriveUploader can re-check permissions on its background
            // thread.
            mGoogleAccount = result;
            account(mGoogleAccount);
            Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);
            if (!GoogleSignIn.hasPermissions(mGoogleAccount, SCOPE_APPFOLDER)) {
                Utils.Log("no drive upload... no permissions");

                //start dropbox backup instead
                startDropboxUploader();
            } else {
                startGDriveUploader();
            }
        } else {
            Utils.Log("no drive upload... sign in problem");

            startDropboxUploader();
        }

    }

    /**
     * Sends four files to the Dropbox root, overwriting earlier copies, while time.json is
     * uploaded only here and not to Drive. An exception on any file propagates to DropboxUploader,
     * so later files are not sent and LAST_BACKUP is not updated.
     */
    void uploadToDropbox() throws IOException, DbxException {
        Utils.Log("dropbox autobackup start");

        java.io.File parentDirectoty = getFilesDir();
        java.io.File file1 = new java.io.File(parentDirectoty, "notes.json");
        java.io.File file2 = new java.io.File(parentDirectoty, "trash.json");
        java.io.File file3 = new java.io.File(parentDirectoty, "folder.json");
        java.io.File file4 = new java.io.File(parentDirectoty, "time.json");

        // Only the old /noteit file is deleted; its failure, such as the file not existing, is
        // only logged. The uploads below overwrite the JSON files, so the last backup stays
        // until each is replaced.
        try {
            mDbxClient.files().delete("/noteit");
        } catch (DbxException e) {
            Utils.Log(e.getMessage() + "");
        }

        /******Upload notes******/
        Utils.Log("dropbox uploading notes...");
        // new FileInputStream throws FileNotFoundException, an IOException, if the JSON file was
        // not written, which aborts the remaining uploads.
        FileInputStream inputStream = new FileInputStream(file1);
        mDbxClient.files().uploadBuilder("/" + "notes.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream);
        inputStream.close();

        /******Upload trash******/
        Utils.Log("dropbox uploading trash...");
        FileInputStream inputStream2 = new FileInputStream(file2);
        mDbxClient.files().uploadBuilder("/" + "trash.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream2);
        inputStream2.close();
        /******Upload folders******/
        Utils.Log("dropbox uploading folders...");
        FileInputStream inputStream3 = new FileInputStream(file3);
        mDbxClient.files().uploadBuilder("/" + "folder.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream3);
        inputStream3.close();

        /******Upload time******/
        Utils.Log("dropbox uploading folders...");
        FileInputStream inputStream4 = new FileInputStream(file4);
        mDbxClient.files().uploadBuilder("/" + "time.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStream4);
        inputStream4.close();

        Utils.Log("dropbox autobackup complete");
    }

    /**
     * Builds the foreground notification on the "sticky_notes_sync" channel; being ongoing, it
     * cannot be swiped away while the backup runs.
     */
    Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "sticky_notes_sync");
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.data_sync));
        builder.setSmallIcon(R.drawable.ic_backup_grey600_18dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setChannelId("sticky_notes_sync");
        builder.setColor(0xe15b55);
        return builder.build();
    }
}
