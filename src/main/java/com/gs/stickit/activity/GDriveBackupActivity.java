/*
 * Lets the user sign in with a Google account, grant access to the Drive app-data space, and back
 * up or restore notes, trash and folders as three JSON files kept there. onCreate calls init,
 * which wires the buttons and tries a silent sign-in. A signed-in account goes through account()
 * to build the Drive client, then updateUI and searchForBackup to show the last backup time.
 * Uploader and Downloader share the three Drive file-id fields: each lists the app-data folder to
 * fill them. Uploader then sends the local JSON files through createOrUpdateDriveFile, while
 * Downloader fetches and parses them into the three lists that confirmRestore hands to
 * startReplace or startMerge.
 */
package com.gs.stickit.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.gs.stickit.DBManager;
import com.gs.stickit.Label;
import com.gs.stickit.Note;
import com.gs.stickit.R;
import com.gs.stickit.Utils;
import com.safedk.android.utils.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class GDriveBackupActivity extends BaseActivity {

	/**
	 * Preferences key for the time of the last successful upload, in milliseconds as written by
	 * Uploader; logout removes it.
	 */
	public static final String LAST_BACKUP = "DRIVE_LAST_BACKUP";

	/**
	 * Request code for the sign-in screen started by login; routed in onActivityResult to
	 * handleSignInResult.
	 */
	private static final int RC_SIGN_IN = 1;

	/**
	 * Preferences key set to true once the Drive app-data scope is confirmed as granted; logout
	 * removes it.
	 */
	public static final String GDRIVE_WRITE_PERMISSION = "DRIVE_WRITE_PERMISSION";

	/**
	 * Request code for the scope consent screen started by requestPermission; checked again in
	 * onActivityResult.
	 */
	private static final int RC_PERMISSION = 2;

	/**
	 * Signed-in account, or null when signed out; the login button chooses between login and
	 * logout on this field.
	 */
	GoogleSignInAccount mGoogleAccount;

	TextView mUserName;

	Button mLogin;

	Button mBackup;

	Button mRestore;
	
	GoogleSignInClient mGoogleSignInClient;

	/**
	 * Drive client built by account(); it stays null until an account has been passed there, and
	 * every Drive call in this class goes through it.
	 */
	Drive googleDriveService;

	/**
	 * Parsed by Downloader from notes.json and consumed by startReplace or startMerge.
	 */
	ArrayList<Note> notesList;

	/**
	 * Parsed by Downloader from folder.json and passed to importFolder on restore.
	 */
	ArrayList<Label> folderList;

	/**
	 * Parsed by Downloader from trash.json and imported under "trash" on restore.
	 */
	ArrayList<Note> trashList;

	/**
	 * Drive ids of the three backup files, filled by listing the app-data folder in Uploader or
	 * Downloader; a null or empty id makes createOrUpdateDriveFile create a new file instead of
	 * updating one.
	 */
	String mNoteFileId;
	
	String mTrashFileIdId;
	
	String mFolderFileId;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.gs.stickit.R.layout.activity_gdrivebackup);

		init();

	}

	@Override
	protected void onDestroy() {
		// Cleared so later callbacks can detect that the view is gone: updateUI(null) and the
		// backup search's onPostExecute both check this field for null before touching it.
		mUserName = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The toolbar's up arrow closes this screen.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts logo taps for the lifetime of this activity and is never reset, so taps 1 to 4 write
	 * false, tap 5 writes true, and tap 6 onward write false again.
	 */
	int mLogClick = 0;
	
	void init() {
		Toolbar toolbar = (Toolbar) findViewById(com.gs.stickit.R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Logging is enabled only on exactly the fifth tap of the logo
		findViewById(R.id.drive_logo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLogClick++;
				if(mLogClick==5) {
					mSP.edit().putBoolean("log_enabled", true).apply();
					Utils.LOG_ENABLED = true;
				}
				else {
					mSP.edit().putBoolean("log_enabled", false).apply();
					Utils.LOG_ENABLED = false;
				}
				Utils.cLog("Enabled "+Utils.LOG_ENABLED);
			}
		});

		// The same preferences file that logout reopens by name; mode 0 is private to the app.
		prefs = getSharedPreferences("sticky_prefs", 0);

		mUserName = (TextView) findViewById(com.gs.stickit.R.id.username);
		mLogin = (Button) findViewById(com.gs.stickit.R.id.authorize);
		mBackup = (Button) findViewById(R.id.backup);
		mRestore = (Button) findViewById(R.id.restore);

		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mGoogleAccount == null) {
					login();
				} else {
					logout();
				}
			}
		});

		mBackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads the account from the sign-in store on each click, so the field reflects
				// the sign-in state at that moment.
				mGoogleAccount = GoogleSignIn.getLastSignedInAccount(GDriveBackupActivity.this);
				if (mGoogleAccount != null) {

					// Builds the Drive client lazily if no earlier sign-in path has built it.
					if (googleDriveService == null)
						account(mGoogleAccount);

					Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);

					// The upload needs the app-data scope, so without it the user is sent through
					// requestPermission; with it, a confirmation dialog guards the upload.
					if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(GDriveBackupActivity.this),
							SCOPE_APPFOLDER)) {
						showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermission();

							}
						});
					} else {
						showError(getString(R.string.confirm_backup_title), getString(R.string.confirm_backup),
								getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// confirm backup action
										new Uploader().execute();
									}
								}, getString(R.string.cancel), null);
					}

				} else {
					// No signed-in account: dismissing the dialog resets the screen through
					// logout.
					showError(getString(R.string.drive_login_incomplete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();

						}
					});
				}
			}
		});

		mRestore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restore starts downloading at once; the user confirms only after the files are
				// downloaded and parsed, in confirmRestore.
				new Downloader().execute();
			}
		});

		// Asks only for the default profile and email here; the Drive scope is requested
		// separately in requestPermission.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		// silentSignIn can already be finished when it returns, so that case is handled right
		// away; otherwise a listener handles it later. Both paths run the same account, updateUI,
		// searchForBackup sequence.
		final Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
		if (task.isComplete()) {
			mGoogleAccount = task.isSuccessful() ? task.getResult() : null;
			if (mGoogleAccount != null) {
				account(mGoogleAccount);
				updateUI(mGoogleAccount);
				searchForBackup();
			} else {
				updateUI(null);
			}
			Utils.Log("silent sign already complete");
		} else {
			Utils.Log("silent sign in not complete");
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

				@Override
				public void onComplete(Task<GoogleSignInAccount> task) {

					try {
						// getResult throws when the silent sign-in failed, which lands in the
						// catch and shows the signed-out state.
						mGoogleAccount = task.getResult();
						if (mGoogleAccount != null) {
							account(mGoogleAccount);
							updateUI(mGoogleAccount);
							searchForBackup();
							Utils.Log("silent sign complete. success");
						} else {
							Utils.Log("silent sign complete. fail");
							updateUI(null);
						}
					} catch (Exception e) {
						updateUI(null);
						Utils.Log("exception : " + e.getMessage());
					}

				}
			});
		}

	}

	void logout() {
		mLogin.setText(R.string.login);
		// signOut is not awaited; local state is cleared straight away.
		mGoogleSignInClient.signOut();
		mGoogleAccount = null;
		updateUI(null);
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
		// Both keys are dropped so the next account does not inherit the last-backup time or
		// permission flag of the previous one.
		prefs.edit().remove(LAST_BACKUP).commit();
		prefs.edit().remove(GDRIVE_WRITE_PERMISSION).commit();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.Log("onActivityResult : requestCode " + requestCode + " result code : " + resultCode);
		switch (requestCode) {
		case RC_SIGN_IN:
			// Result of the sign-in screen started by login.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
			break;
		case RC_PERMISSION:

		{
			// The consent result is checked against the stored account rather than resultCode,
			// since the scope is what matters; if it is still missing, the user is logged out.
			Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);
			if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(GDriveBackupActivity.this),
					SCOPE_APPFOLDER)) {
				showError(getString(R.string.provide_drive_permission), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
			} else {
				account(mGoogleAccount);
				updateUI(mGoogleAccount);
				prefs.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
			}

		}
			break;

		default:
			break;
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult(ApiException.class) throws the API error for a cancelled or failed sign-in
			// instead of returning an account.
			mGoogleAccount = completedTask.getResult(ApiException.class);

			updateUI(mGoogleAccount);
			// Sign-in asked only for profile and email, so the Drive scope is requested straight
			// after.
			requestPermission();

		} catch (ApiException e) {
			Utils.cLog("signInResult:failed code=" + e.getStatusCode());
			updateUI(null);
		}
	}

	void account(GoogleSignInAccount account) {
		if (account != null) {
			// Only the app-data scope is requested, so the client reaches only the hidden app-data
			// folder and not the user's other Drive files.
			Collection<String> mScopes = new ArrayList<String>();

			mScopes.add(DriveScopes.DRIVE_APPDATA);
			GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(this, mScopes);
			mCredential.setSelectedAccount(account.getAccount());

			HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = new GsonFactory();
			googleDriveService = new Drive.Builder(httpTransport, jsonFactory, mCredential)
					.setApplicationName("AppName").setRootUrl(Utils.driveRootUrl()).build();

		}
	}

	void updateUI(GoogleSignInAccount account) {
		if (account != null) {
			// Name and email go on two lines; searchForBackup appends the last-backup line to this
			// text, so it has to run after this call.
			mUserName.setText(account.getDisplayName() + "\n" + account.getEmail());
			mLogin.setText(R.string.logout);
			mBackup.setEnabled(true);
			mRestore.setEnabled(true);
			Utils.Log("name " + account.getDisplayName());
			Utils.Log("email " + account.getEmail());

		} else {
			// Only this branch checks mUserName, because it can be reached after onDestroy cleared
			// the field.
			if (mUserName != null) {
				mUserName.setText("");
				mBackup.setEnabled(false);
				mRestore.setEnabled(false);
			}
		}

	}

	void login() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		// Goes through safedkStartActivityForResult, which ignores a null intent; the result
		// returns to onActivityResult under RC_SIGN_IN.
		safedkStartActivityForResult(this, signInIntent, RC_SIGN_IN);
	}

	void requestPermission() {
		Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);
		// With the scope missing, the consent screen opens and the answer arrives as
		// RC_PERMISSION; if it is already granted, the client is built, the backup search runs and
		// the flag is saved at once.
		if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), SCOPE_APPFOLDER)) {

			GoogleSignIn.requestPermissions(this, RC_PERMISSION, GoogleSignIn.getLastSignedInAccount(this),
					SCOPE_APPFOLDER);

		} else {
			account(GoogleSignIn.getLastSignedInAccount(this));
			searchForBackup();
			prefs.edit().putBoolean(GDRIVE_WRITE_PERMISSION, true).commit();
			Toast.makeText(this, "Already has permissions", Toast.LENGTH_SHORT).show();
		}

	}

	void searchForBackup() {

		// Lists the app-data folder off the main thread and returns the modified time of
		// notes.json in milliseconds, or 0 when the file is not listed or listing throws.
		class BackupSearchTask extends AsyncTask<Void, Void, Long> {

			String fileID = null;

			@Override
			protected Long doInBackground(Void... params) {
				long time = 0;
				try {
					// Only the first page of at most 10 files is read; the loop does not follow
					// nextPageToken.
					FileList result = googleDriveService.files().list().setSpaces("appDataFolder")
							.setFields("nextPageToken, files(id, name, modifiedTime)").setPageSize(10).execute();
					Utils.Log("file count : " + result.getFiles().size());
					for (com.google.api.services.drive.model.File file : result.getFiles()) {
						// If several files share this name, the last one listed sets the time.
						if ("notes.json".equals(file.getName())) {
							fileID = file.getId();
							time = file.getModifiedTime().getValue();
							DateTime dTime = file.getModifiedTime();
							Utils.Log("modified time : " + dTime.toString());
							
						}
						Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
					}
				} catch (IOException e) {
					Utils.Log("exception " + e.getMessage());
					e.printStackTrace();
				}

				return time;
			}

			@Override
			protected void onPostExecute(Long time) {

				if (mUserName != null) {
					// A time of 0 shows NA; any other value is shown in the "h:mm a, MMM d yyyy"
					// pattern and appended below the name and email.
					if (time!=0) {
						Date d = new Date(time);
						SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM d yyyy");
						mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup),
								sdf.format(d)));
					} else {
						mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup),
								"NA"));
					}
				}

				super.onPostExecute(time);
			}

		}

		new BackupSearchTask().execute();

		new Thread() {

			@Override
			public void run() {
				super.run();
			}
		}.start();
	}// searchForBackup ends

	void upload() throws IOException {
		// One metadata object is reused for all three files: only the name changes between calls,
		// and the app-data parent set below stays for each create.
		File fileMetadata = new File();

		// Runs first because the three uploads read notes.json, trash.json and folder.json from
		// getFilesDir(), the same directory passed here.
		Utils.convertDataToJson(this, getFilesDir());

		java.io.File storageFile = getFilesDir();
		
		//upload note JSON file
		fileMetadata.setName("notes.json");
		fileMetadata.setParents(Collections.singletonList("appDataFolder"));
		
		createOrUpdateDriveFile(mNoteFileId, fileMetadata, new java.io.File(storageFile, "notes.json"));
		
		//upload trash JSON file
		fileMetadata.setName("trash.json");
		
		createOrUpdateDriveFile(mTrashFileIdId, fileMetadata, new java.io.File(storageFile, "trash.json"));
		
		//upload folder JSON file
		fileMetadata.setName("folder.json");
		
		createOrUpdateDriveFile(mFolderFileId, fileMetadata, new java.io.File(storageFile, "folder.json"));
		

	}//upload
	
	
	/**
	 * Creates a Drive file when no id is known, otherwise replaces the content of the existing
	 * one. The update sends an empty metadata object, so the stored name and parent stay as they
	 * are, while create applies the passed metadata and asks only for the id back. IOException
	 * from either call goes to the caller.
	 */
	void createOrUpdateDriveFile(String fileId, File fileMetadata, java.io.File localFile) throws IOException {
		FileContent mediaContent = new FileContent("application/json", localFile);

		if (TextUtils.isEmpty(fileId)) {
			File file = googleDriveService.files().create(fileMetadata, mediaContent).setFields("id").execute();

			Utils.Log("File ID: " + file.getId());
		} else {
			File updatedFile = new File();
			googleDriveService.files().update(fileId, updatedFile, mediaContent).execute();
		}
	}
	
	

	/**
	 * Restores in two steps: doInBackground downloads and parses the three backup files, and
	 * onPostExecute either opens confirmRestore or shows why it failed. The database is not
	 * touched until the user picks an option.
	 */
	class Downloader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(GDriveBackupActivity.this);
			}
			mProgressDialog.setMessage(getString(R.string.download_progress));

			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				FileList result = googleDriveService.files().list().setSpaces("appDataFolder")
						.setFields("nextPageToken, files(id, name)").setPageSize(100).execute();
				Utils.Log("file count : " + result.getFiles().size());
				
				
				// Reset so onPostExecute can tell "no backup" (still null) from a failure later in
				// the download or parsing.
				mNoteFileId = null;
	
				for (com.google.api.services.drive.model.File file : result.getFiles()) {
					if ("notes.json".equals(file.getName())) {
						mNoteFileId = file.getId();
					}
					
					if("trash.json".equals(file.getName())) {
						mTrashFileIdId = file.getId();
					}
					
					if("folder.json".equals(file.getName())) {
						mFolderFileId = file.getId();
					}					
					
					Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
				}

				// notes.json marks an existing backup; without it nothing is downloaded.
				if (mNoteFileId == null) {
					return false;
				}

				java.io.File storageFile = getFilesDir();
				Utils.Log("storage folder " + storageFile.getAbsolutePath());
				if (!storageFile.exists()) {
					storageFile.mkdirs();
				}
				
				java.io.File notesFile = new java.io.File(storageFile, "notes.json");
				java.io.File trashFile = new java.io.File(storageFile, "trash.json");
				java.io.File folderFile = new java.io.File(storageFile, "folder.json");
				
				
				// Each local JSON file is overwritten with the matching Drive content; any
				// exception from here on makes the task return false.
				FileOutputStream fos = new FileOutputStream(notesFile);
				googleDriveService.files().get(mNoteFileId).executeMediaAndDownloadTo(fos);
				fos.close();
				
				fos = new FileOutputStream(trashFile);
				googleDriveService.files().get(mTrashFileIdId).executeMediaAndDownloadTo(fos);
				fos.close();
				
				fos = new FileOutputStream(folderFile);
				googleDriveService.files().get(mFolderFileId).executeMediaAndDownloadTo(fos);
				fos.close();
				

				// The three files are parsed only after all downloads finish, into the fields the
				// restore dialog uses.
				notesList = Utils.readJsonStream(new FileInputStream(notesFile));
				Utils.Log("no. of notes in downloaded file : " + notesList.size());
				
				trashList = Utils.readJsonStream(new FileInputStream(trashFile));
				Utils.Log("no. of notes in downloaded trash file : " + trashList.size());
				
				folderList = Utils.readJsonStreamFolders(new FileInputStream(folderFile));
				Utils.Log("no. of folders in downloaded file : " + folderList.size());

			} catch (Exception e) {
				// Any exception, parse errors included, makes the task return false; since
				// mNoteFileId is set by then, the download problem message is shown.
				Utils.Log("exception : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mProgressDialog.dismiss();
			if (success) {

				confirmRestore();

			} else {
				// error occured
				if (mNoteFileId == null) {
					showError(getString(R.string.backup_not_found_generic), null);
				} else {
					showError(getString(R.string.problem_download), null);
				}

			}
			super.onPostExecute(success);
		}
	}

	/**
	 * Lists the app-data folder to learn the ids of existing backup files, so upload updates them
	 * in place rather than creating new ones, then records the backup time.
	 */
	class Uploader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(GDriveBackupActivity.this);
			}
			mProgressDialog.setMessage(getString(R.string.uploading_progress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				FileList result = googleDriveService.files().list().setSpaces("appDataFolder")
						.setFields("nextPageToken, files(id, name)").setPageSize(100).execute();
				Utils.Log("file count : " + result.getFiles().size());
				for (com.google.api.services.drive.model.File file : result.getFiles()) {
					if ("notes.json".equals(file.getName())) {
						mNoteFileId = file.getId();
					}
					
					if("trash.json".equals(file.getName())) {
						mTrashFileIdId = file.getId();
					}
					
					if("folder.json".equals(file.getName())) {
						mFolderFileId = file.getId();
					}
					
					Utils.Log(String.format("Found file: %s (%s)\n", file.getName(), file.getId()));
				}

				upload();
				// Saved only after all three uploads returned without an exception.
				prefs.edit().putLong(LAST_BACKUP, System.currentTimeMillis()).commit();

			} catch (IOException e) {
				// Only IOException is caught here; it makes the task return false, which shows the
				// backup problem message.
				Utils.Log("exception : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			mProgressDialog.dismiss();
			if (!success) {
				showError(getString(R.string.problem_backup), null);
			}
			super.onPostExecute(success);
		}
	}

	/**
	 * Offers three choices for the downloaded data: cancel does nothing, replace clears the
	 * database before importing, and merge imports on top of the existing rows. After either
	 * import, acknowledging the message sends a local quit broadcast, shows a success toast and
	 * finishes with RESULT_OK.
	 */
	private void confirmRestore() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.confirm_restore_title);
		builder.setMessage(getString(R.string.confirm_restore_action));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The import runs on the main thread and completes before the relaunch message is
				// shown.
				startReplace();

				showError(getString(R.string.app_relaunch), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sent through LocalBroadcastManager, so only receivers registered in this
						// app's process get it.
						LocalBroadcastManager.getInstance(GDriveBackupActivity.this).sendBroadcast(new Intent("com.gs.stickit.QUIT"));
						Toast.makeText(GDriveBackupActivity.this, getString(R.string.import_successful),
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				}, false);

			}
		});

		builder.setNeutralButton(R.string.merge, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startMerge();

				showError(getString(R.string.app_relaunch), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						LocalBroadcastManager.getInstance(GDriveBackupActivity.this).sendBroadcast(new Intent("com.gs.stickit.QUIT"));
						Toast.makeText(GDriveBackupActivity.this, getString(R.string.import_successful),
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				}, false);

			}
		});

		builder.show();
	}

	/**
	 * The same three imports as startReplace in the same order (notes, then folders, then trash),
	 * without clearing anything first.
	 */
	void startMerge() {

		DBManager db = DBManager.getIntance(this);
		db.importNotes(null, notesList, "notes");
		db.importFolder(null, folderList);
		db.importNotes(null, trashList, "trash");
	}

	void startReplace() {
		DBManager db = DBManager.getIntance(this);
		// This is the only step startMerge does not have: deleteAllAnotes runs before the three
		// imports.
		db.deleteAllAnotes();
		db.importNotes(null, notesList, "notes");
		db.importFolder(null, folderList);
		db.importNotes(null, trashList, "trash");
	}

	/**
	 * Static wrapper that logs the call through Logger and then starts the activity for a result;
	 * a null intent is ignored, so nothing starts and no result comes back.
	 */
	public static void safedkStartActivityForResult(GDriveBackupActivity gDriveBackupActivity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/gs/stickit/activity/GDriveBackupActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
		    return;
		}
		gDriveBackupActivity.startActivityForResult(intent, requestCode);
	}
}
