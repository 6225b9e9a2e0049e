/*
 * Builds its layout in code: a title, a sample line drawn at the current size, a slider and a Done
 * button. The preference key comes from the launching intent, so the same screen can edit any
 * stored size. Each slider step commits the new size at once, so preference listeners in the
 * screen behind see every change while the user drags. Done only closes the screen, because
 * nothing is left to save.
 */
package com.gs.stickit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks a text size in dip, stored at once in sticky_prefs under the key in extra "pref"
 * ("fontsizevalue", the notes' size, when absent), so the screen behind follows the slider.
 */
public class FontSizeSelectionActivity extends AppCompatActivity {

    /**
     * The slider covers sizes 12 to 48 dip, so its range is 0 to 36.
     */
    static final int MIN_SIZE = 12, MAX_SIZE = 48;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is read and set before super.onCreate so that the views built below use it.
        final SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE);
        setTheme(Utils.getTheme(prefs.getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("pref");
        final String prefKey = key != null ? key : "fontsizevalue";
        // With no stored value, the first entry of Constants.FONT_SIZES is used, both for the
        // sample and for the thumb position.
        int size = prefs.getInt(prefKey, Constants.FONT_SIZES[0]);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dip to pixels. At density 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.font_size);
        final TextView sample = new TextView(this);
        sample.setText(R.string.app_name);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        SeekBar slider = new SeekBar(this);
        slider.setMax(MAX_SIZE - MIN_SIZE);
        // Progress is the size minus the minimum: a stored 18 puts the thumb at 6. The listener is
        // attached afterwards, so this initial setProgress triggers no callback and writes
        // nothing.
        slider.setProgress(size - MIN_SIZE);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the thumb back to a size: progress 6 gives 12 + 6 = 18 dip. fromUser is
                // ignored, so a programmatic change is stored as well.
                int chosen = MIN_SIZE + progress;
                sample.setTextSize(TypedValue.COMPLEX_UNIT_DIP, chosen);
                // commit writes synchronously on every step, and change listeners fire each time.
                prefs.edit().putInt(prefKey, chosen).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(v -> finish());
        root.addView(title);
        root.addView(sample);
        root.addView(slider);
        root.addView(done);
        setContentView(root);
    }
}
