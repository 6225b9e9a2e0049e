/*
 * Builds a note's view in code: a lock line, a frame holding the editor and a hidden read-only
 * text, a label line, and a row of buttons. Each button, the label line and every text edit call
 * send, which posts a Message with the event code and the editor's current text to the handler set
 * by setHandler. With no handler, events are dropped. updateNote fills the view from a stored
 * Note, and updateColor maps colour ids 0 to 7 onto the sticky backgrounds.
 */
package com.gs.stickit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A note on its sticky background: the editor (and a read-only view of the text for locked
 * notes), the label line, and the buttons. It tells its handler what the user does: 2 save,
 * 4 share, 5 reminder, 7 text changed, 8 more options, 9 speak, 10 labels; the text goes in obj.
 */
public class StickyView extends LinearLayout {

    /**
     * Message codes, read by handlers in switch statements; the gaps in the numbering are part of
     * the protocol.
     */
    static final int SAVE = 2, SHARE = 4, REMINDER = 5, CHANGED = 7, OPTIONS = 8, SPEAK = 9, LABELS = 10;
    /**
     * Indexed by colour id: id 0 is post_note_1 and id 7 is post_note_8.
     */
    private static final int[] BACKGROUNDS = {R.drawable.post_note_1, R.drawable.post_note_2, R.drawable.post_note_3,
            R.drawable.post_note_4, R.drawable.post_note_5, R.drawable.post_note_6, R.drawable.post_note_7,
            R.drawable.post_note_8};

    public EditText mNoteEditContent;
    public TextView mNoteView;
    public TextView mTags;
    public TextView mLockIndicator;
    public View mButtonHolder;
    public View mNoteViewHolder;
    public Handler mHandler;
    private Button mReminder;

    public StickyView(Context context) {
        this(context, null);
    }

    public StickyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12 dip converted to pixels, for example 24 px at density 2.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mLockIndicator = new TextView(context);
        mLockIndicator.setGravity(Gravity.CENTER);
        mLockIndicator.setTextColor(Color.BLACK);
        mLockIndicator.setVisibility(GONE);
        addView(mLockIndicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout holder = new FrameLayout(context);
        mNoteEditContent = new EditText(context);
        mNoteEditContent.setGravity(Gravity.TOP | Gravity.START);
        mNoteEditContent.setBackgroundColor(Color.TRANSPARENT);
        mNoteView = new TextView(context);
        mNoteView.setTextColor(Color.BLACK);
        mNoteView.setVisibility(GONE);
        // The editor fills the frame, and the read-only text lies above it in the same space,
        // hidden until other code shows it.
        holder.addView(mNoteEditContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.addView(mNoteView);
        mNoteViewHolder = holder;
        // Height 0 with weight 1 gives the frame the height left after the lock line, labels and
        // buttons.
        addView(holder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mTags = new TextView(context);
        mTags.setTextColor(Color.DKGRAY);
        mTags.setOnClickListener(v -> send(LABELS));
        addView(mTags);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setBaselineAligned(false);
        // Only the reminder button is kept, because setAlarmIndicator changes its alpha.
        mReminder = button(buttons, View.NO_ID, R.string.reminder, REMINDER);
        button(buttons, View.NO_ID, R.string.speak, SPEAK);
        button(buttons, View.NO_ID, R.string.more_options, OPTIONS);
        button(buttons, R.id.share, R.string.share, SHARE);
        // The edit button passes 0 to the helper, but its listener is replaced here, so it only
        // focuses the editor and never sends a message.
        button(buttons, R.id.edit, R.string.edit, 0).setOnClickListener(v -> mNoteEditContent.requestFocus());
        button(buttons, R.id.save, R.string.save, SAVE);
        mButtonHolder = buttons;
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called after mReminder is assigned. A new view starts with the reminder button dimmed.
        setAlarmIndicator(false);

        mNoteEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, including setText from updateNote, so a handler also
                // receives CHANGED when a stored note is loaded.
                send(CHANGED);
            }
        });
    }

    private Button button(LinearLayout row, int id, int text, final int what) {
        Button button = new Button(getContext());
        // Buttons built with View.NO_ID keep no id. Only share, edit and save can be found by
        // findViewById.
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> send(what));
        // the visible buttons share the row's width, so each lies on a narrow screen
        row.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void send(int what) {
        if (mHandler != null) {
            // Message.obtain takes the message from the shared pool. The text is read when the
            // event happens, so the handler gets the editor's content at that moment.
            Message.obtain(mHandler, what, mNoteEditContent.getText().toString()).sendToTarget();
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The sticky background of colour 0-7. */
    public void updateColor(int colorId) {
        // A colour id outside 0 to 7 leaves the current background unchanged.
        if (colorId >= 0 && colorId < BACKGROUNDS.length) setBackgroundResource(BACKGROUNDS[colorId]);
    }

    /** The legacy pager's name for updateColor. */
    public void setColorId(int colorId) {
        updateColor(colorId);
    }

    /** The reminder button stands out while the note's reminder is on. */
    public void setAlarmIndicator(boolean enabled) {
        // Full opacity for an active reminder, and half for none.
        mReminder.setAlpha(enabled ? 1f : 0.5f);
    }

    /** Shows a stored note: its text, colour and reminder mark. */
    public void updateNote(Note note, int selectionStart, int selectionEnd) {
        mNoteEditContent.setText(note.content);
        mNoteView.setText(note.content);
        int length = mNoteEditContent.length();
        // The selection is clamped to the new text length. For example, a selection of 10 to 15 on
        // an 8-character note becomes 8 to 8.
        mNoteEditContent.setSelection(Math.min(selectionStart, length), Math.min(selectionEnd, length));
        updateColor(note.colorid);
        // reminderenabled is an Integer, so null counts as off. Only a value of 1 lights the
        // button.
        setAlarmIndicator(note.reminderenabled != null && note.reminderenabled == 1);
    }
}
