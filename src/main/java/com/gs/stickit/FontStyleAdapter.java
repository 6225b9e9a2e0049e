package com.gs.stickit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The fonts of Constants.FONTS for a single-choice dialog, each row in its own font. Without
 * mPaid only the first eight can be chosen (image export before the upgrade).
 */
public class FontStyleAdapter extends BaseAdapter {

    static final int FREE_FONTS = 8;
    public boolean mPaid = true;
    private final Context mContext;
    private final Typeface[] mTypefaces = new Typeface[Constants.FONTS.length];

    public FontStyleAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return Constants.FONTS.length;
    }

    @Override
    public Object getItem(int position) {
        return Constants.FONTS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mPaid;
    }

    @Override
    public boolean isEnabled(int position) {
        return mPaid || position < FREE_FONTS;
    }

    /** "Default" for the platform font, else the file name without its extension. */
    static String fontName(int position) {
        String file = Constants.FONTS[position];
        return file == null ? "Default" : file.substring(0, file.lastIndexOf('.')).replace('_', ' ');
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.select_dialog_singlechoice, parent, false));
        if (mTypefaces[position] == null && Constants.FONTS[position] != null) {
            mTypefaces[position] = Typeface.createFromAsset(mContext.getAssets(), Constants.FONTS[position]);
        }
        row.setTypeface(mTypefaces[position]);
        row.setText(fontName(position));
        row.setEnabled(isEnabled(position));
        return row;
    }
}
