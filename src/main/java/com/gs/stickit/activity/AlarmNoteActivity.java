/*
 * Shows one stored note and lets the user act on it: on start it sends an in-app REMINDER_STOP
 * broadcast, cancels the matching notifications, and reads the note whose id arrives in the "id"
 * extra on a worker thread. The loaded note is handed to the UI thread through OptionHandler's
 * UPDATE_NOTE message, which renders it into StickyView and hides the text when the note is locked
 * and not yet authenticated. StickyView and the options dialogs send their actions back as
 * messages or clicks, which lead to the reminder, color, copy, share, font, label and lock flows.
 * All of these share mNote as the single in-memory copy, and it is written back to DBManager on
 * worker threads that synchronize on the DBManager instance, including once on every onPause.
 */
package com.gs.stickit.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.Constants;
import com.gs.stickit.DBManager;
import com.gs.stickit.FontSizeSelectionActivity;
import com.gs.stickit.FontStyleAdapter;
import com.gs.stickit.Label;
import com.gs.stickit.Note;
import com.gs.stickit.NoteItActivity;
import com.gs.stickit.R;
import com.gs.stickit.ReminderActivity;
import com.gs.stickit.ReminderHelper;
import com.gs.stickit.StickyView;
import com.gs.stickit.Utils;
import com.gs.stickit.views.OptionsView;
import com.gs.stickit.views.SetReminderView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AlarmNoteActivity extends AppCompatActivity implements
		OnClickListener, OnInitListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {
	/**
	 * Note view holding the editor, the read-only text, tags, buttons and lock indicator; it is
	 * given mOptionHandler so its buttons can post messages back here.
	 */
	StickyView stickyView;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
	 */
	private static final int DIALOG_FONT_STYLE = 102;

	private static final int DIALOG_FONT_SIZE = 103;

	private static final int DIALOG_MORE_OPTIONS = 104;

	/**
	 * Request code for FontSizeSelectionActivity; onActivityResult has no branch for it, and text
	 * size is applied from the "fontsizevalue" preference by the change listener and
	 * calculateFontPrefs.
	 */
	private static final int ACTIVITY_FONT_SIZE = 12;

	/**
	 * Request codes matched in onActivityResult for reminder and color results.
	 */
	private static final int MENU_REMINDER = 10;

	private static final int MENU_COLOR_PICKER = 11;

	/**
	 * Result code branch that either creates the TTS engine or opens the voice-data installer.
	 */
	private static final int ACTIVITY_TTS_CHECK = 13;

	/**
	 * Authentication to only view a locked note, while the code below it authenticates and then
	 * also clears the lock.
	 */
	private static final int ACTIVITY_AUTHENTICATE = 14;

	private static final int ACTIVITY_AUTHENTICATE_UNLOCK = 15;

	/**
	 * Same value as OptionHandler.UPDATE_NOTE, so sendEmptyMessage(UPDATE_NOTE) from the activity
	 * reaches that handler case.
	 */
	private static final int UPDATE_NOTE = 1000;

	LinearLayout mAdHolder;
	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper and every message runs on the UI thread.
	 */
	OptionHandler mOptionHandler = new OptionHandler();
	SharedPreferences mPrefs;
	DBManager mDbManager;
	AlertDialog mReminderDialog;
	SetReminderView mRemindersView;
	DatePickerDialog mDatePickerDialog;
	TimePickerDialog mTimePickerDialog;
	AlertDialog mRepeatDialog;
	AlertDialog mOptionsDialog;
	OptionsView mOptionsView;
	/**
	 * Stays null until the thread in loadNote assigns it; UI code should only use it after
	 * UPDATE_NOTE has arrived.
	 */
	Note mNote = null;
	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly; without
	 * this reference the listener could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
	private TextToSpeech mTts;
	/**
	 * True after a successful authentication in this activity instance; UPDATE_NOTE uses it to
	 * decide whether a locked note's text may be shown.
	 */
	boolean mUnlocked = false;
	/**
	 * Repeat-days text view of the current reminder dialog, refreshed by updateReminderDays after
	 * the repeat picker's OK.
	 */
	private TextView mAlarmRepeatDaysIndicator;
	View mColorPicker;
	/**
	 * Working copy of the seven repeat flags, indexed in the order of R.array.days; it is edited
	 * in the repeat picker and copied into mNote only on OK.
	 */
	boolean mRepeatDays[] = new boolean[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		setContentView(R.layout.new_note);
		stickyView = (StickyView) findViewById(R.id.note_view);
		stickyView.setHandler(mOptionHandler);
		mColorPicker = (findViewById(R.id.color_picker));
		// Tells in-app receivers registered for this action to stop; the "who" extra of 2
		// identifies the sender.
		Intent i1 = new Intent("com.gs.stickit.REMINDER_STOP");
		i1.putExtra("who", 2);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i1);
		// A missing "id" extra gives 0; the notification posted under the note id and the one with
		// id 2 are both cleared.
		int noteId = getIntent().getIntExtra("id", 0);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(noteId);
		NotificationManagerCompat managerCompat= NotificationManagerCompat.from(this);
		managerCompat.cancel(2);



		mDbManager = DBManager.getIntance(this);
		stickyView.mNoteEditContent.setTextColor(Color.BLACK);
		Intent intent = getIntent();
		String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) ||  "text/*".equals(type)) {
            	String data = intent.getStringExtra(Intent.EXTRA_TEXT);
            	stickyView.mNoteEditContent.setText(data);
            }
        }
		mAdHolder=(LinearLayout) findViewById(R.id.ad_holder);

		// With "hidetts" set, no engine is created, mTts stays null and SPEAK_TEXT answers with a
		// toast.
		boolean hide = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
				.getBoolean("hidetts", false);
		if (!hide) {
			checkForTts();
		}
		// The listener is registered before the note loads, so font-size changes apply even while
		// the note is still loading.
		setupSharedPrefsListener();
		loadNote();

	}

	/**
	 * Reads the note off the main thread and posts UPDATE_NOTE; if no note matches the id, mNote
	 * stays null and the handler shows "Note not found!" and finishes.
	 */
	private void loadNote() {
		new Thread() {
			public void run() {
				int noteId = getIntent().getIntExtra("id", 0);
				mNote = mDbManager.getNote(noteId);
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);

				super.run();
			}
		}.start();
	}

	/**
	 * The activity is the init listener, so onInit receives the engine status and can clear mTts
	 * on failure.
	 */
	void checkForTts() {
		mTts = new TextToSpeech(this, this);
	}

	private void setupSharedPrefsListener() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {

				// Only "fontsizevalue" is watched; its value, default 18, is applied in dip to
				// both the editor and the read-only view.
				if ("fontsizevalue".equals(key)) {
					stickyView.mNoteEditContent.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP,
							prefs.getInt(key, 18));
					stickyView.mNoteView.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, prefs.getInt(key, 18));
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

	}

	/**
	 * Managed dialogs are cached per id after the first showDialog until removeDialog, so values
	 * read here reflect the state when the dialog was first built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FONT_STYLE:
			MaterialAlertDialogBuilder styleBuilder = new MaterialAlertDialogBuilder(this);
			SharedPreferences prefs = getSharedPreferences("sticky_prefs",
					MODE_PRIVATE);

			// The stored "fontstyle" index preselects the row and is also the index into
			// Constants.FONTS used by calculateFontPrefs.
			int value = prefs.getInt("fontstyle", 0);
			styleBuilder.setTitle(R.string.font_style);
			FontStyleAdapter adapter = new FontStyleAdapter(
					getApplicationContext());
			styleBuilder.setSingleChoiceItems(adapter, value,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							SharedPreferences prefs = getSharedPreferences(
									"sticky_prefs", MODE_PRIVATE);
							prefs.edit().putInt("fontstyle", which).commit();
							// Applies the new style right away; the commit above ensures
							// calculateFontPrefs reads the new index.
							calculateFontPrefs();
						}
					});
			return styleBuilder.create();

		case DIALOG_FONT_SIZE:
			MaterialAlertDialogBuilder sizeBuilder = new MaterialAlertDialogBuilder(this);
			// Four fixed labels, so the stored "fontsize" index runs from 0 to 3.
			String list[] = new String[4];
			list[0] = getString(R.string.font_size_small);
			list[1] = getString(R.string.font_size_medium);
			list[2] = getString(R.string.font_size_large);
			list[3] = getString(R.string.font_size_xlarge);
			prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);

			value = prefs.getInt("fontsize", 0);
			sizeBuilder
					.setTitle(R.string.font_size)
					.setSingleChoiceItems(list, value, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SharedPreferences prefs = getSharedPreferences(
									"sticky_prefs", MODE_PRIVATE);
							prefs.edit().putInt("fontsize", which).commit();
							calculateFontPrefs();

						}
					});
			return sizeBuilder.create();

		case DIALOG_MORE_OPTIONS:
			MaterialAlertDialogBuilder optionsBuilder = new MaterialAlertDialogBuilder(this);
			// Needs mNote loaded; the title is the note text and the icon comes from colorid.
			optionsBuilder.setTitle(mNote.content);
			int noteBg = mNote.colorid;
			// Only colorids 0 to 3 have a thumbnail here; any other value leaves the dialog
			// without an icon.
			if (noteBg == 0) {
				Drawable note_bg_1 = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.post_note_1));

				Drawable alpha = Utils.createIconThumbnail(note_bg_1, this);

				optionsBuilder.setIcon(alpha);
			} else if (noteBg == 1) {
				Drawable note_bg_1 = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.post_note_2));

				Drawable alpha = Utils.createIconThumbnail(note_bg_1, this);
				optionsBuilder.setIcon(alpha);
			} else if (noteBg == 2) {
				Drawable note_bg_1 = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.post_note_3));

				Drawable alpha = Utils.createIconThumbnail(note_bg_1, this);
				optionsBuilder.setIcon(alpha);
			} else if (noteBg == 3) {
				Drawable note_bg_1 = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.post_note_4));

				Drawable alpha = Utils.createIconThumbnail(note_bg_1, this);
				optionsBuilder.setIcon(alpha);
			}
			optionsBuilder
					.setAdapter(new OptionsAdapter(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d("StickyNotes", "option: " + which);
									// Dropping the cached dialog makes the next showDialog rebuild
									// it with the current title and icon.
									removeDialog(DIALOG_MORE_OPTIONS);
									switch (which) {
									case 0:
										copyNotetoClipBoard();
										break;
									case 1:
										launchReminder();
										break;
									case 2:
										showColorPicker();
										break;
									case 3:
										String data = mNote.content;
										// TextUtils.isEmpty is true for null too, so a null note
										// text is passed on as "".
										if (TextUtils.isEmpty(data)) {
											data = "";
										}

										Intent intent = new Intent(
												AlarmNoteActivity.this,
												ExportStickyToImageActivity.class);
										intent.putExtra("data", data);
										intent.putExtra("colorid",
												mNote.colorid);
										startActivity(intent);
										break;
									case 4:
										startActivityForResult(
												new Intent(
														AlarmNoteActivity.this,
														FontSizeSelectionActivity.class),
												ACTIVITY_FONT_SIZE);

										break;
									case 5:
										showDialog(DIALOG_FONT_STYLE);
										break;
									case 6:
										labelsDialog();
										break;
									default:
										break;
									}
								}
							});
			// Cancelling also discards the cached dialog, for the same rebuild reason as a
			// selection.
			optionsBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							AlarmNoteActivity.this
									.removeDialog(DIALOG_MORE_OPTIONS);

						}
					});
			Dialog optionsDialog = optionsBuilder.create();
			optionsDialog.setCanceledOnTouchOutside(true);
			return optionsDialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Applies the stored size (default 18 dip), the note color and the typeface to both text
	 * views; it needs mNote non-null because of updateColor.
	 */
	private void calculateFontPrefs() {
		SharedPreferences prefs = mPrefs;
		int style = prefs.getInt("fontstyle", 0);
		int size = prefs.getInt("fontsizevalue", 18);
		stickyView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				size);
		stickyView.mNoteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		stickyView.updateColor(mNote.colorid);

		// A null slot in Constants.FONTS means the system default, which setTypeface(null)
		// restores; any other slot is an asset path loaded into a new Typeface.
		if (Constants.FONTS[style] != null) {

			stickyView.mNoteEditContent.setTypeface(Typeface.createFromAsset(
					getAssets(), Constants.FONTS[style]));
			stickyView.mNoteView.setTypeface(Typeface.createFromAsset(
					getAssets(), Constants.FONTS[style]));
		} else {
			stickyView.mNoteEditContent.setTypeface(null);
			stickyView.mNoteView.setTypeface(null);
		}

	}

	private void launchReminder() {
		Intent intent = new Intent(AlarmNoteActivity.this,
				ReminderActivity.class);
		// A reminder time of -1 means none set; 600000 ms puts the suggested time 10 minutes from
		// now.
		if (mNote.remindertime == -1) {


			intent.putExtra("reminder", System.currentTimeMillis() + 600000);

		} else {
			intent.putExtra("reminder", mNote.remindertime);
		}
		intent.putExtra("reminderenabled", mNote.reminderenabled);


		// The dialog gets the stored time as is, and reminderenabled counts as on only when it
		// equals 1.
		showReminderDialog(mNote.remindertime,mNote.reminderenabled==1,mNote.repeatDays);

	}

	/**
	 * Stores non-empty text as a new note and returns its id to the caller; empty or null text
	 * only shows a toast, and the activity finishes in both cases.
	 */
	private void saveAndQuit(String data) {

		if (!TextUtils.isEmpty(data)) {
			mNote.content = data;
			// The cast keeps only the low 32 bits of the millisecond clock, so the id can be any
			// int, negative ones included.
			mNote.noteid = (int) System.currentTimeMillis();
			mDbManager.addNote(mNote);
			Intent intent = new Intent();
			intent.putExtra("addednoteid", mNote.noteid.intValue());
			setResult(RESULT_OK, intent);
			// Must come after addNote so the widget mapping records the new noteid.
			updateAppWidgetPrefs();
		} else {
			Toast.makeText(AlarmNoteActivity.this,
					getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT)
					.show();
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case AlarmNoteActivity.MENU_REMINDER:
			if (resultCode == RESULT_OK) {
				// A missing "reminder" extra gives 0 and a missing "reminderenabled" gives 1; the
				// indicator follows the flag and the note is saved in the background.
				long time = data.getLongExtra("reminder", 0);
				mNote.reminderenabled = data.getIntExtra("reminderenabled", 1);
				mNote.remindertime = time;

				if (mNote.reminderenabled == 1) {
					stickyView.setAlarmIndicator(true);
				} else {
					stickyView.setAlarmIndicator(false);
				}
                saveNote();
			}
			break;

		case MENU_COLOR_PICKER:
			if (resultCode == RESULT_OK) {
				// -1 means no color came back; the view then keeps its color.
				int colorid = data.getIntExtra("colorid", -1);
				if (colorid != -1) {
					stickyView.updateColor(colorid);
				}
				mNote.colorid = colorid;
			}
			break;

		// The engine is created only when the voice data check passed, otherwise the platform
		// installer for voice data is opened.
		case ACTIVITY_TTS_CHECK:
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				mTts = new TextToSpeech(this, this);
			} else {
				// missing data, install it
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		case ACTIVITY_AUTHENTICATE:
			if (resultCode == RESULT_OK) {
				// Marks the note as viewable and re-renders it; the lock itself stays set.
				mUnlocked = true;
				Toast.makeText(this,
						getString(R.string.authentication_success),
						Toast.LENGTH_SHORT).show();
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
			} else {

				Toast.makeText(this,
						getString(R.string.authentication_failed),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case ACTIVITY_AUTHENTICATE_UNLOCK:
			if (resultCode == RESULT_OK) {
				// mUnlocked is set before unLockNote, whose UPDATE_NOTE then shows the full
				// contents.
				mUnlocked = true;

				unLockNote();
				Toast.makeText(this,
						getString(R.string.authentication_success),
						Toast.LENGTH_SHORT).show();
				mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
			} else {

				Toast.makeText(this,
						getString(R.string.authentication_failed),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		// Runs for every request code, including ones not matched above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the color swatches with a staggered fade; each swatch row shares one animation with
	 * its second swatch so the two appear together, at 400, 700, 1000 and 1300 ms.
	 */
	private void showColorPicker() {

		mColorPicker.setVisibility(View.VISIBLE);

		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);
		View note1 = findViewById(R.id.note5);
		View note2 = findViewById(R.id.note6);
		View note3 = findViewById(R.id.note7);
		View note4 = findViewById(R.id.note8);
		AlphaAnimation fadeIn1 = new AlphaAnimation(0.0f, 1.0f);
		fadeIn1.setDuration(400);
		AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f, 1.0f);
		fadeIn2.setDuration(700);
		AlphaAnimation fadeIn3 = new AlphaAnimation(0.0f, 1.0f);
		fadeIn3.setDuration(1000);

		AlphaAnimation fadeIn4 = new AlphaAnimation(0.0f, 1.0f);
		fadeIn4.setDuration(1300);

		yellow.startAnimation(fadeIn1);
		note1.startAnimation(fadeIn1);
		green.startAnimation(fadeIn2);
		note2.startAnimation(fadeIn2);
		blue.startAnimation(fadeIn3);
		note3.startAnimation(fadeIn3);
		pink.startAnimation(fadeIn4);
		note4.startAnimation(fadeIn4);

	}

	/**
	 * Leaves only the lock indicator as a tappable prompt; the button row is INVISIBLE so it keeps
	 * its space, while tags, text holder and editor are GONE.
	 */
	void hideLockedContents() {
		// Restores full opacity, since the unlocked-but-locked state in UPDATE_NOTE dims the
		// indicator to 0.2.
		stickyView.mLockIndicator.setAlpha(1f);

		stickyView.mButtonHolder.setVisibility(View.INVISIBLE);

		stickyView.mNoteView.setVisibility(View.VISIBLE);
		stickyView.mTags.setVisibility(View.GONE);
		stickyView.mNoteViewHolder.setVisibility(View.GONE);
		stickyView.mNoteEditContent.setVisibility(View.GONE);
		stickyView.mLockIndicator.setVisibility(View.VISIBLE);
		stickyView.mLockIndicator.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startAuthentication();
			}

		});

		// Html markup puts the "view note" line two breaks below the locked message, underlined
		// and enlarged.
		stickyView.mLockIndicator.setText(Html.fromHtml(getString(R.string.locked_note)
				+ "<br/><br/><u><big>" + getString(R.string.view_note)
				+ "</big></u>"));

	}

	private void startAuthentication() {

		Intent intent = new Intent(this, AuthenticationActivity.class);
		// The result arrives in onActivityResult under ACTIVITY_AUTHENTICATE, where success sets
		// mUnlocked and re-renders.
		startActivityForResult(intent, ACTIVITY_AUTHENTICATE);
	}

	@Override
	protected void onPause() {
		// Persists the note every time the activity leaves the foreground, including after
		// finish().
		saveNote();
        Utils.reloadWidgets(this);
		super.onPause();
	}

	/**
	 * Writes mNote on a worker thread; the lock on mDbManager keeps it from running at the same
	 * time as the write in updateDB.
	 */
	private void saveNote() {

		new Thread() {

			@Override
			public void run() {
				synchronized (mDbManager) {
					// onPause can run before loadNote's thread has assigned mNote, so a null note
					// is skipped.
					if (mNote != null) {

						mDbManager.updateNote(AlarmNoteActivity.this, mNote);
					}
					super.run();
				}
			}

		}.start();

	}

	/**
	 * Maps each swatch to a colorid (yellow 0, green 1, blue 2, pink 3, note5 to note8 are 4 to
	 * 7), also stores it as the "colorid" preference and hides the picker.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		Editor editor = prefs.edit();
		switch (v.getId()) {
		case R.id.note5:
			// updateColor changes only mNote in memory; the new color reaches the database on the
			// next saveNote, for example in onPause.
			updateColor(4);
			editor.putInt("colorid", 4);
			mColorPicker.setVisibility(View.INVISIBLE);

			break;
		case R.id.note6:

			updateColor(5);
			editor.putInt("colorid", 5);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note7:
			updateColor(6);
			editor.putInt("colorid", 6);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.note8:
			updateColor(7);
			editor.putInt("colorid", 7);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.yellow:
			updateColor(0);
			editor.putInt("colorid", 0);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.blue:
			updateColor(2);
			editor.putInt("colorid", 2);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.green:
			updateColor(1);
			editor.putInt("colorid", 1);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.pink:
			updateColor(3);
			editor.putInt("colorid", 3);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		}
		// Committed for every click, even when no case matched and the editor holds no changes.
		editor.commit();
	}

	private void copyNotetoClipBoard() {

		if (mNote != null) {

			// Copies the editor's current text rather than mNote.content, so unsaved edits are
			// included.
			String note = stickyView.mNoteEditContent.getText().toString();
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			Toast.makeText(this, getString(R.string.text_copied),
					Toast.LENGTH_SHORT).show();
			clipboard.setText(note);
		}

	}

	/**
	 * When the activity was opened for a widget (an "appwidgetid" extra other than -1), maps that
	 * widget id, as a string key, to the note id in "widget_mappings".
	 */
	private void updateAppWidgetPrefs() {
		int widgetid = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetid = extras.getInt("appwidgetid", -1);

		}

		if (widgetid != -1) {
			SharedPreferences preferences = getSharedPreferences(
					"widget_mappings", MODE_PRIVATE);

			Editor editor = preferences.edit();
			editor.putInt(widgetid + "", mNote.noteid);
			editor.commit();
			// Empties DBManager's cached note list after the new mapping is written.
			mDbManager.mNotesList.clear();

		}
	}

	/**
	 * -1 leaves the view unchanged but is still stored in mNote.colorid.
	 */
	private void updateColor(int colorid) {
		if (colorid != -1) {
			stickyView.updateColor(colorid);
		}
		mNote.colorid = colorid;
	}

	@Override
	protected void onDestroy() {
		// Stops speech and releases the engine; mTts is null when TTS was hidden or failed to
		// start.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		// Detaches the handler so StickyView cannot post messages to this activity after it is
		// destroyed.
		stickyView.mHandler = null;
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

		super.onDestroy();
	}

	/**
	 * Runs on the main thread and receives the actions posted by StickyView and by this activity;
	 * each case touches UI or mNote, so mNote must be loaded for most of them.
	 */
	class OptionHandler extends Handler {
		private static final int UPDATE_NOTE = 1000;

		public static final int SHOW_DATE_TIME_DIALOG = 1;

		public static final int REMINDER_DISMISSED = 2;

		public static final int COPY_TO_CLIP = 3;

		public static final int SHARE_WITH_OTHERS = 4;

		public static final int LAUNCH_REMINDER = 5;

		public static final int CHANGE_COLOR = 6;

		public static final int ENTRY_CHANGED = 7;
		public static final int SHOW_OPTIONS_DIALOG = 8;
		public static final int SPEAK_TEXT = 9;
		public static final int SHOW_LABELS_DIALOG = 10;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Keeps mNote.content in step with the editor; it is written on the next saveNote.
			case ENTRY_CHANGED:
				String content = (String) msg.obj;
				mNote.content = content;
				break;
			case COPY_TO_CLIP:
				copyNotetoClipBoard();
				break;
			case LAUNCH_REMINDER:
				launchReminder();
				break;
			// Stores the text in msg.obj as the note content and saves it in the background; no
			// dialog is opened here.
			case SHOW_DATE_TIME_DIALOG:
				String note = (String) msg.obj;
				mNote.content = note;
				saveNote();
				break;
			case REMINDER_DISMISSED:
				// saveAndQuit always finishes the activity.
				String data = (String) msg.obj;
				saveAndQuit(data);
				break;
			case CHANGE_COLOR:
				showColorPicker();
				break;

			case SHARE_WITH_OTHERS:
				String text = (String) msg.obj;
				// Empty text shows a toast and returns early, which also skips
				// super.handleMessage.
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.empty_text), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/*");

				share.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(Intent.createChooser(share,
						getText(R.string.share_using)));

				break;

			// Renders mNote; a locked note without authentication shows only the lock prompt, an
			// authenticated locked note shows everything with a blank dimmed indicator, and an
			// unlocked note hides the indicator.
			case UPDATE_NOTE:
				if (mNote != null) {
					stickyView.updateNote(mNote, 0, 0);
					calculateFontPrefs();
					stickyView.mTags.setText(getNoteLabels(mNote));
					stickyView.updateColor(mNote.colorid);
					if (mNote.locked && !mUnlocked) {
						hideLockedContents();
					} else {
						if(mNote.locked){
							stickyView.mLockIndicator.setText("");
							stickyView.mLockIndicator.setAlpha(0.2f);
						}else{
							stickyView.mLockIndicator.setVisibility(View.GONE);
						}
						stickyView.mButtonHolder.setVisibility(View.VISIBLE);
						stickyView.mTags.setVisibility(View.VISIBLE);
						stickyView.mNoteViewHolder.setVisibility(View.VISIBLE);
						stickyView.mNoteEditContent
								.setVisibility(View.VISIBLE);
					}

					Utils.Log("labels count : "
							+ mNote.folders.size() + " locked : "
							+ mNote.locked);
					Utils.Log("note labels : " + getNoteLabels(mNote));
				} else {
					Toast.makeText(AlarmNoteActivity.this, "Note not found!",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case SPEAK_TEXT:
				String text1 = (String) msg.obj;
				// Works as a toggle: a tap while speaking stops, otherwise QUEUE_FLUSH drops any
				// queued speech and speaks the new text.
				if (mTts != null) {
					if (mTts.isSpeaking()) {
						mTts.stop();
					} else {
						mTts.speak(text1, TextToSpeech.QUEUE_FLUSH, null);
					}
				} else {
					Toast.makeText(AlarmNoteActivity.this,
							getString(R.string.tts_init_failed),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case SHOW_OPTIONS_DIALOG:

				showOptionsDialog();

				break;
			case SHOW_LABELS_DIALOG:
				labelsDialog();
				break;

			}
			super.handleMessage(msg);
		}

	}

	@Override
	public void onInit(int status) {
		// The default locale is applied only when the engine reports data for it; on init failure
		// mTts is cleared so SPEAK_TEXT falls back to a toast.
		if (status == TextToSpeech.SUCCESS) {
			Locale defLocale = Locale.getDefault();
			int result = mTts.isLanguageAvailable(defLocale);
			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				mTts.setLanguage(defLocale);
			}
		} else {
			mTts = null;
		}

	}

	/**
	 * Builds the name and checked arrays in mDbManager.mTagsList order, so a row index maps back
	 * to the same Label in the click listener.
	 */
	private void labelsDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		String labelNames[] = new String[mDbManager.mTagsList.size()];
		boolean selectedItems[] = new boolean[mDbManager.mTagsList.size()];

		for (int i = 0; i < labelNames.length; i++) {
			Label label = mDbManager.mTagsList.get(i);
			labelNames[i] = label.name;
			selectedItems[i] = false;

			for (Integer id : mNote.folders) {
				// A row is checked when any id in the note's folders equals this label's id; the
				// break stops at the first match.
				if (id == label.id) {
					selectedItems[i] = true;
					break;
				}
			}
		}

		builder.setTitle(R.string.labels)
				.setCancelable(true)
				.setMultiChoiceItems(labelNames, selectedItems,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								Label label = mDbManager.mTagsList.get(which);
								if (isChecked) {
									// Each toggle is written to the database at once, on the UI
									// thread, without waiting for Done.
									mNote.folders.add(label.id);
									mDbManager.updateNoteTag(
											AlarmNoteActivity.this, mNote);
								} else {
									// The Integer cast makes List.remove remove by value rather
									// than by index.
									mNote.folders.remove((Integer) label.id);
									mDbManager.updateNoteTag(
											AlarmNoteActivity.this, mNote);
								}

							}
						})
				.setPositiveButton(getString(R.string.done),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Refreshes the tag line after the dialog closes, whichever button or back action
				// closed it.
				stickyView.mTags.setText(getNoteLabels(mNote));
			}
		});
		dialog.show();

	}

	/**
	 * Joins "#name " for each label the note belongs to, in label-list order; for example labels
	 * Work (1) and Home (2) with folders {2} give "#Home ", and no labels give "".
	 */
	private String getNoteLabels(Note n) {
		String labels = "";
		for (Label tag : mDbManager.mTagsList) {
			if (n.folders.contains(tag.id)) {
				labels += "#" + tag.name + " ";
			}
		}
		return labels;
	}

	/**
	 * Inflates a new reminder view each time; updateDisplay fills the year, month, day, hour and
	 * minute fields that seed the date and time pickers below.
	 */
	void showReminderDialog(long time, boolean enabled,boolean repeatDays[]) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		mRemindersView = (SetReminderView) getLayoutInflater()
				.inflate(R.layout.set_reminder_view, null);
		// colorid indexes NoteItActivity.COLOR_PICK_BG, so it must be a valid index there.
		mRemindersView.findViewById(R.id.color_bg).setBackgroundColor(
				getResources()
						.getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));

		mRemindersView.updateDisplay(time, enabled,repeatDays);
		mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;
		// The working repeat flags come from mNote.repeatDays, not from the repeatDays parameter.
		for (int i = 0; i < 7; i++) {
			mRepeatDays[i] = mNote.repeatDays[i];

		}

		mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, this,
				mRemindersView.mYear, mRemindersView.mMonth, mRemindersView.mDay);
		// false selects the 12-hour picker; the activity is the callback for both pickers, and
		// onDateSet and onTimeSet forward to mRemindersView.
		mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, this,
				mRemindersView.mHour, mRemindersView.mMinute, false);

		mRemindersView.mTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTimePickerDialog.show();

			}
		});

		mRemindersView.mDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDatePickerDialog.show();

			}
		});

		mRemindersView.mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mReminderDialog.dismiss();

			}
		});

		mRemindersView.mSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save reads the enabled switch and the combined time from the view before the
				// dialog is dismissed.
				boolean enabled = mRemindersView.isReminderEnabled();
				long time = mRemindersView.getTime();

				updateReminders(enabled, time);

				mReminderDialog.dismiss();

			}
		});

		mRemindersView.mRepeatDays.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRepeatPicker();

			}
		});
		((TextView) mRemindersView.findViewById(R.id.title_text))
				.setTypeface(null);
		builder.setView(mRemindersView);
		mReminderDialog = builder.create();
		// A transparent window background lets the view's own colored background show.
		mReminderDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mReminderDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		mReminderDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Passes the working repeat flags along with the date chosen.
		mRemindersView.onDateSet(view, year, month, dayOfMonth,mRepeatDays);

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		mRemindersView.onTimeSet(view, hourOfDay, minute,mRepeatDays);
	}

	private void updateReminders(boolean enabled, long time) {

		// The reminder time is stored even when the reminder is being disabled.
		mNote.remindertime = time;

		if (enabled) {

			mNote.reminderenabled = 1;
			stickyView.setAlarmIndicator(true);
		} else {
			mNote.reminderenabled = 0;
			stickyView.setAlarmIndicator(false);
		}

		// The note goes to ReminderHelper with its updated time and flag; if that returns false
		// the stored flag becomes 0 before the save.
		boolean success = ReminderHelper.addReminder(this, mNote);
		if (!success) {
			mNote.reminderenabled = 0;

		}
		saveNote();

	}

	/**
	 * Builds the options view and its dialog once and reuses them; each show refreshes color,
	 * title and lock label from mNote.
	 */
	void showOptionsDialog() {
		if (mNote != null) {
			if (mOptionsView == null) {
				mOptionsView = (OptionsView) getLayoutInflater().inflate(
						R.layout.options_view, null);

				mOptionsView.hideQrOptions();
				mOptionsView.setClickHandler(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is dismissed before any action so a newly opened dialog or
						// activity is not covered by it.
						mOptionsDialog.dismiss();
						switch (v.getId()) {
						case R.id.alarm:
							launchReminder();
							break;
						case R.id.color:
							showColorPicker();
							break;
						case R.id.copy:
							copyNotetoClipBoard();
							break;
						case R.id.font:
							showDialog(DIALOG_FONT_STYLE);
							break;
						case R.id.lock:
							// An authenticated locked note is unlocked at once; a locked note
							// without authentication first goes through AuthenticationActivity
							// with the unlock request code.
							if (mNote.locked) {
								if (mUnlocked) {
									unLockNote();
								} else {
									Intent intent = new Intent(
											AlarmNoteActivity.this,
											AuthenticationActivity.class);
									startActivityForResult(intent,
											ACTIVITY_AUTHENTICATE_UNLOCK);
								}
							} else {
								lockNote();
							}
							break;
						case R.id.share:
							shareNote();
							break;
						case R.id.labels:
							labelsDialog();
							break;
						case R.id.text_size:
							startActivityForResult(
									new Intent(AlarmNoteActivity.this,
											FontSizeSelectionActivity.class),
									ACTIVITY_FONT_SIZE);
							break;

						}

					}
				});
			}
			mOptionsView.detailedView();

			mOptionsView.mColorBg.setBackgroundColor(getResources().getColor(
					NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
			mOptionsView.setTitle(mNote.content);
			if (mNote.locked) {
				mOptionsView.mLockStatus.setText(R.string.un_lock_note);
			} else {
				mOptionsView.mLockStatus.setText(R.string.lock_note);
			}
			// With no "pin" preference the lock rows are hidden; because the view is reused,
			// nothing in this activity shows them again.
			if (TextUtils.isEmpty(mPrefs.getString("pin", null))) {
				mOptionsView.findViewById(R.id.lock).setVisibility(View.GONE);
				mOptionsView.findViewById(R.id.lock_line).setVisibility(
						View.GONE);
			}
			if (mOptionsDialog == null) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setView(mOptionsView);
				mOptionsDialog = builder.create();
				mOptionsDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));

			}
			mOptionsDialog.show();

		}
	}

	/**
	 * Shares the stored note text through the system chooser; empty text only shows a toast.
	 */
	void shareNote() {
		if (mNote != null) {
			String text = mNote.content;
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.empty_text), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/*");
			share.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(Intent.createChooser(share,
					getText(R.string.share_using)));

		}
	}

	/**
	 * Moves the matching note from DBManager's cached notes list to its locked list, then locks
	 * mNote, saves and re-renders.
	 */
	private void lockNote() {

		if (mDbManager.mNotesList != null) {
			for (Note note : mDbManager.mNotesList) {
				if (mNote.noteid.equals(note.noteid)) {
					// Removing inside the for-each is followed at once by break, so the iterator
					// is not advanced after the list changes.
					mDbManager.mNotesList.remove(note);
					note.locked = true;
					mDbManager.mLockedList.add(note);
					break;

				}
			}
		}

		mNote.locked = true;
		updateDB();
		// If mUnlocked is already true, UPDATE_NOTE keeps the text visible with a dimmed indicator
		// instead of the lock prompt.
		mOptionHandler.sendEmptyMessage(UPDATE_NOTE);
	}

	/**
	 * Reverse of lockNote: moves the cached note back to the notes list, clears the flag, saves
	 * and re-renders.
	 */
	private void unLockNote() {

		for (Note note : mDbManager.mLockedList) {
			if (mNote.noteid.equals(note.noteid)) {
				mDbManager.mLockedList.remove(note);
				note.locked = false;
				mDbManager.mNotesList.add(note);
				break;

			}
		}

		mNote.locked = false;
		updateDB();
		mOptionHandler.sendEmptyMessage(UPDATE_NOTE);

	}

	/**
	 * Writes on a worker thread under the same lock as saveNote and reports the note id to the
	 * caller at once, without waiting for the write.
	 */
	private void updateDB() {
		new Thread() {
			public void run() {
				synchronized (mDbManager) {
					mDbManager.updateNote(AlarmNoteActivity.this, mNote);
					super.run();
				}
			}
		}.start();
		Intent intent = new Intent();
		intent.putExtra("updatednoteid", mNote.noteid.intValue());
		setResult(RESULT_OK, intent);
	}



	void showRepeatPicker() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.repeat);
		String days[] = getResources().getStringArray(R.array.days);
		boolean selectedItems[] = new boolean[7];
		selectedItems[0] = false;
		selectedItems[1] = false;
		selectedItems[2] = false;
		selectedItems[3] = false;
		selectedItems[4] = false;
		selectedItems[5] = false;
		selectedItems[6] = false;
		builder.setMultiChoiceItems(days, selectedItems, null);
		builder.create();
		// Loads the note's flags into both the checked array and the working copy; the second
		// setMultiChoiceItems below replaces the first one.
		for (int i = 0; i < 7; i++) {
			boolean b = mNote.repeatDays[i];
			selectedItems[i] = b;
			mRepeatDays[i] = mNote.repeatDays[i];
		}
		builder.setMultiChoiceItems(days, selectedItems,
				new OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
						// Each toggle updates only the working copy and the reminder view's date
						// display; mNote changes on OK.
						mRepeatDays[which] = isChecked;
						mRemindersView.updateDate(mRepeatDays);

					}
				});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < 7; i++) {
					// OK commits all seven flags to mNote and refreshes the repeat text in the
					// reminder dialog; Cancel leaves mNote as it was.
					mNote.repeatDays[i] = mRepeatDays[i];
				}
				updateReminderDays(mAlarmRepeatDaysIndicator, mNote.repeatDays);

			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		mRepeatDialog = builder.show();

	}

	/**
	 * Lists the short names of set days with a trailing space each, for example flags 0 and 2 give
	 * days_short[0] and days_short[2]; with none set it shows the no-repeat string.
	 */
	void updateReminderDays(TextView view, boolean repeatDays[]) {
		String days[] = getResources().getStringArray(R.array.days_short);
		String display = "";
		for (int i = 0; i < repeatDays.length; i++) {
			if (repeatDays[i]) {
				display += days[i] + " ";
			}
		}
		if (TextUtils.isEmpty(display)) {
			display = getString(R.string.alarm_no_repeat);
		}
		view.setText(display);
	}

	/**
	 * Confirmation dialog that holds the activity only through a WeakReference, so the fragment
	 * does not keep it alive; mActivity must be set before onCreateDialog runs.
	 */
	public static class ConfirmUnLock extends DialogFragment {
		WeakReference<AlarmNoteActivity> mActivity;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlarmNoteActivity weakActivity = mActivity.get();
			// If the activity has been collected, the default dialog from DialogFragment is
			// returned.
			if (weakActivity != null) {
				String msg = getString(R.string.confirm_save);
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
						weakActivity);
				builder.setMessage(msg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										AlarmNoteActivity realActivity = mActivity
												.get();
										// Yes saves the editor text as a new note through
										// saveAndQuit, which finishes the activity.
										realActivity
												.saveAndQuit(realActivity.stickyView
														.mNoteEditContent
														.getText().toString());

									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// No finishes the activity without saving.
										mActivity.get().finish();
									}
								});

				return builder.create();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * Fixed seven-row list for DIALOG_MORE_OPTIONS; the data never changes, so observers are
	 * ignored and isEmpty is always false.
	 */
	class OptionsAdapter implements ListAdapter {

		@Override
		public int getCount() {

			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout option = null;
			// Reuses convertView when given and inflates a row only otherwise; icon and text are
			// set on every call so a reused row shows the right option.
			if (convertView == null) {
				option = (LinearLayout) getLayoutInflater().inflate(
						R.layout.option_list_item, null);
			} else {
				option = (LinearLayout) convertView;
			}

			ImageView icon = (ImageView) option.findViewById(R.id.icon);

			TextView optionText = (TextView) option.findViewById(R.id.option);

			if (position == 0) {
				icon.setImageResource(R.drawable.clipboard_copy3);
				optionText.setText(R.string.copy_to_clip);
			} else if (position == 1) {
				icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
				optionText.setText(R.string.reminder);
			} else if (position == 2) {
				icon.setImageResource(R.drawable.color_selection);
				optionText.setText(R.string.color);
			} else if (position == 3) {
				icon.setImageResource(R.drawable.sticky_to_image);
				optionText.setText(R.string.export_as_image);
			}
			else if (position == 4) {
				icon.setImageResource(R.drawable.text_size);
				optionText.setText(R.string.font_size);
			}
			else if (position == 5) {
				icon.setImageResource(R.drawable.font_style);
				optionText.setText(R.string.font_style);
			}

			else if (position == 6) {
				icon.setImageResource(R.drawable.labels);
				optionText.setText(R.string.labels);
			}
			return option;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

	}

}
