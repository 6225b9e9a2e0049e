/*
 * Shows notes one per page in a ViewPager and lets the user edit, recolour, set a reminder for,
 * share, copy, export or speak the selected note. The "id" extra decides the mode. A real id opens
 * the pager on that note, while -1 means a new note, which hides the delete button and keeps its
 * typed text across restarts. currentNote is the shared state every action reads; text, colour and
 * reminder edits on a saved note end in notifyNoteUpdated, which saves on a background thread,
 * sets the activity result and broadcasts a reload. The notes list is copied from NoteStore, a
 * NotesLoader thread is started, and a local receiver listens for the NOTES_LOADED and
 * REMINDER_PLAYING actions.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.AdRequest;
import com.gs.stickit.activity.ExportStickyToImageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NoteViewActivity extends Activity implements TextToSpeech.OnInitListener,
		View.OnClickListener {

	NoteViewHelper activityHelper;
	/**
	 * Copy of NoteStore's list taken in initViews, so positions from findCurrentNotePosition index
	 * this copy, not the store's list.
	 */
	public ArrayList<NoteState> notes;
	/**
	 * The note every action works on. It is null until one is selected by id; saveNoteText,
	 * applyColorId or updateReminder create a fresh NoteState when it is still null.
	 */
	NoteState currentNote;
	NoteStore noteStore;
	ViewPager notePager;
	NotePagerAdapter pagerAdapter;
	ImageView deleteButtonBg;
	TextToSpeech tts;

	View colorPicker, deleteButton;
	/**
	 * App widget id taken from the "appwidgetid" extra; -1 means the screen was not opened for a
	 * widget, and saveWidgetMapping then does nothing.
	 */
	int widgetId = -1;

	BroadcastReceiver notesLoadedReceiver;

	boolean swipeHelpShown = false;
	/**
	 * Unsaved text of a new note, kept in the saved-instance bundle under "newnotetext" only when
	 * no note id was passed.
	 */
	String newNoteText = null;
	com.google.ads.AdView adView;

	RelativeLayout adHolder;
	
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	
	/**
	 * Read from "fontsizevalue", with 18 when the key is unset.
	 */
	float fontSize;
	
	int fontStyle;
	
	/**
	 * Pager page restored from "currentpos"; -1 means nothing was restored, so initViews selects
	 * the page by note id instead.
	 */
	int currentPosition = -1;
	
	HashMap<Integer, View> viewCache = new HashMap<Integer, View>();

	public NoteViewActivity() {
		activityHelper = new NoteViewHelper(NoteViewActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the reminder screen started by openReminder; 13 is handled as a
		// voice-data check and 12 as a screen whose return needs every note reloaded.
		switch (requestCode) {
		case 10: {
			if (resultCode == Activity.RESULT_OK) {
				// A missing "reminder" extra reads as 0 and a missing "reminderenabled" as 1.
				long targetTime = data.getLongExtra("reminder", 0);
				updateReminder(
						data.getIntExtra("reminderenabled", 1), targetTime);
				// Limited to this package, this asks for reminders to be set up again now that the
				// time or flag may have changed.
				sendBroadcast(new Intent("com.gs.stickit.SET_REMINDERS").setPackage(getPackageName()));
				
				// The adapter is rebuilt so every page redraws with the new reminder, and the same
				// page is restored without animation so the user stays on the note.
				int currentPos = notePager.getCurrentItem();
				pagerAdapter = new NotePagerAdapter(this);
				notePager.setAdapter(pagerAdapter);
				notePager.setCurrentItem(currentPos,false);
			}
		}
			break;

		case 12:
			sendBroadcast(new Intent("com.gs.stickit.RELOAD_ALL_NOTES"));
			break;

		case 13: {
			// When the voice data check passes the engine is created with this activity as its
			// init listener; otherwise the user is sent to install the data.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				tts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
			break;
		default:
			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callers pass a note id here as the notification id.
	 */
	private void cancelNotification(final int notificationId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	@Override
	public void onClick(View v) {
		// Each swatch maps to a colour index from 0 to 7. The colour is applied to the current
		// note, also saved as the "colorid" default in "sticky_prefs", and the picker is hidden. A
		// click on any other view still commits an unchanged editor.
		SharedPreferences settings = getSharedPreferences("sticky_prefs",
				0);
		SharedPreferences.Editor edit = settings.edit();

		switch (v.getId()) {
		case R.id.yellow:
			applyColorId(0);

			edit.putInt("colorid", 0);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.green:
			applyColorId(1);
			edit.putInt("colorid", 1);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.blue:
			applyColorId(2);
			edit.putInt("colorid", 2);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.pink:
			applyColorId(3);
			edit.putInt("colorid", 3);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note5:
			applyColorId(4);
			edit.putInt("colorid", 4);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note6:
			applyColorId(5);
			edit.putInt("colorid", 5);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note7:
			applyColorId(6);
			edit.putInt("colorid", 6);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note8:
			applyColorId(7);
			edit.putInt("colorid", 7);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}

		edit.commit();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// An existing note opens with the keyboard hidden, and a new note leaves it in its default
		// state so the user can type. Each mode restores only its own saved key.
		if(getNoteIdExtra() != -1) {
			getWindow().setSoftInputMode(
			    LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | 
			    LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if(savedInstanceState != null && savedInstanceState.containsKey("currentpos")) {
				currentPosition = savedInstanceState.getInt("currentpos");
			}
		} else {
			getWindow().setSoftInputMode(
				    LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if(savedInstanceState != null && savedInstanceState.containsKey("newnotetext")) {
				newNoteText = savedInstanceState.getString("newnotetext");
			}
		}
		
		
		// loadPrefs calls setTheme, so it has to run before setContentView inflates the layout.
		loadPrefs();
		setContentView(R.layout.note_view);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Speech is on unless the user switched "prefs_tts" off.
		boolean useTts = settings.getBoolean("prefs_tts", true);
		if (useTts) {

			initTts();

		}

		
		initViews();
		
		// Sent on every creation, so anything in this process listening for REMINDER_STOP is told
		// a note screen has opened.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.gs.stickit.REMINDER_STOP"));

		setupAds();
		
		registerPrefsListener();
		
		
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Mirrors onCreate: a new note keeps its pending text, while an existing note keeps the
		// pager position.
		if(getNoteIdExtra() == -1) {
			outState.putString("newnotetext", newNoteText);
		} else {
			outState.putInt("currentpos", notePager.getCurrentItem());
		}
		super.onSaveInstanceState(outState);
	}
	
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are 101 for the delete confirmation, 104 for the colour list of the current
		// note, 102 for font style and 103 for font size. Any other id returns null.
		Dialog dialog = null;
		SharedPreferences settings;

		AlertDialog.Builder builder;
		switch (id) {
		case 101:
			builder = new AlertDialog.Builder(NoteViewActivity.this);
			builder.setTitle(R.string.confirm_delete)
					.setMessage(R.string.confirm_delete_msg)
					.setPositiveButton(R.string.ok, new DeleteConfirmListener(NoteViewActivity.this))
					.setNegativeButton(R.string.cancel,
							new DeleteCancelListener(NoteViewActivity.this));

			dialog = builder.create();
			break;
		case 104:
			builder = new AlertDialog.Builder(NoteViewActivity.this);

			// Needs a non-null currentNote. Only colour ids 0 to 3 get a tinted icon; other
			// colours leave the dialog without one.
			builder.setTitle(currentNote.text);
			if (currentNote.colorId == 0) {
				builder.setIcon(ThemeHelper.tintIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
						R.drawable.post_note_1)), this));
			} else if (currentNote.colorId == 1) {
				builder.setIcon(ThemeHelper.tintIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
						R.drawable.post_note_2)), this));
			} else if (currentNote.colorId == 2) {
				builder.setIcon(ThemeHelper.tintIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
						R.drawable.post_note_3)), this));
			} else if (currentNote.colorId == 3) {
				builder.setIcon(ThemeHelper.tintIcon(new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
						R.drawable.post_note_4)), this));
			}
			NoteColorAdapter adapter = new NoteColorAdapter(NoteViewActivity.this);
			builder.setAdapter(adapter, new NoteColorSelectListener(NoteViewActivity.this));
			builder.setOnCancelListener(new NoteDialogCancelListener(NoteViewActivity.this));
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case 102:
			builder = new AlertDialog.Builder(NoteViewActivity.this);
			settings = getSharedPreferences("sticky_prefs",
					0);
			// The saved choice is read so the list opens with it checked, or index 0 if none was
			// saved.
			int selectedStyle = settings.getInt("fontstyle", 0);
			builder.setTitle(R.string.font_style);
			FontStyleAdapter fontAdapter = new FontStyleAdapter(getApplicationContext());
			builder.setSingleChoiceItems(fontAdapter, selectedStyle,
					new FontStyleSelectListener2(this));
			dialog = builder.create();
			break;
		case 103:
			builder = new AlertDialog.Builder(NoteViewActivity.this);
			// The position of each label is the index stored as "fontsize" and handed to
			// FontSizeSelectListener.
			String[] sizes = new String[] { getString(R.string.font_size_small),
					getString(R.string.font_size_medium),
					getString(R.string.font_size_large),
					getString(R.string.font_size_xlarge), };
			settings = getSharedPreferences("sticky_prefs",
					0);

			int selectedSize = settings.getInt("fontsize", 0);
			builder.setTitle(R.string.font_size).setSingleChoiceItems(
					sizes, selectedSize, new FontSizeSelectListener(this));
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.noteview_screen, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Undoes what onCreate set up: the local receiver, the ad view, the speech engine and the
		// prefs listener.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notesLoadedReceiver);
		
		if (adView != null) {
			adView.destroy();
		}
		if(tts != null) {
			tts.stop();
			tts.shutdown();
		}
		
		
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
	
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		
		super.onDestroy();
	}

	/**
	 * The device locale is used only when the engine reports it available. On a failed init tts
	 * goes back to null, the same state as when speech is switched off.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale loc = Locale.getDefault();
			int result = tts.isLanguageAvailable(loc);
			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				tts.setLanguage(loc);
			}
		} else {
			tts = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open colour picker and consumes the key; only when the picker is
		// hidden does it go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& colorPicker.getVisibility() == View.VISIBLE) {
			colorPicker.setVisibility(View.INVISIBLE);
			return true;
		} else {
			
			
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		switch (item.getItemId()) {
		// Only ids 10 and 11 are handled here. Every item still reaches the superclass, which
		// passes options-menu items on to onOptionsItemSelected.
		case 10:
			openReminder();
			break;
		case 11:
			Intent colorPickerIntent = new Intent(getApplicationContext(), ColorPickerActivity.class);
			startActivityForResult(colorPickerIntent, 11);
			break;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getNoteIdExtra calls read the new id. If the id is not in the
		// list, currentNote keeps its old value and the pager stays where it is.
		setIntent(intent);
		int id = intent.getIntExtra("id", -1);
		cancelNotification(id);
		
		 selectNoteById(id);
	        
	        int position = findCurrentNotePosition();
	        if(position != -1) {
	        	notePager.setCurrentItem(position);
	        }
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.export_image:
			
			// A new note with no text or colour yet exports as an empty default note; null or
			// empty text is sent as "".
			NoteState note = currentNote != null ? currentNote : new NoteState();
			String text = note.text;

			Intent exportToImage = new Intent(this,
					ExportStickyToImageActivity.class);

			exportToImage.putExtra("data", TextUtils.isEmpty(text) ? "" : text);

			exportToImage.putExtra("colorid", note.colorId);
			startActivity(exportToImage);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Stores the given text in the current note, creating and adding a new note if needed.
	void saveNoteText(String text) {
		// A saved note is written only when the text really changed, so saving "abc" over "abc"
		// does nothing. A note with id -1 or no note takes the else branch and is added as new.
		if (currentNote != null && currentNote.id.intValue() != -1) {
			if (!TextUtils.equals(currentNote.text, text)) {
				currentNote.text = text;
				notifyNoteUpdated();
			}
		} else {
			if (currentNote == null) {
				currentNote = new NoteState();
			}
			currentNote.text = text;
			// The id is the current time in milliseconds cast to int, so only its low 32 bits
			// remain and it can be negative.
			currentNote.id = (int) System.currentTimeMillis();
			noteStore.addNote(currentNote);
			Intent data = new Intent();
			// Tells the calling screen which note was added.
			data.putExtra("addednoteid", currentNote.id.intValue());
			setResult(Activity.RESULT_OK, data);
		}
		// Broadcast on every call, even when nothing changed.
		sendBroadcast(new Intent("com.gs.stickit.RELOAD_ALL_NOTES"));
	}

	private void registerPrefsListener() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
	    
	    // Listens on "sticky_prefs"; onDestroy removes it from the same file.
	    prefsListener = new PrefsChangeListener2(this);
	    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
	}

	private void initViews() {
		loadFontPrefs();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras
					.getInt("appwidgetid", -1);
		}
		colorPicker = (View) findViewById(R.id.color_picker);
		adHolder = (RelativeLayout) findViewById(R.id.ad_holder);
		noteStore = NoteStore.getInstance(NoteViewActivity.this);

		// ArrayList.clone is shallow: the list is separate, but its NoteState objects are the
		// store's own, so edits to currentNote also change the store's note.
		notes = (ArrayList<NoteState>) noteStore.notes.clone();

		notePager = (ViewPager) findViewById(R.id.note_list);
		pagerAdapter = new NotePagerAdapter(
				NoteViewActivity.this);
		notePager.setAdapter(pagerAdapter);
		new Thread(new NotesLoader(NoteViewActivity.this)).start();
		deleteButtonBg = (ImageView) findViewById(R.id.delete_button_bg);
		notesLoadedReceiver = new NotesLoadedReceiver(NoteViewActivity.this);
		deleteButton = findViewById(R.id.delete);
		deleteButton.setOnClickListener(new DeleteClickListener(NoteViewActivity.this));
		deleteButton.setOnTouchListener(new DeleteTouchListener(NoteViewActivity.this));
		IntentFilter filter = new IntentFilter("com.gs.note.NOTES_LOADED");

		filter.addAction("com.gs.stickit.REMINDER_PLAYING");
		LocalBroadcastManager.getInstance(this).registerReceiver(notesLoadedReceiver, filter);
		
		
		
		int selectedNoteId = getNoteIdExtra();
		int position = -1;
		// Without a note id the screen is composing a new note, which has nothing to delete.
		if(selectedNoteId == -1) {
			deleteButton.setVisibility(View.GONE);
		}
		// Selection by id happens only on a fresh start; after a restore, currentPosition takes
		// over. For example, after a rotation on page 3, currentpos is 3 and the pager returns to
		// page 3, not to the note named in the intent.
		if (selectedNoteId != -1 && currentPosition == -1) {

			selectNoteById(selectedNoteId);

			position = findCurrentNotePosition();
			if (position != -1) {
				
				notePager.setCurrentItem(position,false);

			}
			// The notification for this note is cleared once the note is opened.
			cancelNotification(selectedNoteId);
		} else if(currentPosition != -1){
			notePager.setCurrentItem(currentPosition);
		}
		notePager.setOnPageChangeListener(new PageChangeListener(NoteViewActivity.this));

	}

	/**
	 * Returns -1 when there are no extras or no "id", which the class treats as a new note.
	 */
	final int getNoteIdExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			return extras.getInt("id", -1);
		}
		return -1;
	}
	/**
	 * Linear search by id; -1 when currentNote is null or not in the list.
	 */
	final int findCurrentNotePosition() {
		if (currentNote != null) {
			for (int i = 0; i < notes.size(); i++) {
				if (notes.get(i).id.equals(currentNote.id)) {
					
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Stores, under the widget id as key in "widget_mappings", which note that widget shows. Needs
	 * a non-null currentNote whenever a widget id is set.
	 */
	final void saveWidgetMapping() {
		if (widgetId != -1) {
			SharedPreferences widgetSettings = getSharedPreferences(
					"widget_mappings", MODE_PRIVATE);
			SharedPreferences.Editor edit = widgetSettings.edit();
			edit.putInt("" + widgetId, currentNote.id);
			edit.commit();
		}
	}

	private void setupAds() {
		
		adView = new com.google.ads.AdView(
				this, com.google.ads.AdSize.BANNER, "YOUR_AD_PUBLISHER_ID");

		// The banner is added to its holder before the request is sent.
		adHolder.addView(adView);
		final Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("color_bg", "33B5E5");

		extras.put("color_bg_top", "33B5E5");

		extras.put("color_border", "33B5E5");

		extras.put("color_link", "33B5E5");

		extras.put("color_text", "33B5E5");

		extras.put("color_url", "33B5E5");
		AdRequest adRequest = new AdRequest();
		
		adView.loadAd(adRequest);
		
		adView.setAdListener(new NoteAdListener(NoteViewActivity.this));
	}

	/**
	 * -1 means no colour and is ignored. A saved note is recoloured through setNoteColor and the
	 * pager is rebuilt to redraw it. A new note with id -1 keeps the colour only in memory and
	 * recolours pager child 0, which is cast to StickyView.
	 */
	void applyColorId(final int colorId) {
		if (colorId != -1) {
			if (currentNote == null) {
				currentNote = new NoteState();
			}
			if (currentNote.id != -1) {

				setNoteColor(colorId);

				int currentPos = notePager.getCurrentItem();
				pagerAdapter = new NotePagerAdapter(
						NoteViewActivity.this);
				notePager.setAdapter(pagerAdapter);
				notePager.setCurrentItem(currentPos,false);
				
			} else {
				currentNote.colorId = colorId;
				
				StickyView customView = (StickyView) notePager.getChildAt(0);
				customView.setColorId(colorId);
			}

		}

	}

	private void loadPrefs() {
		SharedPreferences settings = getSharedPreferences("sticky_prefs",0);
		// Whether the swipe hint has been shown before, read from the same prefs file.
		swipeHelpShown = settings.getBoolean("swipe_help_shown", false);

		// The stored theme defaults to Theme_Bright and is mapped by ThemeHelper before setTheme.
		setTheme(ThemeHelper.getThemeResId(settings.getInt("theme", R.style.Theme_Bright)));

	}

	final void loadFontPrefs() {
		SharedPreferences settings = getSharedPreferences("sticky_prefs",
				0);
		fontStyle = settings.getInt("fontstyle", 0);
		fontSize = settings.getInt("fontsizevalue", 18);

	}
	
	/**
	 * With no reminder set (-1) the screen is prefilled 600000 ms, which is ten minutes, from now.
	 * Without a current note no extras are sent and ReminderActivity uses its own default.
	 */
	final void openReminder() {
		Intent openReminder = new Intent(NoteViewActivity.this,
				ReminderActivity.class);
		if (currentNote != null) {
			if (currentNote.reminder == -1) {
				openReminder.putExtra("reminder",
						System.currentTimeMillis() + 600000l);
			} else {
			openReminder.putExtra("reminder", currentNote.reminder);
			}
			openReminder.putExtra("reminderenabled", currentNote.reminderEnabled);
		}

		startActivityForResult(openReminder, 10);
	}
	/**
	 * The first match wins; if no note has the id, currentNote is left as it was.
	 */
	final void selectNoteById(final int id) {
        for(int i = 0; i < notes.size(); i++) {
            if(notes.get(i).id.equals(id)) {
                currentNote = notes.get(i);
                break;
            }
        }
    }
	
	/**
	 * Requires a non-null currentNote. Saving runs on a NoteUpdateThread, and the result carries
	 * "updatednoteid" for the calling screen.
	 */
	private void notifyNoteUpdated() {
        new NoteUpdateThread(NoteViewActivity.this).start();
        Intent data = new Intent();
        data.putExtra("updatednoteid", currentNote.id.intValue());
        setResult(Activity.RESULT_OK, data);


        sendBroadcast(new Intent("com.gs.stickit.RELOAD_ALL_NOTES"));
    }
	
	private void updateReminder(int enabled, long reminder) {
		if (currentNote == null) {
			currentNote = new NoteState();
		}
		// Saves only when the enabled flag or the time changed. An unsaved note keeps the
		// reminder in memory until its text is saved.
		if (enabled != currentNote.reminderEnabled || reminder != currentNote.reminder) {
			
			currentNote.reminder = reminder;
			currentNote.reminderEnabled = enabled;
			if (currentNote.id != -1) {
				notifyNoteUpdated();
			}
		}

	}
	/**
	 * The swatches fade in as four pairs, yellow with note5 first and pink with note8 last, at
	 * 400, 700, 1000 and 1300 ms, so they appear one after another.
	 */
	final void showColorPicker() {
        colorPicker.setVisibility(View.VISIBLE);

        View yellow = findViewById(R.id.yellow);
        View green = findViewById(R.id.green);
        View blue = findViewById(R.id.blue);
        View pink = findViewById(R.id.pink);
        View note5 = findViewById(R.id.note5);
        View note6 = findViewById(R.id.note6);
        View note7 = findViewById(R.id.note7);
        View note8 = findViewById(R.id.note8);



        Animation a1 = new AlphaAnimation(0.0f, 1.0f);

        a1.setDuration(400);

        Animation a2 = new AlphaAnimation(0.0f, 1.0f);

        a2.setDuration(700);

        Animation a3 = new AlphaAnimation(0.0f, 1.0f);

        a3.setDuration(1000);

        Animation a4 = new AlphaAnimation(0.0f, 1.0f);

        a4.setDuration(1300);


        yellow.startAnimation(a1);
        note5.startAnimation(a1);
        green.startAnimation(a2);
        note6.startAnimation(a2);
        blue.startAnimation(a3);
        note7.startAnimation(a3);
        pink.startAnimation(a4);
        note8.startAnimation(a4);





    }
	/**
	 * Does nothing when no note is selected; the toast appears before the text is put on the
	 * clipboard.
	 */
	final void copyNoteText() {
		if (currentNote != null) {

			String text = currentNote.text;
			
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			
			Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();

			clip.setText(text);
		}
	}
	void initTts() {
		tts = new TextToSpeech(NoteViewActivity.this, NoteViewActivity.this);
	}
	/**
	 * Writes only on a real change. The caller has already checked that the note has a saved id.
	 */
	private void setNoteColor(final int colorId) {
        if (colorId != currentNote.colorId) {
            currentNote.colorId = colorId;
            
            notifyNoteUpdated();
        }

    }
	/**
	 * Needs a non-null currentNote. Null or empty text shows a toast instead of sending an empty
	 * share, and the chooser asks for the target app each time.
	 */
	void shareNote() {
		String data = currentNote.text;
		

		if (!TextUtils.isEmpty(data)) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/*");

			i.putExtra(Intent.EXTRA_TEXT, data);
			startActivity(Intent.createChooser(i, getText(R.string.share_using)));
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.empty_text),
					Toast.LENGTH_SHORT).show();
		}
	}
}
