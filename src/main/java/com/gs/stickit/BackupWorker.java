/*
 * Backs up the note database as JSON files to Google Drive's app data folder and to Dropbox when
 * WorkManager runs it, then reports success. startBackup hands a completer to
 * CallbackToFutureAdapter, and the work stays open until stopSelf sets it. Control moves along a
 * callback chain. onStartCommand exports the data and starts a silent Google sign-in, and
 * handleSignIn builds the Drive client and may start DriveUploader. When that finishes it starts
 * the Dropbox step, and DropboxUploader's finish calls stopSelf. Each service is skipped if backed
 * up within the last hour unless the input flag forces it, and timestamps and tokens live in the
 * shared preferences file.
 */
package com.gs.stickit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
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
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Extends ListenableWorker so the result can be set later from callbacks and AsyncTask
 * completions, after startWork has already returned.
 */
public class BackupWorker extends ListenableWorker {
    /**
     * Built in onStartCommand from a stored access token and rebuilt by validateAccessToken; it
     * stays null when no Dropbox token is stored, which makes DropboxUploader skip the upload.
     */
    private DbxClientV2 mDbxClient;
    /**
     * Assigned in onStartCommand; the uploader steps read it, so they must not run before that
     * method.
     */
    SharedPreferences mPrefs;
    public ArrayList<Note> notesList, trashList;
    public ArrayList<Label> folderList;
    /**
     * Read from the worker's input key "backup"; when true, both services upload even if their
     * last backup was less than an hour ago.
     */
    boolean mForceBackup = false;

    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInAccount mGoogleAccount;
    /**
     * Null until account() receives a signed-in account; uploadToDrive and createOrUpdateDriveFile
     * use it and are reached only after handleSignIn has set it.
     */
    Drive googleDriveService;

    /**
     * Set once by attachCompleter; stopSelf resolves the work through it, so the worker's future
     * stays pending until the chain reaches stopSelf.
     */
    CallbackToFutureAdapter.Completer<ListenableWorker.Result> mCompleter;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return startBackup();
    }

    void stopSelf(){
        Utils.Log("Backupworker complete!");
        // The result is success whether any upload happened or failed; upload failures are only
        // logged.
        mCompleter.set(Result.success());
    }

    ListenableFuture<Result> startBackup(){

        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>(){

            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
                // Stored before onStartCommand runs, so a branch that ends synchronously in
                // stopSelf already finds it set.
                mCompleter = completer;

                onStartCommand();

                // The returned object only labels the future for debugging and has no effect on
                // the result.
                return "AsyncApi.load operation";
            }
        });

    }

    public void onStartCommand() {
        Context mContext = getApplicationContext();

        if(getInputData() != null)
            mForceBackup = getInputData().getBoolean("backup", false);

        mPrefs = getApplicationContext().getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);

        // An IOException here is logged and clears the notes list, so no partial or stale JSON
        // is uploaded.
        if (Utils.isDatabasePresent(mContext, "noteit")) {
            try {
                DBManager db = DBManager.getIntance(mContext);
                notesList = db.getAllNotes();
                trashList = db.loadTrash();
                folderList = db.getFolders();

                // The uploads later read notes.json, trash.json, folder.json and time.json from
                // this same files directory, so this export must come before them.
                Utils.convertDataToJson(mContext, mContext.getFilesDir());
            } catch (IOException e) {
                e.printStackTrace();
                notesList = null;
            }
        }

        // Nothing is uploaded unless more than two notes exist: with exactly two notes, or with no
        // database leaving notesList null, the worker goes straight to stopSelf.
        if(notesList != null && notesList.size() > 2) {
            SharedPreferences preferences = mContext.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);

            String accessToken = preferences.getString("ACCESS_TOKEN", "");
            // An empty token leaves mDbxClient null here; validateAccessToken later builds the
            // client again from the same preferences.
            if(!TextUtils.isEmpty(accessToken)) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                        .withHttpRequestor(Utils.dropboxRequestor())
                        .build();
                mDbxClient = new DbxClientV2(config, accessToken);
            }

            // Dropbox is not started here; it follows the Drive step, which runs from the sign-in
            // callback.
            googleSilentSignIn();
        }
         else
             stopSelf();

    }

    void startGDriveUploader(){
        long mLastBackupDrive = mPrefs.getLong("DRIVE_LAST_BACKUP", 0);
        Long currentTime = System.currentTimeMillis();
        // skip if a backup was made within the last hour, unless forced
        if ( currentTime - mLastBackupDrive <= 3600000L && !mForceBackup) {
            Utils.Log("Google Drive uploaded recently. Not doing");
            // Skipping Drive still continues into the Dropbox step so the work completes.
            startDropboxUploader();
        } else
            new DriveUploader().execute();
    }

    void startDropboxUploader(){
        // Uses its own LAST_BACKUP key, so Dropbox and Drive are throttled independently.
        long mLastBackup = mPrefs.getLong("LAST_BACKUP", 0);
        Long currentTime = System.currentTimeMillis();
        // skip if a backup was made within the last hour, unless forced
        if ( currentTime - mLastBackup <= 3600000L && !mForceBackup) {
            Utils.Log("Dropbox uploaded recently. Not doing");
            // With Dropbox skipped, this is the end of the chain.
            stopSelf();
        } else
            new DropboxUploader().execute();
    }

    /**
     * Uploads the file to the current synchronized user's drive.
     *
     * @throws IOException if there is a network error
     */
    void uploadToDrive() throws IOException {
        // Ids stay null for files not yet on Drive, which makes createOrUpdateDriveFile create
        // them.
        String noteFileId = null, noteTrashId = null, noteFolderId = null;

        com.google.api.services.drive.model.File googleDriveFileMetadata = new com.google.api.services.drive.model.File();
        File noteDir = getApplicationContext().getFilesDir();

        // Only this one page of up to 100 entries is read, so the three ids are looked up among
        // those entries alone.
        FileList result = googleDriveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name)")
                .setPageSize(100)
                .execute();

        Utils.Log("file count : " + result.getFiles().size());

        for (com.google.api.services.drive.model.File file : result.getFiles()) {

            // If several files share a name, the id of the last one listed is kept.
            if ("notes.json".equals(file.getName())) noteFileId = file.getId();
            if ("trash.json".equals(file.getName())) noteTrashId = file.getId();
            if ("folder.json".equals(file.getName())) noteFolderId = file.getId();

            Utils.Log(String.format("Found file: %s (%s)\n", file.getName() , (file.getId())));
        }

        //upload notes file
        googleDriveFileMetadata.setName("notes.json");
        // One metadata object is reused for all three files: the parent is set once here and only
        // the name changes below. It matters only when a file is created.
        googleDriveFileMetadata.setParents(Collections.singletonList("appDataFolder"));
        File localNoteFile = new File(noteDir, "notes.json");
        Utils.Log("gdrive uploading notes...");
        createOrUpdateDriveFile(noteFileId, googleDriveFileMetadata, localNoteFile);

        //upload trash file
        Utils.Log("gdrive uploading trash...");
        googleDriveFileMetadata.setName("trash.json");
        File localTrashFile = new File(noteDir, "trash.json");
        createOrUpdateDriveFile(noteTrashId, googleDriveFileMetadata, localTrashFile);

        //upload folder file
        Utils.Log("gdrive uploading folders...");
        googleDriveFileMetadata.setName("folder.json");
        File localFolderFile = new File(noteDir, "folder.json");
        createOrUpdateDriveFile(noteFolderId, googleDriveFileMetadata, localFolderFile);

    }


    /**
     * Runs the Drive upload off the main thread; onPostExecute then moves on to Dropbox whether
     * the upload succeeded or not.
     */
    class DriveUploader extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            Utils.Log("drive autobackup start...");

            Scope REQUIRED_SCOPE = new Scope("https://www.googleapis.com/auth/drive.appdata");

            // Checked again before any network call; without the app data scope both the upload
            // and the timestamp update are skipped.
            if (GoogleSignIn.hasPermissions(mGoogleAccount, REQUIRED_SCOPE))
            {
                try {
                    uploadToDrive();
                    // Saved only after all three files upload; an IOException leaves it unchanged,
                    // so the next run tries again instead of waiting an hour.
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

            startDropboxUploader();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs the Dropbox upload off the main thread, then clears the stored tokens if they were
     * rejected as expired, and finishes the work.
     */
    class DropboxUploader extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        boolean mLogout = false;

        @Override
        protected Void doInBackground(Void... params) {


            // Rebuilds mDbxClient from the stored tokens, refreshing them first if the expiry time
            // has passed.
            validateAccessToken();

            if(mDbxClient != null) {
                try {
                    uploadToDropbox();
                    // Recorded only after all four uploads succeed.
                    mPrefs.edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                    String possibleException = e.getMessage();
                    // Only a DbxException whose message mentions expired_access_token marks the
                    // tokens for removal; other errors are just logged.
                    if(possibleException != null && possibleException.contains("expired_access_token"))
                        mLogout = true;
                }
            }else
                Utils.Log("dropbox not signed in...");


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(mLogout){
                SharedPreferences.Editor editor = mPrefs.edit();
                // With these three keys gone, later runs find no access token and skip Dropbox
                // until tokens are stored again.
                editor.remove("ACCESS_TOKEN");
                editor.remove("REFRESH_TOKEN");
                editor.remove("EXPIRES_AT");
                editor.apply();
            }

            stopSelf();
            super.onPostExecute(aVoid);
        }

        /**
         * With no stored access token nothing is built, and mDbxClient keeps its earlier value.
         */
        void validateAccessToken(){
            String accessToken = mPrefs.getString("ACCESS_TOKEN", null);
            String refreshToken = mPrefs.getString("REFRESH_TOKEN", null);
            long expiresAt = mPrefs.getLong("EXPIRES_AT", -1);

            if(!TextUtils.isEmpty(accessToken)){
                DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                        .withHttpRequestor(Utils.dropboxRequestor())
                        .build();

                /**
                 *  if "access token, expiry time and refresh token " are present use them
                 *  else use old way of using existing access token
                 */
                if(expiresAt != -1 && !TextUtils.isEmpty(refreshToken)){

                    SimpleDateFormat s = new SimpleDateFormat("h:mm a dd MMM yyyy");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(expiresAt);
                    Utils.Log("Access token expires at : " + s.format(cal.getTime()));

                    // Passing the refresh token and expiry gives the client refreshable
                    // credentials rather than a bare token.
                    DbxCredential credential = new DbxCredential(accessToken, expiresAt,  refreshToken, "YOUR_DROPBOX_APP_KEY");
                    mDbxClient = new DbxClientV2(config, credential);

                    // Refreshes only when the expiry in milliseconds has already passed; a token
                    // expiring a minute from now is used as it is.
                    if(System.currentTimeMillis() > expiresAt){
                        Utils.Log("Access token expired. Attempting to refresh...");
                        try {
                            DbxRefreshResult refreshResult = mDbxClient.refreshAccessToken();

                            // save to shared preference
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // Only the new access token and expiry are saved; the stored refresh
                            // token is kept and reused.
                            editor.putLong("EXPIRES_AT", refreshResult.getExpiresAt());
                            editor.putString("ACCESS_TOKEN", refreshResult.getAccessToken());
                            editor.apply();

                            //re-create the dbx clinet with the new access token
                            DbxCredential credential2 = new DbxCredential(refreshResult.getAccessToken(), refreshResult.getExpiresAt(),  refreshToken, "YOUR_DROPBOX_APP_KEY");
                            mDbxClient = new DbxClientV2(config, credential2);
                            Utils.Log("Token refresh success!");

                        } catch (DbxException e) {
                            // On failure, the client built above with the expired token stays in
                            // mDbxClient, so the upload is still attempted and may reach the
                            // expired-token handling.
                            Utils.Log("Exception refreshing access token... " + e.getMessage());
                            e.printStackTrace();
                        }
                    }else{
                        Utils.Log("Have valid refresh token");
                    }


                }else {
                    // Tokens stored without an expiry or refresh token are used directly, with no
                    // refresh.
                    Utils.Log("Old Style access token - No refresh token and expires at");
                    // old way of using access token only
                    mDbxClient = new DbxClientV2(config, accessToken);
                }
            }

        }
    }

    /**
     * Uploads the backup files to the linked Dropbox account.
     *
     * @throws IOException if there is a network error
     */
    void uploadToDropbox() throws IOException, DbxException {
        Utils.Log("dropbox autobackup start");
        // Files upload in the order notes, trash, folders, time. An exception stops the method at
        // that file, so later files keep their previous Dropbox copies.
        File noteDir = getApplicationContext().getFilesDir();

        File dropBoxNoteFile = new File(noteDir, "notes.json");
        File dropBoxNoteTrash = new File(noteDir, "trash.json");
        File dropBoxNoteFolder = new File(noteDir, "folder.json");
        File dropBoxTimeFile = new File(noteDir, "time.json");

        // Only the old /noteit file is deleted before uploading; its failure, such as the file
        // missing, is only logged. The uploads below use OVERWRITE, so the last backup stays
        // until each file is replaced.
        try {
            mDbxClient.files().delete("/noteit");
        }catch (DbxException e){
            Utils.Log(" 2 " + e.getMessage());
        }

        Utils.Log("dropbox uploading notes...");
        FileInputStream inputStreamNotes = new FileInputStream(dropBoxNoteFile);
        // OVERWRITE replaces any file at the same path rather than adding a renamed copy.
        mDbxClient.files().uploadBuilder("/"+"notes.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStreamNotes);
        inputStreamNotes.close();

        //upload trash
        Utils.Log("dropbox uploading trash...");
        FileInputStream inputStreamTrash = new FileInputStream(dropBoxNoteTrash);
        mDbxClient.files().uploadBuilder("/"+"trash.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStreamTrash);
        inputStreamTrash.close();

        //upload folders
        Utils.Log("dropbox uploading folders...");
        FileInputStream inputStreamFolder = new FileInputStream(dropBoxNoteFolder);
        mDbxClient.files().uploadBuilder("/"+"folder.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStreamFolder);
        inputStreamFolder.close();

        //upload time file
        Utils.Log("dropbox uploading time file...");
        // time.json goes only to Dropbox; the Drive upload has no matching step.
        FileInputStream inputStreamTime = new FileInputStream(dropBoxTimeFile);
        mDbxClient.files().uploadBuilder("/"+"time.json")
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(inputStreamTime);
        inputStreamTime.close();

        Utils.Log("dropbox autobackup complete");
    }



    /**
     * Creates a new file or updates an existing one via the Drive REST API.
     */
    void createOrUpdateDriveFile(String driveFileId, com.google.api.services.drive.model.File driveFileMetaData, java.io.File localFile) throws IOException {

        // Each local file is sent with the application/json media type.
        FileContent mediaContent = new FileContent("application/json", localFile);

        // A null or empty id means no Drive file with this name was found, so a new one is created
        // in the parent set on the metadata.
        if(TextUtils.isEmpty(driveFileId)) {
            com.google.api.services.drive.model.File file = googleDriveService.files().create(driveFileMetaData, mediaContent)
                    .setFields("id")
                    .execute();
            Utils.Log("File ID: " + file.getId());
        }else{
            //update the file
            com.google.api.services.drive.model.File fileMetaData2= new com.google.api.services.drive.model.File();

            // An empty metadata object is sent, so the update replaces only the content and leaves
            // the file's name and parent as they are.
            com.google.api.services.drive.model.File file = googleDriveService.files().update(driveFileId, fileMetaData2, mediaContent).execute();
        }

    }

    /**
     * Signs in with the last account without showing any UI; each branch ends in handleSignIn or
     * the Dropbox step.
     */
    void googleSilentSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), signInOptions);

        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();

        // The task may already be finished when an earlier sign-in is cached. A failed result is
        // then passed as null, which handleSignIn routes to Dropbox.
        if (task.isComplete()) {
            Utils.Log("silent sign already complete");
            handleSignIn(task.isSuccessful() ? task.getResult() : null);
        } else {
            Utils.Log("silent sign in not complete");

            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        // getResult throws when sign-in failed, so the catch starts the Dropbox
                        // step instead.
                        handleSignIn(task.getResult());
                    } catch (Exception exp) {
                        Utils.Log("exception : " + exp.getMessage());
                        Utils.Log("drive sign in failed..");
                        startDropboxUploader();
                    }

                }
            });
        }
    }

    /**
     * Builds googleDriveService with a credential limited to the Drive app data scope for this
     * account; a null account leaves the service unchanged.
     */
    void account(GoogleSignInAccount account) {

            if (account != null) {

                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(
                                getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
                credential.setSelectedAccount(account.getAccount());
                googleDriveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName("AppName").setRootUrl(Utils.driveRootUrl())
                                .build();
            }
    }

    void handleSignIn(GoogleSignInAccount account) {
        // The account is stored before account() runs, because DriveUploader later checks
        // permissions on mGoogleAccount.
        if (account != null) {
            mGoogleAccount = account;
            //intializing
            account(account);

            Scope REQUIRED_SCOPE = new Scope("https://www.googleapis.com/auth/drive.appdata");
            if (GoogleSignIn.hasPermissions(mGoogleAccount, REQUIRED_SCOPE)) {
                startGDriveUploader();
            } else {

                Utils.Log("no drive upload... no permissions");
                startDropboxUploader();
            }
        } else {

            Utils.Log("no drive upload... sign in problem");
            startDropboxUploader();
        }
    }

}
