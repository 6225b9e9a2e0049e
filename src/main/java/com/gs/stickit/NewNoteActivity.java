/*
 * Screen for composing a new sticky note in a StickyView. Font size, font style and color come
 * from sticky_prefs through applyStyle, and text from an ACTION_SEND text share is copied into the
 * note. The inline color picker, the color dialog and the reminder screen write into noteState,
 * and the picker also stores the choice in prefs. onActivityResult dispatches on the request codes
 * below. onCreate sets up text-to-speech, a banner ad and a prefs change listener; onDestroy
 * releases the ad and the engine and unregisters the listener.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewNoteActivity extends Activity implements TextToSpeech.OnInitListener,
		View.OnClickListener {
	private static final String PREFS_NAME = "sticky_prefs";
	/**
	 * Request codes let onActivityResult tell results apart; the dialog ids select a branch in
	 * onCreateDialog.
	 */
	private static final int REQUEST_REMINDER = 10;
	private static final int REQUEST_COLOR = 11;
	private static final int REQUEST_THEME = 12;
	private static final int REQUEST_TTS = 13;
	private static final int DIALOG_FONT_STYLE = 102;
	private static final int DIALOG_FONT_SIZE = 103;
	private static final int DIALOG_COLOR = 104;
	NoteHandler handler = new NoteHandler(this);
	NoteState noteState = new NoteState();

	TextToSpeech tts;
	StickyView noteView;
	NoteStore notes;
	View colorPicker;
	LinearLayout adHolder;
	com.google.ads.AdView adView;
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;



	/**
	 * -1 means no color was chosen: the view keeps its current color, but noteState still records
	 * -1.
	 */
	private void setNoteColor(int color) {
		if (color != -1)
			noteView.setColor(color);
		noteState.colorId = color;
	}

	private void registerPrefsListener() {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		prefsListener = new PrefsChangeListener(this);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Two separate keys hold font data: "fontsizevalue" is the size in dip (default 18) applied
	 * here, while "fontsize" is only the size dialog's selected index. "fontstyle" indexes
	 * FontFiles.paths, and a null entry resets the default typeface.
	 */
	final void applyStyle() {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		int fontStyle = prefs.getInt("fontstyle", 0);
		int fontSize = prefs.getInt("fontsizevalue", 18);
		noteView.noteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		noteState.colorId = prefs.getInt("colorid", 0);
		noteView.setColor(noteState.colorId);
		if (FontFiles.paths[fontStyle] != null) {
			Typeface fontface = Typeface.createFromAsset(getAssets(),
					FontFiles.paths[fontStyle]);
			noteView.noteText.setTypeface(fontface);
		} else {
			noteView.noteText.setTypeface(null);
		}
	}

	final void openReminder() {
		Intent intent = new Intent(this, ReminderActivity.class);
		// -1 means no reminder is set yet, so the reminder screen opens at now plus 600000 ms,
		// which is ten minutes.
		if (noteState.reminderTime == -1) {
			intent.putExtra("reminder", System.currentTimeMillis() + 600000);

		} else {
			intent.putExtra("reminder", noteState.reminderTime);
		}
		intent.putExtra("reminderenabled", noteState.reminderEnabled);
		startActivityForResult(intent, REQUEST_REMINDER);

	}

	/**
	 * Shows the picker and fades its eight swatches in pairs with staggered durations: yellow and
	 * note5 over 400 ms, green and note6 over 700, blue and note7 over 1000, and pink and note8
	 * over 1300.
	 */
	final void animateColorPicker() {
		colorPicker.setVisibility(View.VISIBLE);
		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);
		View note5 = findViewById(R.id.note5);
		View note6 = findViewById(R.id.note6);
		View note7 = findViewById(R.id.note7);
		View note8 = findViewById(R.id.note8);
		Animation fast = new AlphaAnimation(0.0f, 1.0f);
		fast.setDuration(400);
		Animation medium = new AlphaAnimation(0.0f, 1.0f);
		medium.setDuration(700);
		Animation slow = new AlphaAnimation(0.0f, 1.0f);
		slow.setDuration(1000);
		Animation slower = new AlphaAnimation(0.0f, 1.0f);
		slower.setDuration(1300);
		yellow.startAnimation(fast);
		note5.startAnimation(fast);
		green.startAnimation(medium);
		note6.startAnimation(medium);
		blue.startAnimation(slow);
		note7.startAnimation(slow);
		pink.startAnimation(slower);
		note8.startAnimation(slower);

	}

	final void copyNoteText() {
		if (noteState != null) {
			String noteText = noteView.noteText.getText().toString();
			// Uses the text-package ClipboardManager, which only offers setText; the toast appears
			// before the copy happens.
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			Toast.makeText(this, getString(R.string.text_copied),
					Toast.LENGTH_SHORT).show();
			cm.setText(noteText);
		}
	}

	/**
	 * When the note was opened for a widget, the widget id string is stored as a key mapped to the
	 * note id in widget_mappings; for example, widget 42 is stored under "42". The shared
	 * NoteStore's entries list is then emptied.
	 */
	final void saveWidgetMapping() {
		Bundle extras = getIntent().getExtras();
		int id = -1;
		if (extras != null) {
			id = extras.getInt("appwidgetid", -1);
		}
		if (id != -1) {
			SharedPreferences widgetMappings = getSharedPreferences(
					"widget_mappings", 0);
			SharedPreferences.Editor ed1 = widgetMappings.edit();
			ed1.putInt(id + "", noteState.noteId);
			ed1.commit();
			notes.entries.clear();
		}

	}

	/**
	 * The banner is added to adHolder, which onCreate must find before this runs. The same color
	 * value is passed for every color-related extra of the request.
	 */
	private void setupAds() {
		adView = new com.google.ads.AdView(this, com.google.ads.AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adHolder.addView(adView);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("color_bg", "33B5E5");
		extras.put("color_bg_top", "33B5E5");
		extras.put("color_border", "33B5E5");
		extras.put("color_link", "33B5E5");
		extras.put("color_text", "33B5E5");
		extras.put("color_url", "33B5E5");

		com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
		adRequest.setExtras(extras);
		adView.loadAd(adRequest);
	}

	void initTts() {
		// This activity is the init listener, so onInit decides the language once the engine is
		// ready.
		tts = new TextToSpeech(this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case REQUEST_REMINDER:
			if (resultCode == Activity.RESULT_OK) {
				long time = intent.getLongExtra("reminder", 0);
				// A missing enabled flag defaults to 1, and only the value 1 turns on the alarm
				// indicator.
				noteState.reminderEnabled = intent.getIntExtra("reminderenabled", 1);
				noteState.reminderTime = time;
				if (noteState.reminderEnabled == 1) {
					noteView.setAlarmIndicator(true);
				} else
					noteView.setAlarmIndicator(false);
			}
			break;
		case REQUEST_COLOR:
			if (resultCode == RESULT_OK) {
				// Same rule as setNoteColor: -1 leaves the view alone but is still stored.
				int colorId = intent.getIntExtra("colorid", -1);
				if (colorId != -1)
					noteView.setColor(colorId);
				noteState.colorId = colorId;
			}
			break;
		case REQUEST_THEME:
			// Every note is reloaded after a theme change, whatever the result code.
			sendBroadcast(new Intent("com.gs.stickit.RELOAD_ALL_NOTES"));
			break;
		case REQUEST_TTS:
			// The engine is only recreated when the voice data check passes; otherwise the system
			// installer for speech data is opened.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				tts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Each swatch maps to a color index from 0 to 7, stored as "colorid" and hidden
		// afterwards. Any other view commits an empty edit.
		switch (view.getId()) {
		case R.id.yellow:
			setNoteColor(0);
			prefsEditor.putInt("colorid", 0);
			colorPicker.setVisibility(View.INVISIBLE);

			break;
		case R.id.green:
			setNoteColor(1);
			prefsEditor.putInt("colorid", 1);
			colorPicker.setVisibility(View.INVISIBLE);

			break;
		case R.id.blue:
			setNoteColor(2);
			prefsEditor.putInt("colorid", 2);
			colorPicker.setVisibility(View.INVISIBLE);
			break;

		case R.id.pink:
			setNoteColor(3);
			prefsEditor.putInt("colorid", 3);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note5:
			setNoteColor(4);
			prefsEditor.putInt("colorid", 4);
			colorPicker.setVisibility(View.INVISIBLE);

			break;

		case R.id.note6:
			setNoteColor(5);
			prefsEditor.putInt("colorid", 5);
			colorPicker.setVisibility(View.INVISIBLE);
			break;

		case R.id.note7:
			setNoteColor(6);
			prefsEditor.putInt("colorid", 6);
			colorPicker.setVisibility(View.INVISIBLE);
			break;

		case R.id.note8:
			setNoteColor(7);
			prefsEditor.putInt("colorid", 7);
			colorPicker.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
		prefsEditor.commit();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be set before views are looked up, and applyStyle needs noteView already
		// found.
		setContentView(R.layout.new_note);
		noteView = (StickyView) findViewById(R.id.note_view);
		noteView.setHandler(handler);
		colorPicker = findViewById(R.id.color_picker);
		View shareButton = findViewById(R.id.share);
		shareButton.setVisibility(View.GONE);
		notes = NoteStore.getInstance(this);
		applyStyle();

		noteView.noteText.setTextColor(Color.BLACK);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type) || "text/*".equals(type)) {
				String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
				noteView.noteText.setText(shareText);
			}
		}

		adHolder = (LinearLayout) findViewById(R.id.ad_holder);

		// This flag lives in the default preferences, not sticky_prefs, and is true when unset.
		boolean ttsPref = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("prefs_tts", true);
		if (ttsPref) {
			initTts();
		}
		setupAds();
		registerPrefsListener();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		SharedPreferences prefs;
		switch (id) {

			case DIALOG_FONT_SIZE:
				builder = new AlertDialog.Builder(this);
				// The order of the entries matches the index stored under "fontsize", which
				// preselects the current choice.
				String[] options = new String[]{getString(R.string.font_size_small), getString(R.string.font_size_medium), getString(R.string.font_size_large), getString(R.string.font_size_xlarge)};
				prefs = getSharedPreferences(PREFS_NAME, 0);
				int sizeStyle = prefs.getInt("fontsize", 0);
				builder.setTitle(R.string.font_size);
				builder.setSingleChoiceItems(options, sizeStyle, new FontSizeListener(this));
				dialog = builder.create();
				break;
			case DIALOG_FONT_STYLE:
				builder = new AlertDialog.Builder(this);
				ListAdapter adapter = new FontStyleAdapter(
						getApplicationContext());
				prefs = getSharedPreferences(PREFS_NAME, 0);
				int fontStyle = prefs.getInt("fontstyle", 0);
				builder.setTitle(R.string.font_style);
				builder.setSingleChoiceItems(adapter, fontStyle, new FontStyleListener(this));
				dialog = builder.create();
				break;

			case DIALOG_COLOR:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(noteState.title);
				// Only color ids 0 to 3 get a themed icon; other ids show the dialog without one.
				if (noteState.colorId == 0)
					builder.setIcon(ThemeHelper.themeIcon(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.post_note_1)), this));
				else if (noteState.colorId == 1)
					builder.setIcon(ThemeHelper.themeIcon(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.post_note_2)), this));
				else if (noteState.colorId == 2)
					builder.setIcon(ThemeHelper.themeIcon(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.post_note_3)), this));
				else if (noteState.colorId == 3)
					builder.setIcon(ThemeHelper.themeIcon(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.post_note_4)), this));
				ListAdapter colorAdapter = new ColorAdapter(this);

				builder.setAdapter(colorAdapter, new ColorPickerListener(this));
				builder.setOnCancelListener(new ColorPickerCancelListener(this));
				dialog = builder.create();
				// A touch outside the dialog cancels it, which reaches ColorPickerCancelListener.
				dialog.setCanceledOnTouchOutside(true);
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {

		if (adView != null)
			adView.destroy();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// Clearing the view's listener drops its reference to this activity's handler chain.
		noteView.editListener = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			// The language is only set when data for the default locale is present; otherwise the
			// engine keeps its own default.
			int result = tts.isLanguageAvailable(locale);
			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				tts.setLanguage(locale);
			}

		} else {
			// On init failure the engine is shut down here and tts nulled, so onDestroy skips
			// stop and shutdown.
			tts.shutdown();
			tts = null;
		}

	}

	

}
