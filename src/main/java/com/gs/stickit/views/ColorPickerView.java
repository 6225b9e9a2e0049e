/*
 * Forwards one click listener to all eight colour swatches of the inflated layout; the listener
 * tells them apart by the clicked view's id.
 */
package com.gs.stickit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gs.stickit.R;

/**
 * The eight note colours (layout color_picker_new); a tap reports the swatch, color1 to color8.
 */
public class ColorPickerView extends LinearLayout {

    private static final int[] COLORS = {R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5,
            R.id.color6, R.id.color7, R.id.color8};

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(View.OnClickListener listener) {
        for (int id : COLORS) {
            // Call this only after inflation, because a missing id gives null and a
            // NullPointerException here.
            findViewById(id).setOnClickListener(listener);
        }
    }
}
