/*
 * Runs the screen for writing a new sticky note. The editor view sends user actions as numbered
 * messages to an inner Handler, which routes them to the copy, share, speech, reminder, color,
 * label and save flows; all of these edit one shared Note object. Font style, size and color are
 * read from the "sticky_prefs" preferences, applied again after each choice, and a preference
 * listener pushes size changes to the editor while it is open. The reminder and repeat-day pickers
 * edit working copies that reach the note only on Save or OK. Saving inserts the note, schedules
 * its alarm, maps a launching widget to it, reloads widgets and finishes; backing out with text
 * asks first.
 */
package com.gs.stickit.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.Constants;
import com.gs.stickit.DBManager;
import com.gs.stickit.FontSizeSelectionActivity;
import com.gs.stickit.FontStyleAdapter;
import com.gs.stickit.Label;
import com.gs.stickit.Note;
import com.gs.stickit.NoteItActivity;
import com.gs.stickit.R;
import com.gs.stickit.ReminderHelper;
import com.gs.stickit.StickyView;
import com.gs.stickit.Utils;
import com.gs.stickit.views.ColorPickerView;
import com.gs.stickit.views.OptionsView;
import com.gs.stickit.views.SetReminderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewNoteActivity extends BaseActivity implements View.OnClickListener,
    TextToSpeech.OnInitListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
  /**
   * Request codes for permissions and started activities, and ids for the managed dialogs built in
   * onCreateDialog.
   */
  private static final int PERMISSION_FILE_ACCESS = 14;
  private static final int MENU_COLOR_PICKER = 11;
  private static final int MENU_REMINDER = 10;
  private static final int DIALOG_MORE_OPTIONS = 104;
  private static final int DIALOG_FONT_SIZE = 103;
  private static final int ACTIVITY_FONT_SIZE = 12;
  private static final int DIALOG_FONT_STYLE = 102;
  private static final int ACTIVITY_TTS_CHECK = 13;
  private static final int ACTIVITY_TOS = 14;

  SharedPreferences mPrefs;

  TimePickerDialog mTimePickerDialog;

  DatePickerDialog mDatePickerDialog;

  SetReminderView mRemindersView;

  AlertDialog mReminderDialog;

  AlertDialog mOptionsDialog;

  View mColorPicker;

  AlertDialog mColorPickerDialog;

  /**
   * Handed to the note view in init so that the view's buttons reach this activity as Handler
   * messages.
   */
  OptionHandler mOptionHandler = new OptionHandler();
  DBManager mDbManager;
  StickyView noteView;
  /**
   * The note being composed; its content, color, labels, reminder and repeat days are filled in as
   * the user works and written to the database only in saveAndQuit.
   */
  Note mNote = new Note();
  /**
   * Working copy of the seven repeat-day flags, edited by the repeat picker and copied into
   * mNote.repeatDays only when the user presses OK there.
   */
  boolean[] mRepeatDays = new boolean[7];
  AlertDialog mRepeatDialog;

  private TextView mAlarmRepeatDaysIndicator;
  private TextToSpeech mTts;

  /**
   * Kept in a field so that onDestroy can unregister the same listener instance that was
   * registered.
   */
  SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All setup lives in init so that onCreate stays a single call.
    init();
  }

  void init() {
    setContentView(R.layout.new_note);
    // The field must be set before getDefaultLabels below, because that method reads the stored
    // "label" preference through it.
    mPrefs = getSharedPreferences("sticky_prefs", 0);
    // Also needed before getDefaultLabels, which looks up the default label in this manager's
    // cached tag list.
    mDbManager = DBManager.getIntance(this);

    // The note starts with the default label only when it was not launched from a widget, as
    // decided in getDefaultLabels.
    mNote.folders = getDefaultLabels();
    noteView = (StickyView) findViewById(R.id.note_view);
    noteView.setHandler(mOptionHandler);
    mColorPicker = findViewById(R.id.color_picker);
    /*
     * Show the save action, hide share and edit
     */
    findViewById(R.id.share).setVisibility(View.GONE);
    findViewById(R.id.edit).setVisibility(View.GONE);
    findViewById(R.id.save).setVisibility(View.VISIBLE);

    // Runs after noteView is found because it sets size, typeface and color on the editor; it also
    // copies the saved color id into mNote.
    calculateFontPrefs();
    noteView.mNoteEditContent.setTextColor(Color.BLACK);

    noteView.mNoteEditContent.requestFocus();
    // Shows the default label, if any, as hashtag text under the note.
    noteView.mTags.setText(getNoteLabels(mNote));

    Intent intent = getIntent();
    intent.getAction();
    intent.getType();
    // Text sent from another app through a share intent becomes the starting note content; an
    // empty or absent extra leaves the editor blank.
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (!TextUtils.isEmpty(text)) {
      noteView.mNoteEditContent.setText(text);
    }
    setAdHolder((ViewGroup) findViewById(R.id.ad_holder));
    // TTS (text-to-speech) related setup
    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_tts", true)) {
      checkForTts();
    }
    setupSharedPrefsListener();

    // If the terms have not been accepted, a non-cancelable error dialog is shown and its OK
    // button closes the activity.
    if (!WebViewActivity.isTOSAccepted(this)) {
      showError(getString(R.string.app_name), getString(R.string.accept_tos_main),
          getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }, null, null, false);
    }
    // Report usage of the "new_note" shortcut
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
      if (shortcutManager != null) {
        shortcutManager.reportShortcutUsed("new_note");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void showError(String title, String message, String posString,
      DialogInterface.OnClickListener clickListener, String negString,
      DialogInterface.OnClickListener negClickListener) {
    // The fields are set on the fragment directly rather than through arguments, so they are
    // present only for this first display and not after the system rebuilds the fragment.
    ErrorDialog dialog = new ErrorDialog();
    dialog.mMessage = message;
    dialog.mTitle = title;
    dialog.mActivity = new WeakReference<NewNoteActivity>(this);
    dialog.mClickListener = clickListener;
    dialog.mPosText = posString;
    dialog.mNegText = negString;
    dialog.mNegClickListener = negClickListener;
    // ErrorDialog extends the platform DialogFragment, so it must go through the platform fragment
    // manager, unlike ConfirmUnLock.
    dialog.show(getFragmentManager(), "");
  }

  @Override
  public void onBackPressed() {
    // The check uses the live editor text, so a blank note closes at once without a prompt.
    String text = noteView.mNoteEditContent.getText().toString();
    if (TextUtils.isEmpty(text)) {
      super.onBackPressed();
    } else {
      // With text present the user is asked whether to save; Yes saves and quits, No finishes
      // without saving.
      ConfirmUnLock dialog = new ConfirmUnLock();
      dialog.mActivity = new WeakReference<NewNoteActivity>(this);
      dialog.show(getSupportFragmentManager(), "");
    }
  }

  /**
   * Requests the storage permissions if they are not granted yet.
   *
   * @param function request code passed to the permission request
   * @return true if a permission request was started
   */
  private boolean requestPermission(int function) {
    // Both storage permissions must already be granted for the method to return false without
    // asking.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      return false;
    } else {
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE },
          function);
      return true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
    case PERMISSION_FILE_ACCESS: {
      // Only the first result is checked; an empty result array or a denial shows a message and
      // closes the screen.
      if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        Toast.makeText(this, getString(R.string.provide_permission_bye), Toast.LENGTH_SHORT).show();
        finish();
      }
      return;
    }
    }
  }

  void checkForTts() {

    // The activity itself receives onInit once the engine has bound; until then mTts exists but
    // may not be able to speak.
    mTts = new TextToSpeech(this, this); // TTS initialisation

  }

  private void setupSharedPrefsListener() {
    // This local variable shadows the field of the same name but reads the same "sticky_prefs"
    // file.
    SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
    mPrefs.registerOnSharedPreferenceChangeListener(
        mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

          @Override
          public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only a change to "fontsizevalue" is handled; the new value is applied in dip,
            // falling back to 18 if absent.
            if ("fontsizevalue".equals(key)) {
              noteView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                  prefs.getInt(key, 18));
            }
          }
        });
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    // Only the font style case sets this; it becomes the preselected row of that list.
    int selectedOption = 0;

    switch (id) {

    case DIALOG_MORE_OPTIONS: {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
      // With a null note the color stays 0, so the first note image is used as the icon.
      int clr = 0;
      if (mNote != null) {
        builder.setTitle(mNote.content);
        clr = mNote.colorid;
      }
      // Color ids 0 to 3 each pick a note image for the dialog icon; any higher id leaves the
      // dialog without an icon.
      if (clr == 0) {
        Drawable dwr = new BitmapDrawable(
            BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1));
        builder.setIcon(Utils.createIconThumbnail(dwr, this));
      } else if (clr == 1) {
        Drawable dwr = new BitmapDrawable(
            BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2));
        builder.setIcon(Utils.createIconThumbnail(dwr, this));
      } else if (clr == 2) {
        Drawable dwr = new BitmapDrawable(
            BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3));
        builder.setIcon(Utils.createIconThumbnail(dwr, this));
      } else if (clr == 3) {
        Drawable dwr = new BitmapDrawable(
            BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4));
        builder.setIcon(Utils.createIconThumbnail(dwr, this));
      }

      // Each row index here must match the row of the same position in OptionsAdapter, which draws
      // rows 0 to 6 in this order.
      builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          Log.d("StickyNotes", "option: " + which);
          // The dialog is removed rather than only dismissed so that the next showDialog rebuilds
          // it with the note's current title and color.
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
            // Export to image
            String noteString = mNote.content;
            // A null content becomes an empty string so the image screen always receives a string
            // extra.
            if (TextUtils.isEmpty(noteString)) {
              noteString = "";
            }
            Intent imgIntent = new Intent(NewNoteActivity.this, ExportStickyToImageActivity.class);
            imgIntent.putExtra("data", noteString);
            imgIntent.putExtra("colorid", mNote.colorid);
            startActivity(imgIntent);
            break;
          case 4:
            startActivityForResult(new Intent(NewNoteActivity.this, FontSizeSelectionActivity.class),
                NewNoteActivity.ACTIVITY_FONT_SIZE);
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

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // Canceling also removes the dialog so that it is rebuilt fresh next time.
          removeDialog(DIALOG_MORE_OPTIONS);

        }
      });
      Dialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(true);
      return dialog;
    }

    case DIALOG_FONT_SIZE: {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
      final CharSequence[] items = { getString(R.string.font_size_small),
          getString(R.string.font_size_medium), getString(R.string.font_size_large),
          getString(R.string.font_size_xlarge) };
      SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
      // The stored index, 0 by default, preselects one of the four size rows.
      int selected = mPrefs.getInt("fontsize", 0);
      builder.setTitle(R.string.font_size)
          .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // commit writes synchronously, so calculateFontPrefs on the next line reads the new
              // value.
              getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit()
                  .putInt("fontsize", which).commit();
              calculateFontPrefs();
            }
          });

      return builder.create();
    }

    case DIALOG_FONT_STYLE: {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
      SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
      selectedOption = mPrefs.getInt("fontstyle", 0);
      builder.setTitle(R.string.font_style);
      // The adapter supplies the font rows; the chosen row index is stored as "fontstyle" and
      // later used to index Constants.FONTS.
      builder.setSingleChoiceItems(new FontStyleAdapter(getApplicationContext()), selectedOption,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              dialog.dismiss();
              getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit()
                  .putInt("fontstyle", which).commit();
              calculateFontPrefs();
            }
          });
      return builder.create();
    }
    }

    // Any other id falls through to the platform, which yields no dialog.
    return super.onCreateDialog(id);
  }

  private void calculateFontPrefs() {
    SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
    // The stored style index must be a valid position in Constants.FONTS, since it is used
    // directly as an array index.
    int selected = mPrefs.getInt("fontstyle", 0);
    int fontSize = mPrefs.getInt("fontsizevalue", 18);

    noteView.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

    // The saved color becomes both the note's color and the view's background, so a new note opens
    // in the last color chosen.
    mNote.colorid = mPrefs.getInt("colorid", 0);
    noteView.updateColor(mNote.colorid);
    // A null font entry means the default typeface; otherwise the font file is loaded from the
    // app's assets.
    if (Constants.FONTS[selected] != null) {
      Typeface font = Typeface.createFromAsset(getAssets(), Constants.FONTS[selected]);
      noteView.mNoteEditContent.setTypeface(font);
    } else {
      noteView.mNoteEditContent.setTypeface(null);
    }

  }

  private void launchReminder() {
    // Notification permission is checked first and alarm scheduling second; the reminder dialog
    // opens only when both pass.
    if (!canshowNotification(this)) {
      requestNotificationPermission();
    } else if (!canScheduleAlarms()) {
      informRemindersPermission();
    } else {
      if (mNote != null) {
        long remindertime = mNote.remindertime;
        // A value of -1 means no reminder time is set, so the dialog offers one hour from now; for
        // example, 10:00 becomes 11:00, since 60 * 60 * 1000 is 3,600,000 ms.
        if (remindertime == -1)
          remindertime = System.currentTimeMillis() + (60 * 60 * 1000);
        // intValue unboxes the stored flag, so a null flag here would throw instead of counting as
        // disabled.
        boolean enabled = mNote.reminderenabled.intValue() == 1;
        showReminderDialog(remindertime, enabled);
      } else {
        showReminderDialog(System.currentTimeMillis() + (60 * 60 * 1000), true);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    switch (requestCode) {
    case MENU_REMINDER:
      if (resultCode == RESULT_OK) {
        // A missing extra gives 0 as the time and 1 as the enabled flag, so the indicator turns on
        // unless the result explicitly disables it.
        long reminderDate = intent.getLongExtra("reminder", 0);
        mNote.reminderenabled = intent.getIntExtra("reminderenabled", 1);
        mNote.remindertime = reminderDate;
        if (mNote.reminderenabled.intValue() == 1)
          noteView.setAlarmIndicator(true);
        else
          noteView.setAlarmIndicator(false);
      }
      break;
    case MENU_COLOR_PICKER:
      if (resultCode == RESULT_OK) {
        // A missing color id leaves the view unchanged but still stores -1 into the note.
        int colorid = intent.getIntExtra("colorid", -1);
        if (colorid != -1) {
          noteView.updateColor(colorid);
        }
        mNote.colorid = colorid;
      }
      break;
    case ACTIVITY_TTS_CHECK:
      // A passing voice data check creates the engine; otherwise the system screen for installing
      // voice data is opened and speech stays unavailable.
      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        // success, create the TTS instance
        mTts = new TextToSpeech(this, this);
      } else {
        // missing data, install it
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        startActivity(installIntent);
      }
      break;
    case ACTIVITY_TOS:
      // Leaving the terms screen without accepting closes the note screen with a message.
      if (resultCode == RESULT_CANCELED) {
        Toast.makeText(this, getString(R.string.accept_tos), Toast.LENGTH_SHORT).show();
        finish();
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, intent);

  }

  private void saveAndQuit(String noteString) {
    if (!TextUtils.isEmpty(noteString)) {
      // Whitespace-only text is not empty here, so it is still saved; only a null or zero-length
      // string is discarded.
      mNote.content = noteString;
      // The cast keeps only the low 32 bits of the current millisecond time as the new note's id.
      mNote.noteid = (int) System.currentTimeMillis();
      mDbManager.addNote(mNote);
      // The alarm is scheduled after the insert, which sets the created time that its request
      // code comes from. If scheduling fails, the note's reminder is stored disabled, so the
      // stored flag matches reality.
      if (mNote.reminderenabled == 1) {
        boolean isAlarmSet = ReminderHelper.addReminder(this, mNote);
        if (!isAlarmSet) {
          mNote.reminderenabled = 0;
          mDbManager.disableReminder(mNote);
        }
      }
      // The new id is returned to the caller so it can locate the added note.
      Intent intent = new Intent();
      intent.putExtra("addednoteid", mNote.noteid.intValue());
      setResult(RESULT_OK, intent);
      // This reads the same noteid assigned above, so it must run after that assignment.
      updateAppWidgetPrefs();
      Utils.reloadWidgets(this);
      Toast.makeText(this, getString(R.string.note_added), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT).show();
    }
    // The screen closes in both cases, whether the note was saved or discarded.
    finish();
  }

  @Override
  public void onClick(View clickedView) {
    // One editor collects the chosen color and commits once after the switch; updateColor also
    // commits the same value, so both writes agree.
    SharedPreferences.Editor editor = getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit();

    switch (clickedView.getId()) {
    // The eight palette buttons map in order to color ids 0 to 7, and each choice hides the inline
    // color picker again.
    case R.id.yellow:
      updateColor(0);
      editor.putInt("colorid", 0);
      mColorPicker.setVisibility(View.INVISIBLE);
      break;
    case R.id.green:
      updateColor(1);
      editor.putInt("colorid", 1);
      mColorPicker.setVisibility(View.INVISIBLE);
      break;
    case R.id.blue:
      updateColor(2);
      editor.putInt("colorid", 2);
      mColorPicker.setVisibility(View.INVISIBLE);
      break;
    case R.id.pink:
      updateColor(3);
      editor.putInt("colorid", 3);
      mColorPicker.setVisibility(View.INVISIBLE);
      break;
    case R.id.note5:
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
    }
    // An unmatched view id commits an editor with no changes.
    editor.commit();
  }

  private void copyNotetoClipBoard() {
    if (mNote != null) {
      // Copies the live editor text, not mNote.content, so unsaved typing is included.
      String noteContent = noteView.mNoteEditContent.getText().toString();
      android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(
          CLIPBOARD_SERVICE);
      Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
      clipboard.setText(noteContent);
    }
  }

  private void updateAppWidgetPrefs() {
    // Map the launching widget to the added note
    int appWidgetId = -1;
    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // A launching widget passes its id as "appwidgetid"; without it the value stays -1 and no
      // mapping is written.
      appWidgetId = extras.getInt("appwidgetid", -1);
    }
    if (appWidgetId != -1) {
      SharedPreferences.Editor editor = getSharedPreferences("widget_mappings", 0).edit();
      // The widget id, turned into a string, is the key and the new note id the value, so each
      // widget shows one note.
      editor.putInt(appWidgetId + "", mNote.noteid);
      editor.commit();
      // Clearing the cached notes list means the next reader loads it again from the database.
      mDbManager.mNotesList.clear(); // notes has been updated
    }
  }

  private void updateColor(int colorid) {
    // A -1 id skips the view update but is still persisted and stored on the note.
    if (colorid != -1) {
      noteView.updateColor(colorid);
    }
    SharedPreferences.Editor editor = getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit();
    editor.putInt("colorid", colorid);
    editor.commit();
    mNote.colorid = colorid;
  }

  /**
   * Receives actions from the note view; the message number picks the action, and messages
   * carrying text hold it in obj as a String.
   */
  class OptionHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 7:
        // Keeps mNote.content in step with the editor, which shareNote and the export option read
        // instead of the view.
        String noteContent = (String) msg.obj;
        mNote.content = noteContent;
        break;
      case 9:
        String text = (String) msg.obj;
        // The same message toggles speech: a second press while speaking stops it, and QUEUE_FLUSH
        // drops anything still queued.
        if (mTts != null) {
          if (mTts.isSpeaking()) {
            mTts.stop();
          } else {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
          }
        } else {
          // mTts is null when speech was turned off in settings or failed to start in onInit.
          Toast.makeText(NewNoteActivity.this, getString(R.string.tts_init_failed), Toast.LENGTH_SHORT)
              .show();
        }
        break;
      case 2:
        String text2 = (String) msg.obj;
        saveAndQuit(text2);
        break;
      case 3:
        copyNotetoClipBoard();
        break;
      case 8:
        showOptionsDialog();
        break;
      case 5:
        launchReminder();
        break;
      case 4:
        String shareText = (String) msg.obj;
        if (TextUtils.isEmpty(shareText)) {
          Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT)
              .show();
          // The early return skips super.handleMessage for an empty share.
          return;
        } else {
          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("text/*");
          share.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(Intent.createChooser(share, getText(R.string.share_using)));
        }
        break;
      case 6:
        showColorPicker();
        break;
      case 10:
        labelsDialog();
        break;
      }
      // The base Handler does nothing with the message, so this call only runs for completeness
      // after each handled case.
      super.handleMessage(msg);
    }
  }

  @Override
  protected void onDestroy() {
    if (mTts != null) {
      // The engine is stopped and shut down to release its binding to the speech service before
      // the activity goes away.
      mTts.stop();
      mTts.shutdown();
    }
    // Clearing the handler keeps the view from sending messages to an activity that is being
    // destroyed.
    noteView.mHandler = null;
    SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
    // Must use the same listener instance that setupSharedPrefsListener registered, which is why
    // it lives in a field.
    mPrefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

    super.onDestroy();
  }

  @Override
  public void onInit(int status) {
    // A failed start shuts the engine down and nulls the field, so later speech requests show the
    // failure message instead.
    if (status == TextToSpeech.SUCCESS) {
      try {
        Locale finalLocaleObj = Locale.getDefault();
        // The device's default locale is set only when the engine reports it usable; otherwise the
        // engine keeps its own default language.
        int loadStatus = mTts.isLanguageAvailable(finalLocaleObj);
        // use the default locale when it is supported
        if (loadStatus != TextToSpeech.LANG_MISSING_DATA
            && loadStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
          mTts.setLanguage(finalLocaleObj);
        }
      } catch (Exception e) {
        e.printStackTrace();
        mTts.shutdown();
        mTts = null;
      }
    } else {
      mTts.shutdown();
      mTts = null;
    }
  }

  void shareNote() {
    // Uses mNote.content, which the handler updates from the view, rather than reading the editor
    // directly.
    String text = mNote.content;
    if (TextUtils.isEmpty(text)) {
      Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT)
          .show();
    } else {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/*");
      share.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(Intent.createChooser(share, getText(R.string.share_using)));
    }
  }

  private void labelsDialog() {
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    final List<Label> labels = mDbManager.mTagsList;
    final int labelCount = labels.size();
    // Two parallel arrays are built so that row j shows label j and starts checked when the note
    // already holds that label's id.
    String[] names = new String[labelCount];
    boolean[] items = new boolean[labelCount];
    for (int j = 0; j < labelCount; j++) {
      Label label = labels.get(j);
      names[j] = label.name;
      items[j] = false;
      for (Integer folderid : mNote.folders) {
        if (folderid == label.id) {
          items[j] = true;
          break;
        }
      }
    }
    builder.setTitle(R.string.labels).setCancelable(true)
        .setMultiChoiceItems(names, items, new DialogInterface.OnMultiChoiceClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // The row index addresses the same tag list the rows were built from, so the list must
            // not change while the dialog is open.
            Label label = mDbManager.mTagsList.get(which);
            if (isChecked) {
              mNote.folders.add(label.id);
            } else {
              // The cast makes List.remove take an object and remove by value; an int argument
              // would remove by position instead.
              mNote.folders.remove((Integer) label.id);
            }
          }
        })
        .setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
    AlertDialog alert = builder.create();
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        noteView.mTags.setText(getNoteLabels(mNote));

      }
    });
    Window window = alert.getWindow();
    window.setSoftInputMode(16);
    alert.show();

  }

  private String getNoteLabels(Note note) {
    // Produces each matching label as "#name " in tag list order, so two labels give "#a #b " with
    // a trailing space and none gives an empty string.
    String tags = "";
    for (Label folder : mDbManager.mTagsList) {
      if (note.folders.contains(folder.id)) {
        tags += "#" + folder.name + " ";
      }
    }
    return tags;
  }

  private ArrayList<Integer> getDefaultLabels() {
    Intent intent = getIntent();
    int appWidgetId = intent.getIntExtra("appwidgetid", -1);
    ArrayList<Integer> defaultLabels = new ArrayList<Integer>();
    // A default label is added only for a launch without a widget and only once the tag list is
    // loaded; otherwise the list stays empty.
    if (appWidgetId == -1 && mDbManager.mTagsList != null) {
      // The stored "label" preference, default 0, names the preferred label; it is added only if a
      // label with that id still exists.
      Integer labelID = mPrefs.getInt("label", 0);
      for (Label label : mDbManager.mTagsList) {
        if (label.id == labelID) {
          defaultLabels.add(label.id);
          // At most one default label is added, since the loop stops at the first match.
          break;
        }
      }
    }
    return defaultLabels;
  }

  void showReminderDialog(long time, boolean enabled) {
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    // Each call inflates a new reminder view and replaces the previous one in the field that
    // onDateSet and onTimeSet use.
    mRemindersView = (SetReminderView) getLayoutInflater().inflate(R.layout.set_reminder_view, null);
    mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;
    if (mNote != null) {
      mRemindersView.findViewById(R.id.color_bg).setBackgroundColor(
          getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
      // Loads the note's repeat days into the working copy so that edits can be discarded if the
      // dialog is canceled.
      for (int i = 0, len = mRepeatDays.length; i < len; i++) {
        mRepeatDays[i] = mNote.repeatDays[i];
      }
    }

    // updateDisplay must run first, because the date and time pickers below are seeded from the
    // year, month, day, hour and minute fields it fills.
    mRemindersView.updateDisplay(time, enabled, mRepeatDays);

    mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme, this, mRemindersView.mYear,
        mRemindersView.mMonth, mRemindersView.mDay);
    // The last argument false selects a 12-hour clock in the time picker.
    mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme, this, mRemindersView.mHour,
        mRemindersView.mMinute, false);

    mRemindersView.mTime.setOnClickListener(new View.OnClickListener() { // Time setting
          @Override
          public void onClick(View v) {

            mTimePickerDialog.show();
          }
        });
    mRemindersView.mDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        mDatePickerDialog.show();
      }
    });
    mRemindersView.mCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mReminderDialog.dismiss();
      }
    });
    mRemindersView.mSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Save copies the view's enabled switch and time into the note; the alarm itself is
        // scheduled later, only when the note is saved.
        boolean enabled = mRemindersView.isReminderEnabled();
        long date = mRemindersView.getTime();
        updateReminders(enabled, date);
        mReminderDialog.dismiss();
      }
    });
    mRemindersView.mRepeatDays.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showRepeatPicker();
      }
    });
    TextView title = (TextView) mRemindersView.findViewById(R.id.title_text);
    title.setTypeface(null);
    builder.setView(mRemindersView);
    mReminderDialog = builder.create();
    // A fully transparent background lets the custom view draw its own shape.
    mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    mReminderDialog.show();
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // The working repeat days are passed along so the view can work out the next date on which the
    // reminder fires.
    mRemindersView.onDateSet(view, year, monthOfYear, dayOfMonth, mRepeatDays);
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    mRemindersView.onTimeSet(view, hourOfDay, minute, mRepeatDays);

  }

  private void updateReminders(boolean enabled, long reminderTime) {

    // Only the note fields and the alarm indicator change here; nothing is scheduled until
    // saveAndQuit.
    mNote.reminderenabled = enabled ? 1 : 0;
    mNote.remindertime = reminderTime;
    if (mNote.reminderenabled.intValue() == 1)
      noteView.setAlarmIndicator(true);
    else
      noteView.setAlarmIndicator(false);
  }

  void showColorPicker() {
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    ColorPickerView view = (ColorPickerView) getLayoutInflater().inflate(R.layout.color_picker_new, null);
    if (mNote != null) {
      // The picker background shows the note's current color.
      view.findViewById(R.id.color_bg).setBackgroundColor(
          getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
    }
    view.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses first, then maps color2 to color8 to ids 1 to 7; color1 or any other id leaves
        // the default id 0.
        mColorPickerDialog.dismiss();
        int index = 0;
        switch (v.getId()) {
        case R.id.color2:
          index = 1;
          break;
        case R.id.color3:
          index = 2;
          break;
        case R.id.color4:
          index = 3;
          break;
        case R.id.color5:
          index = 4;
          break;
        case R.id.color6:
          index = 5;
          break;
        case R.id.color7:
          index = 6;
          break;
        case R.id.color8:
          index = 7;
          break;
        }
        updateColor(index);
      }
    });

    builder.setView(view);
    mColorPickerDialog = builder.create();
    mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    mColorPickerDialog.show();
  }

  void showOptionsDialog() {
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    OptionsView view = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
    // The detailed layout of the options view is used, and the lock entries are hidden below
    // because a note that has not been saved yet cannot be locked.
    view.detailedView();
    view.findViewById(R.id.color_bg).setBackgroundColor(
        getResources().getColor(NoteItActivity.COLOR_PICK_BG[mNote.colorid]));
    view.setClickHandler(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mOptionsDialog.dismiss();
        switch (v.getId()) {
        case R.id.text_size:
          NewNoteActivity.this.startActivityForResult(
              new Intent(NewNoteActivity.this, FontSizeSelectionActivity.class),
              ACTIVITY_FONT_SIZE);
          break;
        case R.id.share:
          shareNote();
          break;
        case R.id.color:
          showColorPicker();
          break;
        case R.id.copy:
          copyNotetoClipBoard();
          break;
        case R.id.alarm:
          launchReminder();
          break;
        case R.id.labels:
          labelsDialog();
          break;
        case R.id.convert_qr:
          if (mNote != null) {
            // The QR code is made from the live editor text, not from mNote.content.
            String text = noteView.mNoteEditContent.getText().toString();
            convertQR(text);
          }
          break;
        case R.id.font:
          showDialog(DIALOG_FONT_STYLE);
          break;
        }
      }

    });

    builder.setView(view);
    view.findViewById(R.id.lock).setVisibility(View.GONE);
    view.findViewById(R.id.lock_line).setVisibility(View.GONE);

    mOptionsDialog = builder.create();
    mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    mOptionsDialog.show();
  }

  void setupInhouseAd() {

    // The click handler is attached only when the layout contains the placeholder ad view.
    View adv = findViewById(R.id.dummy_ad);
    if (adv != null) {
      adv.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View clickedView) {
          NoteItActivity.launchMoney(NewNoteActivity.this);
        }
      });

    }
  }

  void showRepeatPicker() {
    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle(R.string.repeat);

    final CharSequence[] items = getResources().getStringArray(R.array.days);

    // All seven boxes start unchecked and are then overwritten from the note's repeat days before
    // the final list is set.
    final boolean[] checkedItems = new boolean[7];
    checkedItems[0] = false;
    checkedItems[1] = false;
    checkedItems[2] = false;
    checkedItems[3] = false;
    checkedItems[4] = false;
    checkedItems[5] = false;
    checkedItems[6] = false;
    builder.setMultiChoiceItems(items, checkedItems, null);
    builder.create();
    for (int i = 0; i < 7; i++) {
      checkedItems[i] = mNote.repeatDays[i];
      // The working copy is reset from the note, so toggles from an earlier picker closed without
      // OK start over here.
      mRepeatDays[i] = mNote.repeatDays[i];
    }
    builder.setMultiChoiceItems(items, checkedItems,
        new android.content.DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Each toggle updates the working copy and at once recomputes the date shown in the
            // reminder view.
            mRepeatDays[which] = isChecked;
            mRemindersView.updateDate(mRepeatDays);
          }
        });
    builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        for (int i = 0; i < 7; i++) {
          // OK copies the working flags into the note and refreshes the repeat-days text in the
          // reminder dialog.
          mNote.repeatDays[i] = mRepeatDays[i];
        }
        updateReminderDays(mAlarmRepeatDaysIndicator, mNote.repeatDays);
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    mRepeatDialog = builder.show();
  }

  /**
   * The days array and the short day name array are indexed alike, so days must not be longer than
   * that resource array.
   */
  void updateReminderDays(TextView displayView, boolean[] days) {
    String[] daySort = getResources().getStringArray(R.array.days_short);
    String selectedDays = "";
    for (int i = 0; i < days.length; i++) {
      // Each checked day adds its short name and a space; for example, with only days 0 and 2
      // checked the text is the first and third short names, each followed by a space.
      if (days[i]) {
        selectedDays += daySort[i] + " ";
      }
    }
    displayView
        .setText(TextUtils.isEmpty(selectedDays) ? getString(R.string.alarm_no_repeat) : selectedDays);
  }

  public static class ErrorDialog extends DialogFragment {
    WeakReference<NewNoteActivity> mActivity;
    String mTitle;
    String mMessage;
    String mPosText;
    String mNegText;
    DialogInterface.OnClickListener mClickListener = null;
    DialogInterface.OnClickListener mNegClickListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // mActivity is null when the system recreated this dialog, as after a rotation.
      NewNoteActivity activity = mActivity == null ? null : mActivity.get();
      if (activity != null) {
        // A missing positive label defaults to the platform's OK text; the title and the negative
        // button are added only when given.
        if (TextUtils.isEmpty(mPosText)) {
          mPosText = getString(android.R.string.ok);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(mPosText, mClickListener);
        if (!TextUtils.isEmpty(mTitle))
          builder.setTitle(mTitle);
        if (!TextUtils.isEmpty(mNegText))
          builder.setNegativeButton(mNegText, mNegClickListener);
        return builder.create();
      }
      // Without a live activity the base fragment builds its default dialog.
      return super.onCreateDialog(savedInstanceState);
    }
  }

  public static class ConfirmUnLock extends androidx.fragment.app.DialogFragment {
    WeakReference<NewNoteActivity> mActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // After the system recreates this fragment the reference is null, so a default dialog is
      // returned instead of the save prompt.
      if (mActivity == null || mActivity.get() == null)
        return super.onCreateDialog(savedInstanceState);
      NewNoteActivity activity = mActivity.get();
      String mMessage = getString(R.string.confirm_save);

      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

              // Yes saves the current editor text and closes the screen through saveAndQuit.
              NewNoteActivity activity = mActivity.get();
              activity.saveAndQuit(activity.noteView.mNoteEditContent.getText().toString());
            }
          }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

              // No finishes the activity without saving anything.
              mActivity.get().finish();
            }
          });
      return builder.create();
    }
  }

  /**
   * Serves the fixed rows of the more-options dialog; its row order must match the index switch in
   * onCreateDialog.
   */
  class OptionsAdapter implements ListAdapter {
    /**
     * Seven rows, positions 0 to 6; a larger count would draw rows with the default layout text
     * and no icon set.
     */
    int length = 7;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout view = null;
      // Reuses a recycled row when the list provides one, otherwise inflates a new row.
      if (convertView == null) {
        view = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
      } else {
        view = (LinearLayout) convertView;
      }
      ImageView icon = (ImageView) view.findViewById(R.id.icon);
      TextView option = (TextView) view.findViewById(R.id.option);
      if (position == 0) {
        icon.setImageResource(R.drawable.clipboard_copy3);
        option.setText(R.string.copy_to_clip);
      } else if (position == 1) {
        icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
        option.setText(R.string.reminder);
      } else if (position == 2) {
        icon.setImageResource(R.drawable.color_selection);
        option.setText(R.string.color);
      } else if (position == 3) {
        icon.setImageResource(R.drawable.sticky_to_image);
        option.setText(R.string.export_as_image);
      } else if (position == 4) {
        icon.setImageResource(R.drawable.text_size);
        option.setText(R.string.font_size);
      } else if (position == 5) {
        icon.setImageResource(R.drawable.font_style);
        option.setText(R.string.font_style);
      } else if (position == 6) {
        icon.setImageResource(R.drawable.labels);
        option.setText(R.string.labels);
      }

      return view;
    }

    @Override
    public int getCount() {
      return length;
    }

    @Override
    public Object getItem(int position) {
      // No item objects or ids are given, since the dialog's click listener works only from the
      // row position.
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
