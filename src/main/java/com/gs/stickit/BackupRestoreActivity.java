/*
 * Backs up the notes database file to a fixed folder on external storage, restores it from there,
 * and shares a copy of it. Button clicks open confirmation dialogs built by onCreateDialog, whose
 * messages onPrepareDialog sets. Confirmed actions call startBackUp or startRestore, which copy
 * files with Utils.copyFile. checkForBackedData turns the permission, the media state and the
 * backup file into status texts and button states. It runs again after a backup, after a
 * permission grant and on each media broadcast. The backup path is built from the live database
 * file's name, so backup, restore and share all point at the same file.
 */
package com.gs.stickit;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupRestoreActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "BackupRestoreActivity";

    /**
     * Ids for the showDialog/onCreateDialog mechanism. Each id gets its own cached dialog, and
     * onPrepareDialog rewrites the message of some of them before every showing.
     */
    private static final int DIALOG_SUCCESSFUL_BACKUP = 1;
    private static final int DIALOG_CONFIRM_RESTORE   = 2;
    private static final int DIALOG_INSERT_SDCARD     = 3;
    private static final int DIALOG_SDCARD_NOT_WRITABLE = 4;
    private static final int DIALOG_BACKUP_NOTFOUND   = 5;
    private static final int DIALOG_UNKNOWN_ERROR     = 6;
    private static final int DIALOG_CONFIRM_BACKUP     = 7;
    private static final int PERMISSION_FILE_ACCESS      = 106;

    /**
     * Relative to the external storage root. Backup, restore, status and share all resolve the
     * backup file as this folder plus the live database's file name.
     */
    public static final String BACKUP_ROOT_FOLDER = "StickyNotes/backup";
    public static final String BACKUP_ROOT_FOLDER_TEMP = "StickyNotes/temp";
    private BroadcastReceiver mBroadcastReceiver;
    private String mBackUpDataDate;
    /**
     * Set in setUpViews before any other use. Every backup, restore and share path is derived from
     * the path of its readable database.
     */
    DBManager mDBManager;
    private String mBackupImageFolder;
    private Button mBackup, mRestore, mShareBackup;
    private boolean mBackupExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout is inflated
        // with the chosen style.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backuprestore);
        // Must run before checkForBackedData, which uses mRestore, mBackup, mShareBackup and
        // mDBManager and would hit null fields otherwise.
        setUpViews();
        checkForBackedData();
        // The receiver registered here is unregistered in onDestroy, so the two calls stay paired
        // over the activity's lifetime.
        registerReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow, enabled in setUpViews, just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void setTheme() {
        // Reads the theme index from the app's private preferences, with 0 when no value is
        // stored. Only the indexes 0 to 4 have matching branches below.
        SharedPreferences themeSet=getSharedPreferences("sticky_prefs",MODE_PRIVATE);
        int themeNumber=themeSet.getInt("theme",0);
        if(themeNumber==3){
            setTheme(R.style.NewAppTheme4);
        }
        if(themeNumber==0){
            setTheme(R.style.NewAppTheme1);
        }
        if(themeNumber==1){
            setTheme(R.style.NewAppTheme2);
        }
        if(themeNumber==2){
            setTheme(R.style.NewAppTheme3);
        }
        if(themeNumber==4){
            setTheme(R.style.NewAppTheme5);
        }
        // This call and the theme-2 override below come after the branches above.
        setTheme(Utils.getTheme(themeNumber));
        if(themeNumber==2){
            setTheme(R.style.PreferenceScreen);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void setUpViews(){
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mDBManager = DBManager.getIntance(this);
        mShareBackup = findViewById(R.id.share_backup);
        mBackup = findViewById(R.id.backup_to_sdcard);
        mBackup.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_CONFIRM_BACKUP);
            }});
        mRestore = findViewById(R.id.restore_from_sdcard);

        // Without storage permission a click asks for it instead of restoring. checkForBackedData
        // relabels this button to request_permission in that state.
        mRestore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(NoteItActivity.hasStoragePermission(BackupRestoreActivity.this)){
                    // Restore is only offered while storage is fully mounted. A read-only mount
                    // also leads to the insert-card dialog.
                    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                        showDialog(DIALOG_INSERT_SDCARD);
                    } else {
                        showDialog(DIALOG_CONFIRM_RESTORE);
                    }
                }else{
                    requestPermission(PERMISSION_FILE_ACCESS);
                }
            }});
        mShareBackup.setOnClickListener(this);
    }

    /**
     * Asks for both storage permissions in one request when either is missing. Returns true only
     * when a request was actually started.
     */
    private boolean requestPermission(int permissionCode){
        boolean requestDone = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE },permissionCode);
            requestDone = true;
        }
        return requestDone;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_FILE_ACCESS:
            {
                // Only the first result, the write permission, is checked. On a grant the status
                // screen is rebuilt, and a refusal leaves the no-permission texts in place.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkForBackedData();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    private void registerReceiver(){
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "------media state change: " + intent.getAction());
                // Any mount, unmount, removal or eject rebuilds the status and button states for
                // the new media state.
                checkForBackedData();
            }
        };
        IntentFilter inf = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        inf.addAction(Intent.ACTION_MEDIA_MOUNTED);
        inf.addAction(Intent.ACTION_MEDIA_REMOVED);
        inf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI for the volume, so the filter needs this scheme to
        // match them.
        inf.addDataScheme("file");
        registerReceiver(mBroadcastReceiver, inf);
    }

    /**
     * Copies the live database file into the backup folder as <root>/StickyNotes/backup/<db file
     * name>, where the status line and restore read it. Returns true only if the copy finished
     * without an IOException. An IOException is reported through DIALOG_UNKNOWN_ERROR.
     */
    boolean startBackUp(){
        boolean successFlag = false;
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String mediastate = Environment.getExternalStorageState();
        Log.d("", mDBManager.getReadableDatabase().getPath() + " -> " + rootDir + " media state: " + mediastate);
        // Only a writable mount is accepted. Read-only or absent media shows the insert-card
        // dialog and returns false without copying.
        if(!Environment.MEDIA_MOUNTED.equals(mediastate)){
            showDialog(DIALOG_INSERT_SDCARD);
            return successFlag;
        }
        try {
            File currentDB = new File(mDBManager.getReadableDatabase().getPath());
            File fileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
            if(!fileFolder.exists()){
                fileFolder.mkdirs();
            }
            Utils.copyFile(mDBManager.getReadableDatabase().getPath(), fileFolder.getAbsolutePath() + "/" + currentDB.getName());
            successFlag = true;
            // Refreshes the status line so it shows the new backup's modification time.
            checkForBackedData();
        } catch (IOException e) {
            e.printStackTrace();
            showDialog(DIALOG_UNKNOWN_ERROR);
        }
        return successFlag;
    }

    private boolean isMediaReadable(){
        String mediastate = Environment.getExternalStorageState();
        Log.d(TAG, "media: " + mediastate );
        // A read-only mount counts as readable, which is enough to show and restore an existing
        // backup.
        if(Environment.MEDIA_MOUNTED.equals(mediastate) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediastate)) {
            return true;
        }
        return false;
    }

    private boolean isMediaWritable(){
        boolean writableFlag = false;
        String mediastate = Environment.getExternalStorageState();
        Log.d(TAG, "media: " + mediastate );
        // Unlike isMediaReadable, a read-only mount returns false here.
        if(Environment.MEDIA_MOUNTED.equals(mediastate)) {
            writableFlag = true;
        }
        return writableFlag;
    }

    /**
     * Sets the status texts and button states from the permission, the media state and the file in
     * BACKUP_ROOT_FOLDER, which startBackUp writes.
     */
    private void checkForBackedData(){
        if(NoteItActivity.hasStoragePermission(this)) {
            mRestore.setText(R.string.restore);
            File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
            File currentDB = new File(mDBManager.getReadableDatabase().getPath());
            // This is the backup file itself, not a folder: the backup folder plus the live
            // database's file name.
            File backupFileFolder = new File(rootDir, currentDB.getName());
            boolean readableFlag = isMediaReadable();
            if (readableFlag) {
                if (backupFileFolder.exists()) {
                    // The file must open as SQLite with notes and folders tables before restore
                    // and share are enabled. Otherwise it is reported as corrupt.
                    if (verifyDB(backupFileFolder.getAbsolutePath())) {
                        Date date = new Date(backupFileFolder.lastModified());
                        // Day, short month name, year, then 12-hour time with an AM/PM marker, in
                        // the device's default locale.
                        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a");
                        mBackUpDataDate = df.format(date);
                        String body = getString(R.string.backed_on) + " " + mBackUpDataDate;
                        setMessageText(getString(R.string.backup_found) + " " + rootDir.getAbsolutePath(), body);
                        mRestore.setEnabled(true);
                        mShareBackup.setEnabled(true);
                        mBackupExists = true;
                    } else {
                        mRestore.setEnabled(false);
                        setMessageText(getString(R.string.backup_corrupt), "");
                    }
                } else {
                    mRestore.setEnabled(false);
                    setMessageText(String.format(getString(R.string.backup_not_found), rootDir.getAbsolutePath()), "");
                }
            } else {
                mRestore.setEnabled(false);
                mBackup.setEnabled(false);
                setMessageText(getString(R.string.sdcard_not_accessible), "");
            }
            // This block runs after the readable checks and decides the backup button on its own.
            // For example, with MEDIA_MOUNTED_READ_ONLY, readable is true and writable is false,
            // so backup is disabled and this media-status text is shown. With no media, both are
            // false and the text stays hidden.
            TextView errorMsg = findViewById(R.id.external_media_status);
            if (isMediaWritable()) {
                errorMsg.setVisibility(View.GONE);
                mBackup.setEnabled(true);
            } else {
                mBackup.setEnabled(false);
                if (readableFlag) {
                    errorMsg.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // Only the texts change here. The restore button keeps its listener, which asks for
            // permission when it is clicked.
            setMessageText(getString(R.string.no_permission),"");
            mRestore.setText(R.string.request_permission);
        }
    }

    private void setMessageText(String message, String body){
        TextView statusView = findViewById(R.id.backup_status);
        statusView.setText(message);
        TextView dateView = findViewById(R.id.backup_date);
        dateView.setText(body);
    }

    /**
     * Restore and share are switched together, since sharing needs the same backup file that
     * restore reads.
     */
    private void setButtonStates(boolean backupEnabled, boolean restoreEnabled){
        Button restore = findViewById(R.id.restore_from_sdcard);
        restore.setEnabled(restoreEnabled);
        mShareBackup.setEnabled(restoreEnabled);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        switch(id){
        case DIALOG_SUCCESSFUL_BACKUP:
            builder = new MaterialAlertDialogBuilder(this);
            // The message given here is replaced by onPrepareDialog before each showing of this
            // id.
            builder.setMessage(R.string.about);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkForBackedData();
                }});
            dialog = builder.create();
            break;
        case DIALOG_CONFIRM_BACKUP:
            builder = new MaterialAlertDialogBuilder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.confirm_backup_title);
            builder.setMessage(R.string.confirm_backup);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // startBackUp shows its own error dialogs and refreshes the status itself, so
                    // its result is not needed here.
                    startBackUp();
                }});
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }});
            dialog = builder.create();
            break;
        case DIALOG_CONFIRM_RESTORE:
            builder = new MaterialAlertDialogBuilder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.confirm_restore_title);
            builder.setMessage(R.string.confirm_restore);
            builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // startRestore runs synchronously, so the copy is done before RESULT_OK is set
                    // and the activity finishes. A failed restore leaves its error dialog shown.
                    if(startRestore()){
                        BackupRestoreActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                }});
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }});
            dialog = builder.create();
            break;
        // These four ids share one plain dialog with an OK button. onPrepareDialog gives each its
        // own message every time it is shown.
        case DIALOG_INSERT_SDCARD:
        case DIALOG_SDCARD_NOT_WRITABLE:
        case DIALOG_BACKUP_NOTFOUND:
        case DIALOG_UNKNOWN_ERROR:
            builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(R.string.about);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }});
            dialog = builder.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Log.d(TAG, "onPrepareDialog: id: " + id);
        File rootDir;
        switch(id){
        // Dialogs are created once per id and then reused, so messages are set here to stay
        // current on every showing.
        case DIALOG_SUCCESSFUL_BACKUP:
            AlertDialog alertDialog = (AlertDialog)dialog;
            alertDialog.setMessage(getString(R.string.backup_successful));
            break;
        case DIALOG_INSERT_SDCARD:
        case DIALOG_SDCARD_NOT_WRITABLE:
            AlertDialog alertDialog1 = (AlertDialog)dialog;
            alertDialog1.setMessage(getString(R.string.sdcard_not_accessible));
            break;
        case DIALOG_BACKUP_NOTFOUND:
            // The folder path is resolved again at each showing and formatted into the not-found
            // message.
            rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
            AlertDialog alertDialog2 = (AlertDialog) dialog;
            alertDialog2.setMessage(String.format(getString(R.string.backup_not_found), rootDir.getAbsolutePath()));
            break;
        case DIALOG_UNKNOWN_ERROR:
            AlertDialog alertDialog4 = (AlertDialog)dialog;
            alertDialog4.setMessage(getString(R.string.backup_error));
        	break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Returns true only if the file opens and both the notes and folders queries run. Any
     * exception closes the database and yields false. openOrCreateDatabase can create an empty
     * file at a missing path, and with no notes table the query then throws, so the result is
     * still false.
     */
    private boolean verifyDB(String databaseName) {
        SQLiteDatabase r = null;
        boolean dbOkFlag = false;
        try {
            r = SQLiteDatabase.openOrCreateDatabase(databaseName, null);
            if(r.isOpen()){
                Cursor c = r.rawQuery("select * from notes", null);
                c.close();
                c = r.rawQuery("select * from folders", null);
                c.close();
                r.close();
                dbOkFlag = true;
            }
        } catch(Exception e){
            e.printStackTrace();
            if(r != null) r.close();
            dbOkFlag = false;
        }
        return dbOkFlag;
    }

    /**
     * Overwrites the live database file with the backup, but only after the backup passes
     * verifyDB, and then sends the app's QUIT broadcast. Returns false, with DIALOG_UNKNOWN_ERROR
     * shown, when the backup fails verification or the copy fails.
     */
    private boolean startRestore() {
        File src = new File(mDBManager.getReadableDatabase().getPath());
        File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
        // The backup is checked again at restore time, because the file may have changed since the
        // status screen last verified it.
        if(verifyDB(rootDir.getAbsolutePath()+"/"+src.getName())){
            try {
                Utils.copyFile(rootDir.getAbsolutePath()+"/"+src.getName(), src.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                showDialog(DIALOG_UNKNOWN_ERROR);
                return false;
            }
            // The confirm dialog is dismissed by id so that it is not kept as a managed dialog
            // once the activity finishes.
            dismissDialog(DIALOG_CONFIRM_RESTORE);
            // Sent after the copy so that in-process receivers registered for this action react
            // only once the database file is replaced.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.gs.stickit.QUIT"));
            return true;
        } else {
            showDialog(DIALOG_UNKNOWN_ERROR);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        // Sharing first refreshes the backup through startBackUp. It then copies that file into
        // internal files/share so that FileProvider can serve it.
        if(buttonId == R.id.share_backup) {

            try {
                // On failure startBackUp has already shown its dialog, so nothing is shared.
                if(startBackUp()){
                    File currentDB = new File(mDBManager.getReadableDatabase().getPath());
                    File fileFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), BACKUP_ROOT_FOLDER);
                    String filePath = fileFolder.getAbsolutePath() + "/" + currentDB.getName();
                    File zipFile = new File(filePath);
                    File shareFileFolder = new File(this.getFilesDir().getAbsolutePath(),"share");
                    if(!shareFileFolder.exists()){
                        shareFileFolder.mkdirs();
                    }
                    File shareFile = new File(shareFileFolder, zipFile.getName());
                    // Any earlier share copy is removed first so that the new copy fully replaces
                    // it.
                    if(shareFile.exists()){
                        shareFile.delete();
                    }
                    try {
                        Utils.copyFile(zipFile.getAbsolutePath(), shareFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        showDialog(DIALOG_UNKNOWN_ERROR);
                        return;
                    }
                    // The authority is the package name. getUriForFile needs a FileProvider
                    // declared with that authority and a path covering files/share, and throws
                    // otherwise.
                    Uri uri = FileProvider.getUriForFile(this,getPackageName(), shareFile);
                    // The subject and body are stamped with the backup's modification time, in
                    // the same format as the status screen.
                    Date date = (new Date(zipFile.lastModified()));
                    SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a");
                    String title = getString(R.string.share_backup_subject) + " : " + df.format(date);
                    String body = getString(R.string.share_backup_body) + " : " + df.format(date);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    // A generic binary type, since the attachment is a raw database file.
                    sendIntent.setType("application/octet-stream");
                    // Lets the app the user picks read the content URI without any storage
                    // permission of its own.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    safedkStartActivity(this, Intent.createChooser(sendIntent, getString(R.string.share_via)));
                }
            } catch(ActivityNotFoundException ex) {
                ex.printStackTrace();
            }

            
        }

    }

    // Logs the call and starts the activity unless the intent is null.
    public static void safedkStartActivity(BackupRestoreActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/gs/stickit/BackupRestoreActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
