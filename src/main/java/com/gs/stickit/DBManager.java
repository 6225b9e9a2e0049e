/*
 * Keeps the app's notes, trashed notes and folder labels in a SQLite database and mirrors them in
 * memory. A single shared instance from getIntance opens the database. onCreate builds the notes,
 * trash and folders tables and may fill them from a backup on external storage, while onUpgrade
 * adds columns to older schemas. loadNotes reads every note into mNotesList or mLockedList by its
 * lock flag and every folder into mTagsList; the add, update and delete methods then write rows
 * and patch those lists. Most methods run inside synchronized (mLock), and changes are announced
 * with broadcast intents so screens can refresh.
 */
package com.gs.stickit;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate or onUpgrade the first time
 * getReadableDatabase or getWritableDatabase runs, comparing the stored version with
 * DATABASE_VERSION.
 */
public class DBManager 
extends SQLiteOpenHelper 
{
    /**
     * Intent actions sent after changes. ADDED and DELETED go out through Context.sendBroadcast,
     * while LOADED goes through LocalBroadcastManager, so a receiver has to register with the
     * matching mechanism to hear each one.
     */
    public static final String ACTION_NOTES_ADDED =
            "com.gs.note.NOTES_ADDED";
    public static final String ACTION_NOTES_DELETED =
            "com.gs.note.NOTES_DELETED";
    public static final String ACTION_NOTES_LOADED =
            "com.gs.note.NOTES_LOADED";
    public static final String ACTION_NOTES_CHANGED =
            "com.gs.note.NOTES_CHANGED";
    
    /**
     * Used for preferences, the storage permission check and broadcasts. getIntance fills it only
     * while it is null, so the first context passed in stays until flush clears it.
     */
    private Context mContext;
    
	/**
	 * Unlocked notes as loaded by loadNotes and ordered by the sort preference. addNote,
	 * updateNote, deleteNote and undeleteNote keep it in step with the notes table. It is null
	 * after flush.
	 */
	public ArrayList<Note> mNotesList = new ArrayList<Note>();
	/**
	 * Notes whose locked column is 1, kept apart from mNotesList so they can be shown separately.
	 */
	public ArrayList<Note> mLockedList = new ArrayList<Note>();
	/**
	 * Trash cache. Within this class only deleteTrashNote changes it; loadTrash returns a fresh
	 * list instead of filling it.
	 */
	public ArrayList<Note> mTrashList = new ArrayList<Note>();
	/**
	 * Folder labels, kept sorted by name with TagComparator after each change.
	 */
	public ArrayList<Label> mTagsList = new ArrayList<Label>();
	/**
	 * Monitor guarding the database and the lists. Java monitors are reentrant, so startLoading's
	 * thread can hold it and still call loadNotes, which takes it again.
	 */
	public Object mLock = new Object();
	
	/**
	 * File name of the database; onCreate also looks for a backup file with this same name under
	 * StickyNotes/backup.
	 */
	public static final String DATABASE_NAME = "noteit";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 7;
	public static final String TABLE_NOTES = "notes";
	public static final String TABLE_TRASH = "trash";
	public static final String TABLE_FOLDERS = "folders";
	
	public static final String COLUMN_NOTE_ID = "_id";
	public static final String COLUMN_NOTE_CONTENT = "content";
	public static final String COLUMN_NOTE_MODIFIED = "lastmodified";
	public static final String COLUMN_NOTE_CREATED = "createdtime";
	public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime";
	public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled";
	public static final String COLUMN_NOTE_REMINDER_REPEAT = "alarm_repeat";
	public static final String COLUMN_NOTE_COLOR_ID = "colorid";
	/**
	 * Column for the single folder id per note. Changing this string would make queries miss the
	 * column in databases already created with it.
	 */
	public static final String COLUMN_FOLDER_ID = "customiconfilename";
	/**
	 * Column holding a note's folder ids as text built by joinIds, e.g. "3|7|".
	 */
	public static final String COLUMN_REAL_FOLDER_ID = "folderid";
	public static final String COLUMN_NOTE_LOCKED = "locked";
	/**
	 * Name column of the folders table. It shares the name content with the note text column but
	 * belongs to a different table.
	 */
	public static final String COLUMN_FOLDER_NAME = "content";
	
	/**
	 * Shared instance handed out by getIntance and dropped by flush.
	 */
	static DBManager mDBManager;
	
	/**
	 * Returns the shared instance and creates it on the first call. It also recreates mNotesList
	 * and sets mContext when either is null. No lock is taken here.
	 */
	public static DBManager getIntance(Context context)
	{
		if(mDBManager == null){
			mDBManager = new DBManager(context);
		}
		
		if( mDBManager.mNotesList == null){
			mDBManager.mNotesList = new ArrayList<Note>();
		}
		
		if (mDBManager.mContext == null)
		    mDBManager.mContext = context;
		
		return mDBManager;
	}
	
	/**
	 * Only getIntance calls this. The context is stored after super, and onCreate runs later on
	 * the first database open, so onCreate can read mContext.
	 */
	private DBManager(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	private DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	/**
	 * Runs once, when the first open finds no database file. It builds the three tables and may
	 * then restore data from a backup.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		// The notes and trash tables share one column layout, so a row moves between them with the
		// same ContentValues. Because _id is INTEGER PRIMARY KEY, SQLite picks the id when an
		// insert gives none.
		database.execSQL("create table notes(" + COLUMN_NOTE_ID
				+ " INTEGER PRIMARY KEY," 
				+ COLUMN_NOTE_CONTENT + " TEXT," 
				+ COLUMN_REAL_FOLDER_ID + " TEXT," 
				+ COLUMN_NOTE_MODIFIED + " LONG,"
				+ COLUMN_NOTE_CREATED + " LONG,"
				+ COLUMN_NOTE_REMINDER_TIME + " LONG,"
				+ COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
				+ COLUMN_NOTE_REMINDER_REPEAT + " TEXT,"
				+ COLUMN_NOTE_COLOR_ID + " INTEGER,"
				+ COLUMN_NOTE_LOCKED + " INTEGER,"
				+ COLUMN_FOLDER_ID + " INTEGER" + ")");
		
		database.execSQL("create table trash(" + COLUMN_NOTE_ID
				+ " INTEGER PRIMARY KEY," 
				+ COLUMN_NOTE_CONTENT + " TEXT," 
				+ COLUMN_REAL_FOLDER_ID + " TEXT," 
				+ COLUMN_NOTE_MODIFIED + " LONG,"
				+ COLUMN_NOTE_CREATED + " LONG,"
				+ COLUMN_NOTE_REMINDER_TIME + " LONG,"
				+ COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
				+ COLUMN_NOTE_REMINDER_REPEAT + " TEXT,"
				+ COLUMN_NOTE_COLOR_ID + " INTEGER,"
				+ COLUMN_NOTE_LOCKED + " INTEGER,"
				+ COLUMN_FOLDER_ID + " INTEGER" + ")");
		
		// add bucket
		database.execSQL("create table folders(" + COLUMN_NOTE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ COLUMN_FOLDER_NAME + " TEXT" + ")");
		
		//check if there is a backup now
		java.io.File backupFile = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath(),"StickyNotes/backup/noteit");

        // A restore runs only on a fresh database, only when the app may read storage and only
        // when the storage is mounted. Otherwise the tables stay empty and the state is logged.
        String media = Environment.getExternalStorageState();
		
		if (NoteItActivity.hasStoragePermission(mContext) && (Environment.MEDIA_MOUNTED.equals( media )))
		{
    		// A SQLite backup file takes priority; the JSON files are read only when it is absent.
    		if (backupFile.exists())
    		{
    			try{
    				// The backup is opened read-only, and importBackup closes it. The database
    				// being created is passed along instead of calling getWritableDatabase,
    				// because SQLiteOpenHelper does not allow that call while it is still creating
    				// the database.
    				SQLiteDatabase backupDB = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(),null,SQLiteDatabase.OPEN_READONLY);
    				importBackup(backupDB,database);
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		else
    		{
    			importJsonBackup(database);
    		}
		}
		else
		{
		    Utils.Log("Creating DB*** storage permission : " + NoteItActivity.hasStoragePermission(mContext) + " media state : " + media);
		}
	}
	
	/**
	 * Reads up to three JSON files from StickyNotes/backup: notes.json into the notes table,
	 * trash.json into trash and folder.json into folders. Each file is read and imported in its
	 * own try, so a missing or broken file still lets the others import.
	 */
	void importJsonBackup(SQLiteDatabase database)
	{
	    java.io.File folder = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath(),"StickyNotes/backup");

		//check if there is a json backup now
	    java.io.File backupFile = new java.io.File(folder,"notes.json");
	    java.io.File trashBackupFile = new java.io.File(folder,"trash.json");
	    java.io.File foldersBackupFile = new java.io.File(folder,"folder.json");
		
		if (backupFile.exists())
		{
			try {
			    // A null result from the reader skips that table.
			    ArrayList<Note> tmpNotes = Utils.readJsonStream(new FileInputStream(backupFile));
			    if (tmpNotes != null)
			        importNotes(database, tmpNotes, TABLE_NOTES);
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (trashBackupFile.exists())
		{
			try {
			    ArrayList<Note> tmpTrash = Utils.readJsonStream(new FileInputStream(trashBackupFile));
			    if (tmpTrash != null)
			        importNotes(database, tmpTrash, TABLE_TRASH);
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (foldersBackupFile.exists())
		{
			try {
			    ArrayList<Label> tmpLabels = Utils.readJsonStreamFolders(new FileInputStream(foldersBackupFile));
			    if (tmpLabels != null)
			        importFolder(database, tmpLabels);
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies every row of the notes, trash and folders tables from backupDB into database and
	 * keeps their ids. Columns added in later schema versions are looked up with getColumnIndex
	 * and copied only when present, so an older backup still imports. Older columns are required
	 * through getColumnIndexOrThrow. If one of those is missing from notes, the outer catch ends
	 * the whole import; if it is missing from trash, only the trash copy stops.
	 */
	public void importBackup(SQLiteDatabase backupDB, SQLiteDatabase database)
	{

		try{
			Cursor c = backupDB.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
			
			int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	  		 int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		 int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		 int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		 int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		 int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		 int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		 int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		 // A result of -1 here means the backup has no such column, and the value is simply
	  		 // not copied below.
	  		 int ccolumnFolder = c.getColumnIndex(COLUMN_REAL_FOLDER_ID);
	  		 int ccolumnLocked = c.getColumnIndex(COLUMN_NOTE_LOCKED);
	  		 int ccolumnRepeat = c.getColumnIndex(COLUMN_NOTE_REMINDER_REPEAT);
	  		 
	  		 
	  		 Utils.Log("backup importing note count: " + c.getCount());

  		 if (c.moveToFirst())
  		 {
  		     do
  		     {
		        ContentValues values = new ContentValues();
		        values.put(COLUMN_NOTE_ID, c.getInt(idColumn));
		        values.put(COLUMN_NOTE_CONTENT, c.getString(contentColumn));
		        values.put(COLUMN_FOLDER_ID, c.getInt(ccolumnFolderId));
		        values.put(COLUMN_NOTE_MODIFIED, c.getLong(ccolumnLastModified));
		        values.put(COLUMN_NOTE_REMINDER_TIME,c.getLong( ccolumnReminderTime));
		        values.put(COLUMN_NOTE_REMINDER_ENABLED,c.getInt(ccolumnReminderEnabled));
		        values.put(COLUMN_NOTE_COLOR_ID, c.getInt(ccolumnColorId));
		        values.put(COLUMN_NOTE_CREATED, c.getLong(ccolumnCreated));
		        if (ccolumnFolder != -1)
		        	values.put(COLUMN_REAL_FOLDER_ID, c.getString(ccolumnFolder));
		        if (ccolumnLocked != -1)
		        	values.put(COLUMN_NOTE_LOCKED, c.getString(ccolumnLocked));
		        if (ccolumnRepeat != -1)
		        	values.put(COLUMN_NOTE_REMINDER_REPEAT, c.getString(ccolumnRepeat));
		        
		        
		        // insert reports a failure such as a duplicate _id by returning -1, and the try
		        // catches anything else, so each row is attempted on its own.
		        try{
		        database.insert(TABLE_NOTES, null, values);
		        }catch(Exception e){
		     	   e.printStackTrace();
		        }
  		     }while(c.moveToNext());
  		 }
		
		c.close();
		
		//trash
		try{
			// Trash is copied in its own try, so a backup without a usable trash table still lets
			// folders import. The alarm_repeat column is not copied for trash rows.
			c = backupDB.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
			
			 int columnId = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	  		 int columnContent = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		 int columnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		 int columnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		 int columnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		 int columnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		 int columnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		 int columnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		 int columnFolder = c.getColumnIndex(COLUMN_REAL_FOLDER_ID);
	  		 int columnLocked = c.getColumnIndex(COLUMN_NOTE_LOCKED);
	  		 
	  		 
	  		 
  		 if (c.moveToFirst())
  		 {
  		     do
  		     {
  		    	ContentValues values = new ContentValues();
		        values.put(COLUMN_NOTE_ID,  c.getInt(columnId));
		        values.put(COLUMN_NOTE_CONTENT, c.getString(columnContent));
		        values.put(COLUMN_FOLDER_ID,c.getInt(columnFolderId));
		        values.put(COLUMN_NOTE_MODIFIED, c.getLong(columnLastModified));
		        values.put(COLUMN_NOTE_REMINDER_TIME, c.getLong(columnReminderTime));
		        values.put(COLUMN_NOTE_REMINDER_ENABLED, c.getInt(columnReminderEnabled));
		        values.put(COLUMN_NOTE_COLOR_ID, c.getInt(columnColorId));
		        values.put(COLUMN_NOTE_CREATED, c.getLong(columnCreated));
		        if (columnFolder != -1)
		        	values.put(COLUMN_REAL_FOLDER_ID,  c.getString(columnFolder));
		        if (columnLocked != -1)
		        	values.put(COLUMN_NOTE_LOCKED,  c.getString(columnLocked));
  		    	 try
  		    	 {
			        database.insert(TABLE_TRASH, null, values);
  		    	 }
  		    	 catch (Exception e) {
  		    		 e.printStackTrace();
  		    	 }
  		     }while(c.moveToNext());
  		 }
		
		
		c.close();
		}catch (Exception e) {
			Utils.Log(e.getMessage());
			e.printStackTrace();
		}

		//folders
		try{
			// Folder ids are copied as they are, so the ids stored in note rows still point at the
			// same labels.
			c = backupDB.query(TABLE_FOLDERS, null, null, null, null, null, null);
			
			int folderIdColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
			int nameColumn = c.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
			
  		 if (c.moveToFirst())
  		 {
  		     do
  		     {
  		         ContentValues values = new ContentValues();
  		         values.put(COLUMN_NOTE_ID, c.getInt(folderIdColumn));
  		         values.put(COLUMN_FOLDER_NAME, c.getString(nameColumn));
  		    	 try{
  		         database.insert(TABLE_FOLDERS, null, values);
  		    	 }catch(Exception e){
  		    		 e.printStackTrace();
  		    	 }
  		     }while(c.moveToNext());
  		 }
  		 c.close();
		}catch (Exception e) {
			Utils.Log(e.getMessage());
			e.printStackTrace();
		}
		// backupDB is closed on the success path and again in the outer catch on failure.
		backupDB.close();
		}catch (Exception e) {
			Utils.Log(e.getMessage());
			e.printStackTrace();
			backupDB.close();
		}
	}

	/**
	 * Applies every schema change in order, whatever oldVersion is, each in its own try. A step
	 * whose column or table already exists throws, is logged and skipped, so the same list brings
	 * any older database up to version 7. Only the folders rebuild depends on oldVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		try{
			// The created time is filled from lastmodified only right after the column is added.
			// If the alter fails because the column exists, the copy is skipped with it, so
			// existing creation times stay.
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_CREATED + " LONG");
			copyModifiedDates(db);
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_REMINDER_TIME + " LONG");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_REMINDER_ENABLED + " INTEGER");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_COLOR_ID + " INTEGER");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			// This trash layout lacks folderid, locked and alarm_repeat; the alter statements
			// below add them.
			db.execSQL("create table trash(" + COLUMN_NOTE_ID 
					+ " INTEGER PRIMARY KEY," 
					+ COLUMN_NOTE_CONTENT + " TEXT," 
					+ COLUMN_NOTE_MODIFIED + " LONG,"
					+ COLUMN_NOTE_CREATED + " LONG,"
					+ COLUMN_NOTE_REMINDER_TIME + " LONG,"
					+ COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
					+ COLUMN_NOTE_COLOR_ID + " INTEGER,"
					+ COLUMN_FOLDER_ID + " INTEGER" + ")");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table notes add column "+ COLUMN_REAL_FOLDER_ID + " TEXT");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		try{
			db.execSQL("alter table trash add column "+ COLUMN_REAL_FOLDER_ID + " TEXT");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Only a database at version 4 has its folders table dropped, recreated and seeded with
		// four default names, so any folder rows it had are gone afterwards.
		if(oldVersion == 4){
		// create the bucket table and add the default buckets
		try{
			db.execSQL("drop table folders");
			db.execSQL("create table folders(" + COLUMN_NOTE_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," 
					+ COLUMN_FOLDER_NAME + " TEXT" + ")");
			ContentValues values = new ContentValues();
			values.put(COLUMN_FOLDER_NAME, "Work");
	        db.insert(TABLE_FOLDERS, null, values);
	        values.put(COLUMN_FOLDER_NAME, "Personal");
	        db.insert(TABLE_FOLDERS, null, values);
	        values.put(COLUMN_FOLDER_NAME, "ToDo");
	        db.insert(TABLE_FOLDERS, null, values);
	        values.put(COLUMN_FOLDER_NAME, "Inspiration");
	        db.insert(TABLE_FOLDERS, null, values);
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		}
		
		try{
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_LOCKED + " INTEGER");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			db.execSQL("alter table trash add column "+ COLUMN_NOTE_LOCKED + " INTEGER");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			db.execSQL("alter table notes add column "+ COLUMN_NOTE_REMINDER_REPEAT + " TEXT");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		try{
			db.execSQL("alter table trash add column "+ COLUMN_NOTE_REMINDER_REPEAT + " TEXT");
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads notes on a new background thread and returns at once. Listeners learn that loading
	 * has finished from ACTION_NOTES_LOADED, which loadNotes sends. The clear and the reload
	 * happen under one hold of mLock, so readers that also take mLock see either the old or the
	 * new contents.
	 */
	public void startLoading()
	{
		if(mNotesList == null)
			mNotesList = new ArrayList<Note>();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mLock) {
					if( mNotesList != null)
						mNotesList.clear();
					loadNotes();
				}
			}
		}).start();
	}
	
	/**
	 * Loads on the calling thread, but only when the list is empty. A list that is already filled
	 * is left as it is, so this does not pick up database changes. With no unlocked notes saved,
	 * every call queries again.
	 */
	public void loadSynchronous()
	{
		Utils.Log("load notes synch");
		if(mNotesList == null)
			mNotesList = new ArrayList<Note>();
		synchronized (mLock) {
			if(mNotesList == null || mNotesList.size() == 0)
				loadNotes();
		}
	}
	
	/**
	 * Sets each note's created time to its lastmodified time with one update per row, matched by
	 * _id. It works on the db handed to onUpgrade.
	 */
	public void copyModifiedDates(SQLiteDatabase db)
	{
		Cursor c = db.query(TABLE_NOTES, null, null, null, null, null, COLUMN_NOTE_MODIFIED + " DESC");

		 int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
  		int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		Log.d("", " note count: " + c.getCount());
		 if (c.moveToFirst())
		 {
		     do
		     {
		        int index = c.getInt(idColumn);
		        
		        ContentValues values = new ContentValues();
		        values.put(COLUMN_NOTE_ID, index);
		        values.put(COLUMN_NOTE_CREATED, c.getLong(contentColumn));
		        String[] whereParams = { "" + index};
		        db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", whereParams);
		        
		     }while(c.moveToNext());
		 }
		c.close();
	}
	
	/**
	 * Returns the note with _id idx, or null when no row matches. The id comes from the argument,
	 * not the row. Since _id is the primary key, at most one row matches and the loop runs at most
	 * once. Unlike getNote, it leaves the database open and does not touch mTagsList.
	 */
	public Note findNote(int idx)
	{
		Note note = null;
		synchronized(mLock){
			SQLiteDatabase database = this.getReadableDatabase();
			Cursor c = database.query(TABLE_NOTES, null, COLUMN_NOTE_ID + " = ?", new String[] {""+idx}, null, null, null);
	
			int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
	  		int ccolumnLocked = c.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
	  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
			if (c.moveToFirst())
			 {
		        note = new Note();
			     do
			     {
		    		 int index = idx;
		             note.noteid = index;
		             note.content = c.getString(contentColumn);
		             note.folderid = c.getInt(ccolumnFolderId);
		             note.lastmodified = c.getLong(ccolumnLastModified);
		             note.remindertime = c.getLong(ccolumnReminderTime);
		             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
		             note.colorid = c.getInt(ccolumnColorId);
		             int locked = c.getInt(ccolumnLocked);
		             // Only 1 counts as locked; 0 and any other stored value read as unlocked.
		             note.locked = (locked == 1);
		             note.created = c.getLong(ccolumnCreated);
		             note.folders = splitIds(c.getString(ccolumnFolder));
		             note.loadReminderRepeat(c.getString(ccolumnRepeat));
		             
			     }while(c.moveToNext());
			 }
			c.close();
		}
		return note;
	}
	
	/**
	 * Returns a new list of every row in the notes table, locked or not, in the order SQLite
	 * returns them. The in-memory lists are not touched and the database stays open. Every column
	 * is required, so a database missing one throws here.
	 */
	public ArrayList<Note> getAllNotes()
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		synchronized (mLock) {
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor c = database.query(TABLE_NOTES, null, null, null, null, null, null);
		int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
  		int ccolumnLocked = c.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
		Log.d("ABCD", " note count: " + c.getCount());
		 if (c.moveToFirst())
		 {
		     do
		     {
	             Note note = new Note();
	             note.noteid = c.getInt(idColumn);
	             note.content = c.getString(contentColumn);
	             note.folderid = c.getInt(ccolumnFolderId);
	             note.lastmodified = c.getLong(ccolumnLastModified);
	             note.remindertime = c.getLong(ccolumnReminderTime);
	             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
	             note.colorid = c.getInt(ccolumnColorId);
	             int locked = c.getInt(ccolumnLocked);
	             note.locked = (locked == 1);
	             note.created = c.getLong(ccolumnCreated);
	             note.folders = splitIds(c.getString(ccolumnFolder));
	             note.loadReminderRepeat(c.getString(ccolumnRepeat));
	             notes.add(note);
		     }while(c.moveToNext());
		 }
		c.close();
		}
		return notes;
	}
	
	/**
	 * Returns folder labels sorted by name in SQL. If the table lacks either column, the result is
	 * an empty list rather than an exception.
	 */
	public ArrayList<Label> getFolders()
	{
		ArrayList<Label> tags = new ArrayList<Label>();
		synchronized (mLock) {
		SQLiteDatabase database = this.getReadableDatabase();
		// get the tag list
		Cursor c = database.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");
		int tagIdColum = c.getColumnIndex(COLUMN_NOTE_ID);
		int tagNameColum = c.getColumnIndex(COLUMN_FOLDER_NAME);
		Utils.Log("tag count: " + c.getCount());
		if(tagNameColum != -1 && tagIdColum != -1){
			if(c.moveToFirst()){
				do{
					Label label = new Label(c.getInt(tagIdColum), c.getString(tagNameColum));
					tags.add(label);
				}while(c.moveToNext());
			}
		}
		c.close();
	}
		return tags;
	}
	
	/**
	 * Rebuilds mNotesList, mLockedList and mTagsList from the database under mLock, then announces
	 * ACTION_NOTES_LOADED. The order of notes comes from the sort_option preference in SQL; later
	 * changes in memory are reordered by sortNotes.
	 */
	public void loadNotes()
	{
		long time = System.currentTimeMillis();
		synchronized (mLock) {
			SQLiteDatabase database = this.getReadableDatabase();
			// Existing lists are cleared in place rather than replaced, so code holding a
			// reference to mNotesList sees the new contents.
			if (mNotesList == null)
				mNotesList = new ArrayList<Note>();
			else
				mNotesList.clear();
			if (mLockedList == null)
				mLockedList = new ArrayList<Note>();
			else
				mLockedList.clear();
			
	        String orderBy = null;
	        if (mContext != null)
	        {
	            SharedPreferences prefs = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
	            int sortOption = prefs.getInt("sort_option",1);
	            // Sort option values: 0 color, 1 creation date newest first (the default), 2 last
	            // modified newest first, 3 content. Without a context no ORDER BY is applied.
	            if (sortOption == 0)
	                orderBy = COLUMN_NOTE_COLOR_ID + " ASC";
	            else if (sortOption == 1)
	                orderBy = COLUMN_NOTE_CREATED + " DESC";
	            else if (sortOption == 2)
	                orderBy = COLUMN_NOTE_MODIFIED + " DESC";
	            else if (sortOption == 3)
	                orderBy = COLUMN_NOTE_CONTENT + " ASC";
	        }
	        
			Cursor c = database.query(TABLE_NOTES, null, null, null, null, null, orderBy);

			int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
			int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
	  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		int ccolumnLocked = c.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
	  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
			Log.d("ABCD", " note count: " + c.getCount());
			 if (c.moveToFirst())
			 {
			     do
			     {
		             Note note = new Note();
		             note.noteid = c.getInt(idColumn);
		             note.content = c.getString(contentColumn);
		             note.folderid = c.getInt(ccolumnFolderId);
		             note.lastmodified = c.getLong(ccolumnLastModified);
		             note.remindertime = c.getLong(ccolumnReminderTime);
		             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
		             note.colorid = c.getInt(ccolumnColorId);
		             note.created = c.getLong(ccolumnCreated);
		  
		             int locked = c.getInt(ccolumnLocked);
		             note.locked = (locked == 1);
		             note.folders = splitIds(c.getString(ccolumnFolder));
		             
		             note.loadReminderRepeat(c.getString(ccolumnRepeat));
		             // Each note goes into exactly one of the two lists, chosen by its locked
		             // flag.
		             if (note.locked)
		            	 mLockedList.add(note);
		             else
		            	 mNotesList.add(note);
			     }while(c.moveToNext());
			 }
				c.close();
				
			// get the tag list
			if (mTagsList == null)
				mTagsList = new ArrayList<Label>();
			mTagsList.clear();
			c = database.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");
			int tagNameColum = c.getColumnIndex(COLUMN_FOLDER_NAME);
			int tagIdColum = c.getColumnIndex(COLUMN_NOTE_ID);
			Log.d("ABCD", " tag count: " + c.getCount());
			// If the folders table lacks the id or name column, it is dropped and recreated empty.
			// mTagsList then stays empty this time, and later tag inserts find the expected
			// columns.
			if (tagNameColum != -1 && tagIdColum != -1)
			{
				if (c.moveToFirst())
				{
					do
					{
						Label tag = new Label(c.getInt(tagIdColum), c.getString(tagNameColum));
						mTagsList.add(tag);
					}while (c.moveToNext());
				}
				
				c.close();
			}
			else
			{
				c.close();
				try{
					database.execSQL("drop table folders");
					database.execSQL("create table folders(" + COLUMN_NOTE_ID
							+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," 
							+ COLUMN_FOLDER_NAME + " TEXT" + ")");
				}catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			// The helper's shared database is closed here; the next getReadableDatabase or
			// getWritableDatabase call reopens it.
			database.close();
			
	            
	        // Sent through LocalBroadcastManager while still holding mLock. With no context,
	        // nothing is sent.
	        Context context = mContext;
	        if (context != null)
	        {
	            LocalBroadcastManager.getInstance(context).sendBroadcast(
	                    new Intent(ACTION_NOTES_LOADED));
	        }
		}
		Utils.Log("time to load : " + (System.currentTimeMillis() - time));
	}
	
	//add a note
	public void addNote(Note note)
	{
		// A noteid of 0 lets SQLite assign the next rowid. A value of -1 in lastmodified or
		// created means now: a new note with created -1 saved at time T gets created T, while a
		// note that already has a time keeps it. insert returns the new rowid, or -1 on failure,
		// and that value becomes noteid.
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			// keep the note id if one is already set
			if(note.noteid != 0)
				values.put(COLUMN_NOTE_ID, note.noteid);
			values.put(COLUMN_NOTE_CONTENT, note.content);
			values.put(COLUMN_FOLDER_ID, note.folderid);
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
			values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
			values.put(COLUMN_NOTE_LOCKED, note.locked);
			 values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
			long time = System.currentTimeMillis();
			values.put(COLUMN_NOTE_MODIFIED, note.lastmodified == -1 ? time : note.lastmodified);
			values.put(COLUMN_NOTE_CREATED, note.created == -1 ? time : note.created);
			note.lastmodified = time;
			note.created = time;
			SQLiteDatabase db = this.getWritableDatabase();
			int idx = (int) db.insert(TABLE_NOTES, null,values);
			db.close();
			note.noteid = idx;
			// A locked note goes to the front of mLockedList without sorting. An unlocked note is
			// inserted and then mNotesList is re-sorted with sortNotes.
			if(note.locked && mLockedList != null)
				mLockedList.add(0,note);
			else if (mNotesList != null) {
				mNotesList.add(0,note);
				sortNotes(mNotesList);
			}
		}
			
		// Announced with Context.sendBroadcast after the lock is released; nothing is sent when
		// mContext is null.
		if(mContext != null)
		    mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Inserts each note with the same column mapping as addNote. It leaves the in-memory lists,
	 * the notes' own fields and listeners untouched, so they show the new rows only after a
	 * reload. A failing row is logged and the loop goes on, and one database handle serves the
	 * whole batch.
	 */
	public void addAllNotes(ArrayList<Note> notes)
	{
		synchronized (mLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			for(Note note : notes){
				ContentValues values = new ContentValues();
				// keep the note id if one is already set
				if(note.noteid != 0)
					values.put(COLUMN_NOTE_ID, note.noteid);
				values.put(COLUMN_NOTE_CONTENT, note.content);
				values.put(COLUMN_FOLDER_ID, note.folderid);
				values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
				values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
				values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
				values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
				values.put(COLUMN_NOTE_LOCKED, note.locked);
				values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
				long time = System.currentTimeMillis();
				values.put(COLUMN_NOTE_MODIFIED, note.lastmodified == -1 ? time : note.lastmodified);
				values.put(COLUMN_NOTE_CREATED, note.created == -1 ? time : note.created);
				try{
				db.insert(TABLE_NOTES, null,values);
				}catch (Exception e) {
					Utils.Log("merge note problem : " + e.getMessage());
				}
			}
			db.close();
		}
	}
	
	//add a tag
	public int addTag(Label label){
		
		// Inserts a folder without an id, then reads the largest _id back as the new id.
		// AUTOINCREMENT makes the newest row the largest, and holding mLock keeps this class's
		// other inserts from coming in between. label.id is set only if a row is found. The label
		// is then added to mTagsList, which is re-sorted.
		synchronized(mLock){
			ContentValues values = new ContentValues();
			SQLiteDatabase db = getWritableDatabase();
			values.put(COLUMN_FOLDER_NAME, label.name);
			db.insert(TABLE_FOLDERS, null,values);
			Cursor c = db.query(TABLE_FOLDERS, new String[] {COLUMN_NOTE_ID}, null, null, null, null, COLUMN_NOTE_ID + " DESC");
			int newIdColum = c.getColumnIndex(COLUMN_NOTE_ID);
			
			if(c.moveToFirst()){
				label.id = c.getInt(newIdColum);
			}
			
			c.close();
			db.close();
			mTagsList.add(label);
			Collections.sort(mTagsList, new TagComparator());
		}
		return label.id;
	}
	
	/**
	 * Like addTag, but it writes the label's own id, so imported folder ids stay as they appear in
	 * note rows.
	 */
	public int importTag(Label label)
	{
		synchronized(mLock){
			ContentValues values = new ContentValues();
			SQLiteDatabase db = getWritableDatabase();
			values.put(COLUMN_NOTE_ID, label.id);
			values.put(COLUMN_FOLDER_NAME, label.name);
			db.insert(TABLE_FOLDERS, null,values);
			db.close();
			mTagsList.add(label);
			Collections.sort(mTagsList, new TagComparator());
		}
		
		return label.id;
	}
	
	//edit a tag
	public void updateTag(Label label){

		// Renames the folder row with label.id and the first label in mTagsList with the same id,
		// then re-sorts the list by name.
		synchronized(mLock){
			ContentValues values = new ContentValues();
			SQLiteDatabase db = getWritableDatabase();
			values.put(COLUMN_FOLDER_NAME, label.name);
			String where = COLUMN_NOTE_ID + " = ?";
			db.update(TABLE_FOLDERS, values, where, new String[]{"" + label.id});
			db.close();
			// update the tag if it is in the list
			for(Label l : mTagsList){
				if(Objects.equals(l.id, label.id)){
					l.name = label.name;
					break;
				}
			}
			Collections.sort(mTagsList, new TagComparator());
		}
	}
	
	//delete a tag
	public int deleteTag(Label label){
		int deleted = 0;
		// Deletes the folder row and strips its id from every note and trash row through
		// cleanLabelId on the same open db. It then removes the label from mTagsList. Returns the
		// number of folder rows deleted, which is 0 when the id is unknown.
		synchronized (mLock) {
			SQLiteDatabase db = getWritableDatabase();
			String where = COLUMN_NOTE_ID + " = ? ";
			deleted = db.delete(TABLE_FOLDERS, where, new String[]{""+label.id});
			// clean up notes that use this tag
			cleanLabelId(label, db);
			db.close();
			//update our local list of tags
			for(Label l : mTagsList){
				if(Objects.equals(l.id, label.id)){
					mTagsList.remove(l);
					// Leaving the loop right after remove avoids the
					// ConcurrentModificationException that going on with the for-each would raise.
					break;
				}
			}
		}
		
		return deleted;
	}
	
	/**
	 * deleteTag calls this under mLock and passes its own open db, which has to stay open until
	 * this returns.
	 */
	private void cleanLabelId(Label label, SQLiteDatabase db){
		// When mNotesList is loaded it and mLockedList are the only sources scanned, and their
		// in-memory notes are updated as well. Otherwise only the folders column of each notes
		// row is read.
		ArrayList<Note> noteList = mNotesList != null ? new ArrayList<Note>(mNotesList) : new ArrayList<Note>();
		if(mNotesList != null && mLockedList != null) noteList.addAll(mLockedList);
		// if the local list of notes is not loaded,  read all the notes
		ArrayList<Note> unLoadedNoteList = new ArrayList<Note>();
		if(mNotesList == null){
			Cursor c = db.query(TABLE_NOTES, null, null, null, null, null, null);
			int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
			
	  		if(c.moveToFirst()){
	  			do{
	  				Note n = new Note();
	  				n.noteid = c.getInt(idColumn);
	  				n.folders = splitIds(c.getString(ccolumnFolder));
	  				unLoadedNoteList.add(n);
	  			}while(c.moveToNext());
	  		}
			
	  		c.close();
	  		noteList = unLoadedNoteList;
		}
		
		// remove the tag from the list of notes
  		for(Note n : noteList){
  			// The cast makes this List.remove(Object), which removes the id value; a plain int
  			// would remove by index. For folders [5, 9, 1] and label id 1, it gives [5, 9], while
  			// the int form would give [5, 1].
  			if(n.folders.remove((Integer)label.id)){
  				ContentValues values = new ContentValues();
  				values.put(COLUMN_REAL_FOLDER_ID, joinIds(n.folders));
  				// The modified time is bumped only for loaded in-memory notes; rows read straight
  				// from the table keep their old time.
  				if(mNotesList != null){
  					values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
  					n.lastmodified = System.currentTimeMillis();
  				}
  				
  				db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + n.noteid});
  			}
  		}
  		noteList = new ArrayList<Note>();
  		// Trash rows are always read from the table, and mTrashList is not consulted. Their
  		// modified time is left unchanged, so the trash expiry in loadTrash still counts from when
  		// they were trashed.
  		Cursor c = db.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
  		int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
  		if(c.moveToFirst())
  		{
  			do{
  				Note n = new Note();
  				n.noteid = c.getInt(idColumn);
  				n.folders = splitIds(c.getString(ccolumnFolder));
  				noteList.add(n);
  			}while(c.moveToNext());
  		}
  		
  		c.close();
  		
  		for(Note n : noteList){
  			if(n.folders.remove((Integer)label.id)){
  				ContentValues values = new ContentValues();
  				values.put(COLUMN_REAL_FOLDER_ID, joinIds(n.folders));
  				db.update(TABLE_TRASH, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + n.noteid});
  			}
  		}
	}

	/**
	 * Writes each id followed by a bar: [3, 7] gives "3|7|", and an empty list gives an empty
	 * string. splitIds reads this format back.
	 */
	public static String joinIds(ArrayList<Integer> ids)
	{
		String s = "";
		for(Integer i : ids)
			s += i + "|"; 
		return s;
	}
	
	/**
	 * Parses a joinIds string back into ids, and null gives an empty list. Empty pieces are
	 * skipped, and a piece that is not a number is logged and dropped. For example, "3||x|7|"
	 * gives [3, 7].
	 */
	public static ArrayList<Integer> splitIds(String ids)
	{
		ArrayList<Integer> parsedIds = new ArrayList<Integer>();

		if (ids != null)
		{
			String[] numbers = ids.split("\\|");
		
			for(String number : numbers){
				if(!TextUtils.isEmpty(number) && !TextUtils.equals(number, "|")){
					try{
					parsedIds.add(Integer.parseInt(number));
					}catch (NumberFormatException e) {
						Utils.cLog("Problem parsing " + number + "\n" + e.getMessage());
					}
				}
			}
		}
		
		return parsedIds;
	}
	
	/**
	 * Purges expired trash rows, then returns the rest, newest created first, each flagged
	 * deleted. The cutoff is 5,184,000,000 ms, which is 60 × 24 × 3,600,000. It is compared with
	 * the modified time, which deleteNote and addToTrash set to the moment of trashing. mTrashList
	 * is not filled.
	 */
	public ArrayList<Note> loadTrash()
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		synchronized (mLock) {
			SQLiteDatabase db = this.getReadableDatabase();
			// delete old items from the trash
			db.delete(TABLE_TRASH, COLUMN_NOTE_MODIFIED + " < ?", new String[] {""+(System.currentTimeMillis() - 5184000000L)});
			Cursor c = db.query(TABLE_TRASH, null, null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
			
	        int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	  		int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		int ccolumnFolder = c.getColumnIndex(COLUMN_REAL_FOLDER_ID);
	  		int ccolumnLocked = c.getColumnIndex(COLUMN_NOTE_LOCKED);
	  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
			
			Log.d("", " note count: " + c.getCount());
			 if (c.moveToFirst())
			 {
			     do
			     {
		             Note note = new Note();
		             note.noteid = c.getInt(idColumn);
		             note.content = c.getString(contentColumn);
		             note.folderid = c.getInt(ccolumnFolderId);
		             note.lastmodified = c.getLong(ccolumnLastModified);
		             note.remindertime = c.getLong(ccolumnReminderTime);
		             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
		             note.colorid = c.getInt(ccolumnColorId);
		             int locked = c.getInt(ccolumnLocked);
		             note.locked = (locked == 1);
		             note.created = c.getLong(ccolumnCreated);
		             note.loadReminderRepeat(c.getString(ccolumnRepeat));
		             // A trash table without the folderid column gives each note an empty folder
		             // list.
		             if(ccolumnFolder != -1)
		            	 note.folders = splitIds(c.getString(ccolumnFolder));
		             else 
		            	 note.folders = new ArrayList<Integer>();
		             note.deleted = true;
		             notes.add(note);
			     }while(c.moveToNext());
			 }
			c.close();
			db.close();
		}
		return notes;
	}
	
	/**
	 * Writes only the new reminder time and the note's current enabled flag to the row.
	 * note.remindertime and the lists are not changed here.
	 */
	public void snoozeNote(Note note, long time)
	{
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_REMINDER_TIME, time);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
			SQLiteDatabase db = this.getWritableDatabase();
			int rows = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			
			Utils.Log("snooze notes: " + rows);
			
			db.close();
		}
	}
	
	/**
	 * Schedules again the reminder of every stored note whose reminder is on.
	 */
	public void updateReminders(Context context)
	{
		// Reads through getAllNotes, so locked notes are scheduled too and the in-memory lists
		// play no part.
		for (Note note : getAllNotes())
		{
			if (note.reminderenabled == 1)
				ReminderHelper.addReminder(context, note);
		}
	}
	
	/**
	 * Sets only the reminder flag, matched by id; other columns and the lists are left alone.
	 */
	public void updateNoteReminder(int id, int enabled)
	{
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_REMINDER_ENABLED, enabled);
			SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + id});
			db.close();
		}
	}
	
	/**
	 * Overwrites every editable column of the row with the note's fields and stamps lastmodified
	 * with the current time in both the row and the object. The created time and the id are not
	 * written. Nothing is added to or moved between the lists; only the list matching the note's
	 * locked flag is re-sorted.
	 */
	public void updateNote(Context context, Note note)
	{
		Utils.Log("updating note...");
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_CONTENT, note.content);
			values.put(COLUMN_FOLDER_ID, note.folderid);
			values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
		    values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
			values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
			values.put(COLUMN_NOTE_LOCKED, note.locked);
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			note.lastmodified = System.currentTimeMillis();
			SQLiteDatabase db = this.getWritableDatabase();
			int un = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			Utils.Log("UN: " + un);
			db.close();
			if(note.locked)
				sortNotes(mLockedList);
			else
				sortNotes(mNotesList);
		}
		// Uses the context argument rather than mContext, so the broadcast goes out even when
		// mContext is null.
		context.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Writes only the folder ids and a new modified time; no re-sort and no broadcast follow.
	 */
	public void updateNoteTag(Context context, Note note)
	{
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			note.lastmodified = System.currentTimeMillis();
			SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			db.close();
		}
	}
	
	/**
	 * Clears the reminder flag in the row only; the note object keeps its reminderenabled value.
	 */
	public void disableReminder(Note note)
	{
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
			SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			db.close();
		}
	}
	
	/**
	 * Moves a note to the trash. It deletes the row by id, drops the matching note from whichever
	 * list its locked flag picks, and inserts a trash row under the same id. Returns the number of
	 * rows deleted from notes; the trash insert happens even when that number is 0.
	 */
	public int deleteNote(Note note)
	{
		int num = 0;
		synchronized (mLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			num = db.delete(TABLE_NOTES, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			// The lists are searched only when mNotesList exists, and notes are matched by id, not
			// by object identity.
			if (mNotesList != null)
				if (note.locked)
				{
					for (int i = 0; i < mLockedList.size(); i++ )
					{
						if (Objects.equals(mLockedList.get(i).noteid, note.noteid))
						{
							mLockedList.remove(i);
							break;
						}
					}
				}
				else
				{
					for (int i = 0; i < mNotesList.size(); i++ )
					{
						if (Objects.equals(mNotesList.get(i).noteid, note.noteid))
						{
							mNotesList.remove(i);
							break;
						}
					}
				}
			
			// save this note into the trash
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_ID, note.noteid);
			values.put(COLUMN_NOTE_CONTENT, note.content);
			values.put(COLUMN_FOLDER_ID, note.folderid);
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
			// Trash rows get the reminder off, locked false and a modified time of now, which
			// starts the expiry clock in loadTrash.
			values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
			values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			values.put(COLUMN_NOTE_CREATED, note.created);
			values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
			values.put(COLUMN_NOTE_LOCKED, false);
			// If the trash already holds this id, insert returns -1 and the older trash row stays.
			db.insert(TABLE_TRASH, null, values);
			
			db.close();		
		}
        if (mContext != null)
            mContext.sendBroadcast(new Intent(ACTION_NOTES_DELETED));
		
		return num;
	}
	
	//add to trash only, the note lists are not touched
	public void addToTrash(Note note)
	{
		// Writes the same trash row that deleteNote does, but the notes row stays and no broadcast
		// is sent.
		synchronized (mLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// save this note into the trash
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_ID, note.noteid);
			values.put(COLUMN_NOTE_CONTENT, note.content);
			values.put(COLUMN_FOLDER_ID, note.folderid);
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
			values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
			values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
			values.put(COLUMN_NOTE_CREATED, note.created);
			values.put(COLUMN_NOTE_LOCKED, false);
			values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
			db.insert(TABLE_TRASH, null, values);
			
			db.close();		
		}
	}
	
	/**
	 * Removes the trash row by id for good, along with the first entry of mTrashList with that id;
	 * returns the number of rows deleted.
	 */
	public int deleteTrashNote(Note note)
	{
		int num = 0;
		synchronized (mLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			num  = db.delete(TABLE_TRASH, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			for(int i =0; i < mTrashList.size(); i++)
			{
				if(Objects.equals(mTrashList.get(i).noteid, note.noteid))
				{
					mTrashList.remove(i);
					break;
				}
			}
			db.close();
		}
		return num;
	}
	
	/**
	 * Restores a trash note. It inserts the note into notes with its stored times, deletes its
	 * trash row, puts it at the front of mNotesList and re-sorts. locked is not written, so the
	 * column is left NULL, which loadNotes does not count as 1, and the note belongs in
	 * mNotesList.
	 */
	public void undeleteNote(Note note)
	{
		synchronized (mLock) {
			ContentValues values = new ContentValues();
			if(note.noteid != 0)
				values.put(COLUMN_NOTE_ID, note.noteid);
			values.put(COLUMN_NOTE_CONTENT, note.content);
			values.put(COLUMN_FOLDER_ID, note.folderid);
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
			values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
			values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
			values.put(COLUMN_NOTE_MODIFIED, note.lastmodified);
			values.put(COLUMN_NOTE_CREATED, note.created);
			values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
			values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(TABLE_NOTES, null,values);
			db.delete(TABLE_TRASH, COLUMN_NOTE_ID + " = ? ", new String[]{"" + note.noteid});
			db.close();
			mNotesList.add(0,note);
			sortNotes(mNotesList);
		}
		
		// Uses mContext directly, so mContext has to be set when this runs.
		mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Empties and releases mNotesList, forgets the context and drops the shared instance, so the
	 * next getIntance builds a fresh DBManager. The helper's database is not closed here.
	 */
	public void flush()
	{
		if(mNotesList != null)
			mNotesList.clear();
		mContext = null;
		mNotesList = null;
		mDBManager = null;
	}
	
	/**
	 * Searches note text with SQL LIKE on %term%, newest created first; a null term returns every
	 * note. SQLite's LIKE ignores ASCII case, and % or _ inside term act as wildcards. Locked
	 * notes are kept only while NoteItActivity.sUnlocked is true. Folder ids are not read from the
	 * row.
	 */
	public ArrayList<Note> query(String term)
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		synchronized (mLock) {
			SQLiteDatabase db = this.getReadableDatabase();
			String where = null;
			String whereArgs[] = null;

			if (term != null) {
				where = COLUMN_NOTE_CONTENT + " like ?";
				whereArgs = new String[] {"%" + term + "%" };
			}
			
			Cursor c = db.query(TABLE_NOTES, null, where, whereArgs, null, null, COLUMN_NOTE_CREATED + " DESC");
	
	        int idColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	  		int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		int ccolumnLocked = c.getColumnIndex(COLUMN_NOTE_LOCKED);
	  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
	  		
			 if (c.moveToFirst())
			 {
			     do
			     {
		             Note note = new Note();
		             note.noteid = c.getInt(idColumn);
		             note.content = c.getString(contentColumn);
		             note.folderid = c.getInt(ccolumnFolderId);
		             note.lastmodified = c.getLong(ccolumnLastModified);
		             note.remindertime = c.getLong(ccolumnReminderTime);
		             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
		             note.colorid = c.getInt(ccolumnColorId);
		             note.created = c.getLong(ccolumnCreated);
		             //*******load reminder repeat**********
		             note.loadReminderRepeat(c.getString(ccolumnRepeat));
		             //*******load lock*******
		             int locked = c.getInt(ccolumnLocked);
		             note.locked = (locked == 1);
		             if(note.locked)
		             {
		            	 if(NoteItActivity.sUnlocked)
			             notes.add(note);
		             }
		             else
		             {
		            	 notes.add(note);
		             }
		             
			     }while(c.moveToNext());
			 }
			c.close();
			db.close();
		}
		return notes;
	}
	
	/**
	 * Orders labels by name with String.compareTo, which is case-sensitive, so "Zoo" sorts before
	 * "apple".
	 */
	class TagComparator implements Comparator<Label>
    {
        public int compare(Label one, Label two)
        {
            return one.name.compareTo(two.name);
        }
        
    }
	
	/**
	 * Re-sorts the given list in place by the sort_option preference. The default is 1 (creation
	 * date) when the preference is unset, and option 0 applies when there is no context. It also
	 * re-sorts mTagsList by name. A null list returns at once.
	 */
	public void sortNotes(ArrayList<Note> notes)
	{
        long time = System.currentTimeMillis();
        if (notes == null)
            return;
        
        if(mTagsList != null)
	    	Collections.sort(mTagsList, new TagComparator());
        
        int sortOption = 0;
        if (mContext != null)
        {
            SharedPreferences prefs = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
            sortOption = prefs.getInt("sort_option",1);
        }
        
        // Collections.sort is stable, so sorting by creation date and then by colour leaves the
        // notes of each colour newest first. Colours 2, 1, 2 created at 10, 20, 30 end as (1,20),
        // (2,30), (2,10).
        if (sortOption == 0)
        {
            Collections.sort(notes, new CreationDateComparator());
            Collections.sort(notes, new ColorComparator());
        }
        else if (sortOption == 1)
            Collections.sort(notes, new CreationDateComparator());
        else if (sortOption == 2)
            Collections.sort(notes, new ModifiedDateComparator());
        else if (sortOption == 3)
            Collections.sort(notes, new AlphaComparator());
        Utils.Log("time to sort : " + (System.currentTimeMillis() - time));
	}
	
    /**
     * Option 3 orders by text with String.compareTo, so an upper-case first letter sorts before
     * any lower-case one.
     */
    class AlphaComparator implements Comparator<Note>
    {
        public int compare(Note one, Note two)
        {
            return one.content.compareTo(two.content);
        }
        
    }
    
    /**
     * Option 0 orders by ascending colour id.
     */
    class ColorComparator implements Comparator<Note>
    {
        public int compare(Note one, Note two)
        {
            if (one.colorid < two.colorid)
                return -1;
            else if (one.colorid > two.colorid)
                return 1;
            
            return 0;
        }
        
    }
    
    /**
     * Newest first: a larger created value returns -1, so it sorts ahead.
     */
    class CreationDateComparator implements Comparator<Note>
    {
        public int compare(Note one, Note two)
        {
            if (one.created < two.created)
                return 1;
            else if (one.created > two.created)
                return -1;
            
            return 0;
        }
        
    }
    
	/**
	 * Applies the same newest-first rule to lastmodified.
	 */
	class ModifiedDateComparator implements Comparator<Note>
    {
        public int compare(Note one, Note two)
        {
            if (one.lastmodified < two.lastmodified)
                return 1;
            else if (one.lastmodified > two.lastmodified)
                return -1;
            
            return 0;
        }
        
    }
	
	/**
	 * Returns the note with _id id, or null. Like findNote, but it also reloads mTagsList from the
	 * folders table and closes the database afterwards. Unlike loadNotes, a folders table missing
	 * a column throws here instead of being rebuilt.
	 */
	public Note getNote(int id)
	{
		Note note = null;
		synchronized (mLock) {
			SQLiteDatabase database = this.getReadableDatabase();
			Cursor c = database.query(TABLE_NOTES, null, COLUMN_NOTE_ID + " = ?", new String[] {""+id}, null, null, null);
	
			int contentColumn = c.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	  		int ccolumnFolderId = c.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	  		int ccolumnLastModified = c.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	  		int ccolumnReminderTime = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	  		int ccolumnReminderEnabled = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	  		int ccolumnColorId = c.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	  		int ccolumnLocked = c.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
	  		int ccolumnCreated = c.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	  		int ccolumnFolder = c.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
	  		int ccolumnRepeat = c.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_REPEAT);
			if (c.moveToFirst())
			 {
		        note = new Note();
			     do
			     {
		    		 int index = id;
		             note.noteid = index;
		             note.content = c.getString(contentColumn);
		             note.folderid = c.getInt(ccolumnFolderId);
		             note.lastmodified = c.getLong(ccolumnLastModified);
		             note.remindertime = c.getLong(ccolumnReminderTime);
		             note.reminderenabled = c.getInt(ccolumnReminderEnabled);
		             note.colorid = c.getInt(ccolumnColorId);
		             note.locked = c.getInt(ccolumnLocked) == 1 ? true : false;
		             note.created = c.getLong(ccolumnCreated);
		             note.folders = splitIds(c.getString(ccolumnFolder));
		             note.loadReminderRepeat(c.getString(ccolumnRepeat));
		             
			     }while(c.moveToNext());
			 }
			c.close();
			
			// get the tag list
			if(mTagsList == null)
				mTagsList = new ArrayList<Label>();
			mTagsList.clear();
			c = database.query(TABLE_FOLDERS, null, null, null, null, null, COLUMN_FOLDER_NAME + " ASC");
			int tagNameColum = c.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
			int tagIdColum = c.getColumnIndexOrThrow(COLUMN_NOTE_ID);
			Log.d("ABCD", " tag count: " + c.getCount());
			if(c.moveToFirst()){
				do{
					Label tag = new Label(c.getInt(tagIdColum), c.getString(tagNameColum));
					mTagsList.add(tag);
				}while(c.moveToNext());
			}
			
			c.close();
			database.close();
		}
		return note;
	}
	
	/**
	 * Empties all three tables. Only mNotesList is cleared, so mLockedList and mTagsList keep
	 * their entries until the next loadNotes. No broadcast is sent.
	 */
	public void deleteAllAnotes()
	{
		synchronized (mLock) {
			SQLiteDatabase database = this.getWritableDatabase();
			database.delete(TABLE_NOTES, null, null);
			database.delete(TABLE_FOLDERS, null, null);
			database.delete(TABLE_TRASH, null, null);
			mNotesList.clear();
			database.close();
		}
	}
	
	/**
	 * Inserts notes into the named table, notes or trash, with the same mapping as addNote. A db
	 * that is passed in, as onCreate does during creation, is used and left open because the
	 * helper owns it; with null, a writable database is opened and closed here. A failing note is
	 * logged and skipped, and the in-memory lists are not updated.
	 */
	public void importNotes(SQLiteDatabase db, ArrayList<Note> notes, String table)
	{
		synchronized (mLock) {
			SQLiteDatabase database = db == null ? this.getWritableDatabase() : db;
			for (Note note : notes) {
				ContentValues values = new ContentValues();
				// keep the imported note id if one is set
				if (note.noteid != 0)
					values.put(COLUMN_NOTE_ID, note.noteid);
				values.put(COLUMN_NOTE_CONTENT, note.content);
				values.put(COLUMN_FOLDER_ID, note.folderid);
				values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.folders));
				values.put(COLUMN_NOTE_REMINDER_TIME, note.remindertime);
				values.put(COLUMN_NOTE_REMINDER_ENABLED, note.reminderenabled);
				values.put(COLUMN_NOTE_COLOR_ID, note.colorid);
				values.put(COLUMN_NOTE_LOCKED, note.locked);
				values.put(COLUMN_NOTE_REMINDER_REPEAT, note.getReminderRepeatString());
				long time = System.currentTimeMillis();
				values.put(COLUMN_NOTE_MODIFIED, note.lastmodified == -1 ? time : note.lastmodified);
				values.put(COLUMN_NOTE_CREATED, note.created == -1 ? time : note.created);
				note.lastmodified = time;
				note.created = time;
				try {
					database.insert(table, null, values);
				} catch (Exception e) {
					Utils.Log("problem adding note : " + note.noteid + " "
							+ e.getMessage());
				}
			}
			if (db == null)
				database.close();
		}
	}
	
	/**
	 * Inserts labels with their ids, so note rows that refer to those ids stay linked. The db
	 * parameter follows the same rule as in importNotes, and mTagsList is not touched.
	 */
	public void importFolder(SQLiteDatabase db, ArrayList<Label> tags)
	{
		synchronized (mLock) {
			SQLiteDatabase database = db == null ? this.getWritableDatabase() : db;
			
			for (Label tag : tags) {
				ContentValues values = new ContentValues();
				// keep the imported folder id
				values.put(COLUMN_NOTE_ID, tag.id);
				values.put(COLUMN_FOLDER_NAME, tag.name);
				try {
					database.insert(TABLE_FOLDERS, null, values);
				} catch (Exception e) {
					Utils.Log("problem adding note : " + tag.name + " "
							+ e.getMessage());
				}
			}
			if (db == null)
				database.close();
		}
	}
}
