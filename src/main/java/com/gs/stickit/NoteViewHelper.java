/*
 * Holds the parts of the pager screen for viewing notes. NotePagerAdapter builds one StickyView
 * per note and turns the page buttons' messages into activity calls. The listeners for the
 * numbered dialogs (101 delete, 102 font style, 103 font size, 104 colour) write to the activity
 * or to sticky_prefs. NotesLoader and NotesLoadedReceiver reload NoteStore off the main thread,
 * then rebuild the pager on the same note. All these parts share the activity's fields notes,
 * currentNote, pagerAdapter and notePager. The note identified by the intent extra is the one to
 * edit, and -1 means a new note with a single page.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The legacy pager screen's helpers (NoteViewActivity): its pages, dialogs' listeners, loading
 * and saving, over the same DBManager data as the main screen.
 */
class NoteViewHelper {

    /**
     * The screen whose fields every page and listener here reads and writes.
     */
    final NoteViewActivity mActivity;

    NoteViewHelper(NoteViewActivity activity) {
        mActivity = activity;
    }

    /** Redraws every page, staying on the current one. */
    static void refreshPages(NoteViewActivity activity) {
        // The position is read before the adapter is replaced. A new adapter makes the pager
        // recreate every page, so the current font settings are applied. The jump back is done
        // without animation.
        int position = activity.notePager.getCurrentItem();
        activity.pagerAdapter = new NotePagerAdapter(activity);
        activity.notePager.setAdapter(activity.pagerAdapter);
        activity.notePager.setCurrentItem(position, false);
    }
}

/**
 * One StickyView page per note, or a single blank page for a new note. A page's buttons act on the
 * current note: save, share, reminder, speak, and more options (colour, font style and size, copy).
 */
class NotePagerAdapter extends PagerAdapter {

    private final NoteViewActivity mActivity;
    private final Handler mHandler;

    NotePagerAdapter(final NoteViewActivity activity) {
        mActivity = activity;
        // Bound to the main looper, so every page message is handled on the UI thread even when it
        // is posted from elsewhere. Each message carries the editor's text in obj.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = (String) msg.obj;
                switch (msg.what) {
                    case StickyView.CHANGED:
                        // Only a new note keeps its typed text in the activity. instantiateItem
                        // reads newNoteText back, so a rebuilt pager does not lose the draft.
                        // Stored notes ignore CHANGED.
                        if (activity.getNoteIdExtra() == -1) activity.newNoteText = text;
                        break;
                    case StickyView.SAVE:
                        activity.saveNoteText(text);
                        break;
                    case StickyView.SHARE:
                        activity.shareNote();
                        break;
                    case StickyView.REMINDER:
                        activity.openReminder();
                        break;
                    case StickyView.SPEAK:
                        // QUEUE_FLUSH cuts off any speech still playing. Until the activity sets
                        // tts, the button does nothing.
                        if (activity.tts != null) activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        break;
                    case StickyView.OPTIONS:
                        showOptions();
                        break;
                }
            }
        };
    }

    private void showOptions() {
        String[] options = {mActivity.getString(R.string.color), mActivity.getString(R.string.font_style),
                mActivity.getString(R.string.font_size), mActivity.getString(R.string.copy_to_clip)};
        new AlertDialog.Builder(mActivity).setItems(options, (dialog, which) -> {
            // Option 3 copies the text. The others map to dialog ids: 0 gives colour 104, 1 gives
            // 101 + 1 = 102 (font style), and 2 gives 103 (font size).
            if (which == 3) {
                mActivity.copyNoteText();
            } else {
                // removeDialog drops the cached managed dialog, so showDialog builds it again from
                // the current state instead of reusing the old one.
                mActivity.removeDialog(which == 0 ? 104 : 101 + which);
                mActivity.showDialog(which == 0 ? 104 : 101 + which);
            }
        }).show();
    }

    @Override
    public int getCount() {
        // A new note always has exactly one page. Otherwise there is one page per entry of
        // activity.notes, which must stay aligned with the positions used below.
        return mActivity.getNoteIdExtra() == -1 ? 1 : mActivity.notes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StickyView page = new StickyView(mActivity);
        page.setHandler(mHandler);
        // The pager pages are always editable, so the edit button is hidden.
        page.findViewById(R.id.edit).setVisibility(View.GONE);
        page.mNoteEditContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mActivity.fontSize);
        // fontStyle indexes Constants.FONTS. A null entry means the platform font, given to
        // setTypeface as null. A Typeface is loaded from the assets for each page that is built.
        String font = Constants.FONTS[mActivity.fontStyle];
        page.mNoteEditContent.setTypeface(font == null ? null : Typeface.createFromAsset(mActivity.getAssets(), font));
        if (mActivity.getNoteIdExtra() == -1) {
            page.mNoteEditContent.setText(mActivity.newNoteText);
            // A new note takes the colour chosen for it, or the stored default "colorid" (0 when
            // absent) before any colour is chosen.
            page.updateColor(mActivity.currentNote != null ? mActivity.currentNote.colorId
                    : mActivity.getSharedPreferences("sticky_prefs", 0).getInt("colorid", 0));
        } else {
            // Position and list index are the same, so the pages follow the order of
            // activity.notes.
            NoteState note = mActivity.notes.get(position);
            page.mNoteEditContent.setText(note.text);
            page.updateColor(note.colorId);
            // Only a value of exactly 1 lights the reminder button. A new note's page keeps the
            // dimmed state that StickyView starts with.
            page.setAlarmIndicator(note.reminderEnabled == 1);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the page view itself as the key, so the same object is removed
        // here and compared in isViewFromObject.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/** The eight note colours for dialog 104. */
class NoteColorAdapter extends BaseAdapter {

    private final Context mContext;

    NoteColorAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // One row per entry of NoteItActivity.COLOR_PICK_BG. The row position is the colour id
        // that NoteColorSelectListener passes on.
        return NoteItActivity.COLOR_PICK_BG.length;
    }

    @Override
    public Object getItem(int position) {
        return NoteItActivity.COLOR_PICK_BG[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView != null ? (TextView) convertView : new TextView(mContext);
        // Each row is a plain swatch with no text, 48 dip high (96 px at density 2.0), and filled
        // with that colour resource.
        row.setMinHeight((int) (48 * mContext.getResources().getDisplayMetrics().density));
        row.setBackgroundColor(mContext.getResources().getColor(NoteItActivity.COLOR_PICK_BG[position]));
        return row;
    }
}

/** Moves the current note to the trash and hands its id back as "deletednoteid". */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private final NoteViewActivity mActivity;

    DeleteConfirmListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NoteState current = mActivity.currentNote;
        // A note that was never stored has nothing to delete, so the click does nothing.
        if (current == null || current.id == -1) return;
        Note note = NoteStore.getInstance(mActivity).find(current.id);
        if (note != null) {
            // The reminder is removed before the note is deleted, while the Note object still
            // holds its reminder data.
            ReminderHelper.removeReminder(mActivity, note);
            DBManager.getIntance(mActivity).deleteNote(note);
        }
        // The result still carries the id when no stored note was found, so the caller can drop
        // the entry either way.
        mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("deletednoteid", current.id.intValue()));
        mActivity.finish();
    }
}

class DeleteCancelListener implements DialogInterface.OnClickListener {

    DeleteCancelListener(NoteViewActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only closes the dialog. The constructor's argument is not kept.
        dialog.dismiss();
    }
}

class NoteColorSelectListener implements DialogInterface.OnClickListener {

    private final NoteViewActivity mActivity;

    NoteColorSelectListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's position is the colour id. removeDialog follows, so the next colour dialog
        // is built from scratch.
        mActivity.applyColorId(which);
        mActivity.removeDialog(104);
    }
}

class NoteDialogCancelListener implements DialogInterface.OnCancelListener {

    private final NoteViewActivity mActivity;

    NoteDialogCancelListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing the colour dialog with back also drops it from the managed dialogs.
        mActivity.removeDialog(104);
    }
}

/** Font style 102: stores "fontstyle"; the pages follow through PrefsChangeListener2. */
class FontStyleSelectListener2 implements DialogInterface.OnClickListener {

    private final NoteViewActivity mActivity;

    FontStyleSelectListener2(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list position is the index into Constants.FONTS. commit is synchronous, and the
        // change listener redraws the pages.
        mActivity.getSharedPreferences("sticky_prefs", 0).edit().putInt("fontstyle", which).commit();
        dialog.dismiss();
    }
}

/** Font size 103: stores the chosen size's index ("fontsize") and its size ("fontsizevalue"). */
class FontSizeSelectListener implements DialogInterface.OnClickListener {

    private final NoteViewActivity mActivity;

    FontSizeSelectListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index and the size go into one commit. PrefsChangeListener2 reacts to the
        // "fontsizevalue" key, so, for example, position 1 redraws the pages at FONT_SIZES[1].
        mActivity.getSharedPreferences("sticky_prefs", 0).edit().putInt("fontsize", which)
                .putInt("fontsizevalue", Constants.FONT_SIZES[which]).commit();
        dialog.dismiss();
    }
}

/** Reloads the notes off the main thread, then tells the screen (NOTES_LOADED). */
class NotesLoader implements Runnable {

    private final NoteViewActivity mActivity;

    NotesLoader(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
        // getInstance always runs reload, which may load DBManager synchronously. This is why it
        // runs as a Runnable off the main thread.
        NoteStore.getInstance(mActivity);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(DBManager.ACTION_NOTES_LOADED));
    }
}

/** Loaded notes refresh the pages on the same note; a ringing reminder is stopped. */
class NotesLoadedReceiver extends BroadcastReceiver {

    private final NoteViewActivity mActivity;

    NotesLoadedReceiver(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same receiver takes the reminder-playing action too. It answers by asking for the
        // alert to stop, then returns without touching the pages.
        if (Constants.REMINDER_PLAYING.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.REMINDER_STOP_ALERT_ACTION));
            return;
        }
        // The screen takes its own copy of the store's list, so later additions to NoteStore.notes
        // do not shift the pager's positions.
        mActivity.notes = new java.util.ArrayList<NoteState>(NoteStore.getInstance(mActivity).notes);
        if (mActivity.currentNote != null) mActivity.selectNoteById(mActivity.currentNote.id);
        // The position is looked up before the new adapter is set. When it is -1, the pager stays
        // at its default first page.
        int position = mActivity.findCurrentNotePosition();
        mActivity.pagerAdapter = new NotePagerAdapter(mActivity);
        mActivity.notePager.setAdapter(mActivity.pagerAdapter);
        if (position != -1) mActivity.notePager.setCurrentItem(position, false);
    }
}

class DeleteClickListener implements View.OnClickListener {

    private final NoteViewActivity mActivity;

    DeleteClickListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.showDialog(101);
    }
}

/** The delete button's background lights up while pressed. */
class DeleteTouchListener implements View.OnTouchListener {

    private final NoteViewActivity mActivity;

    DeleteTouchListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN dims the background. Any other action, including the finger lifting,
        // restores full opacity.
        boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;
        mActivity.deleteButtonBg.setAlpha(pressed ? 0.5f : 1f);
        // Returning false leaves the event unconsumed, so the click listener still receives it and
        // shows dialog 101.
        return false;
    }
}

/** The page shown is the current note. */
class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final NoteViewActivity mActivity;

    PageChangeListener(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // A new note has a single page and no list entry, so nothing changes. The size check
        // protects against a position beyond a shorter list.
        if (mActivity.getNoteIdExtra() != -1 && position < mActivity.notes.size()) {
            mActivity.currentNote = mActivity.notes.get(position);
            mActivity.saveWidgetMapping();
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

/** A new font style or size redraws the pages. */
class PrefsChangeListener2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final NoteViewActivity mActivity;

    PrefsChangeListener2(NoteViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to "fontsize" alone is ignored. The size listener writes "fontsizevalue" in the
        // same commit.
        if ("fontstyle".equals(key) || "fontsizevalue".equals(key)) {
            mActivity.loadFontPrefs();
            NoteViewHelper.refreshPages(mActivity);
        }
    }
}

/** Saves the current note's text, colour and reminder, and schedules or cancels its reminder. */
class NoteUpdateThread extends Thread {

    private final Context mContext;
    private final NoteState mState;

    NoteUpdateThread(NoteViewActivity activity) {
        mContext = activity.getApplicationContext();
        // The current note is captured when the thread is created, so a page change before run()
        // does not change which note is saved.
        mState = activity.currentNote;
    }

    @Override
    public void run() {
        // find returns DBManager's own Note when it holds one. The state is written into that
        // shared object, and the main screen sees the change too.
        Note note = NoteStore.getInstance(mContext).find(mState.id);
        if (note == null) return;
        // The state is copied onto the note first, so updateNote and the reminder both use the new
        // values.
        mState.applyTo(note);
        DBManager.getIntance(mContext).updateNote(mContext, note);
        ReminderHelper.addReminder(mContext, note);
    }
}

/** The old banner's listener; the stand-in banner reports nothing. */
class NoteAdListener implements com.google.ads.AdListener {

    NoteAdListener(NoteViewActivity activity) {
    }
}
