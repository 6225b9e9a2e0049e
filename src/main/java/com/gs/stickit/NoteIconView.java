package com.gs.stickit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A note's cell in the grids (layout note_iconview): its text, and the lock and reminder marks.
 */
public class NoteIconView extends FrameLayout {

    public ImageView mLockIndicator;
    public ImageView mReminderIndicator;
    private TextView mSnippet;

    public NoteIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSnippet = findViewById(R.id.note_snippet);
        mLockIndicator = findViewById(R.id.lock_indicator);
        mReminderIndicator = findViewById(R.id.reminder_indicator);
    }

    public void setText(CharSequence text) {
        mSnippet.setText(text);
    }

    /** The selected cell grows into place. */
    public void startEntryAnimation() {
        ScaleAnimation grow = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, getWidth() / 2f, getHeight() / 2f);
        grow.setDuration(300);
        startAnimation(grow);
    }
}
