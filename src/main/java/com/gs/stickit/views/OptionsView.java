package com.gs.stickit.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gs.stickit.R;

/**
 * The long-press options of a note (layout options_view). The grid shows the note options; the
 * note screens' detailed view adds font, size and labels.
 */
public class OptionsView extends LinearLayout {

    private static final int[] OPTIONS = {R.id.copy, R.id.share, R.id.delete, R.id.color, R.id.alarm, R.id.export,
            R.id.convert_qr, R.id.lock, R.id.text_size, R.id.labels, R.id.font};
    private static final int[] DETAILED = {R.id.text_size, R.id.labels, R.id.font};

    public TextView mLockStatus;
    public View mColorBg;
    private TextView mTitle;

    public OptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLockStatus = findViewById(R.id.lock);
        mColorBg = findViewById(R.id.color_bg);
        mTitle = findViewById(R.id.title_text);
        show(DETAILED, GONE);
    }

    public void setClickHandler(View.OnClickListener listener) {
        for (int id : OPTIONS) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    /** The note's text as the heading, on one line. */
    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    /** The options of an open note: font, size and labels; no delete or export. */
    public void detailedView() {
        show(DETAILED, VISIBLE);
        show(new int[]{R.id.delete, R.id.export}, GONE);
    }

    /** A hidden locked note offers only delete and unlock, and its text is not shown. */
    public void goDeleteMode() {
        show(OPTIONS, GONE);
        mTitle.setVisibility(GONE);
        show(new int[]{R.id.delete, R.id.lock, R.id.lock_line}, VISIBLE);
    }

    public void hideQrOptions() {
        show(new int[]{R.id.convert_qr}, GONE);
    }

    private void show(int[] ids, int visibility) {
        for (int id : ids) {
            findViewById(id).setVisibility(visibility);
        }
    }
}
