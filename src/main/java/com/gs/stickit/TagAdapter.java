/*
 * Feeds the drawer's label list from mTags, which the caller fills along with mLayoutInflater and
 * both typefaces before the list asks for rows. Each row is the platform's single-line item
 * showing the label's name and its note count, and the row whose label id equals mCurrentSelection
 * is drawn bold in mSelectedFont while the others use mFont.
 */
package com.gs.stickit;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The labels in the main screen's drawer, each with its note count; the chosen one
 * (mCurrentSelection, a label id, 0 for "All") stands out.
 */
class TagAdapter extends BaseAdapter {

    Typeface mFont;
    Typeface mSelectedFont;
    LayoutInflater mLayoutInflater;
    int mCurrentSelection;
    ArrayList<Label> mTags = new ArrayList<Label>();

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public Object getItem(int position) {
        return mTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTags.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        Label label = mTags.get(position);
        row.setText(label.name + "  (" + label.notecount + ")");
        // Ids are compared, not positions, so the highlight stays on the same label if mTags is
        // reordered, and a recycled row is restyled each time.
        boolean selected = label.id == mCurrentSelection;
        row.setTypeface(selected ? mSelectedFont : mFont, selected ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
