/*
 * Shows a screen of credit lines read from a string-array resource, each as a black TextView with
 * web URLs linkified, under a toolbar whose up button closes the screen. The theme is chosen from
 * the "theme" preference before the layout is built.
 */
package com.gs.stickit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CreditsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the chosen style applies
        // to the views inflated from the layout.
        setTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credits);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity and reports the item handled; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout ll = (LinearLayout) findViewById(R.id.credits_holder);
        Resources r = getResources();
        Typeface handDrawnTypeface = Typeface.createFromAsset(getAssets(),
                "hand_drawn.ttf");

        //For getting credits from XML
        String[] creditsList = r.getStringArray(R.array.credits_list);
        for (int i = 0; i < creditsList.length; i++) {
            TextView textView = new TextView(this);
            textView.setText(creditsList[i]);
            textView.setLinkTextColor(Color.BLACK);
            textView.setTextColor(Color.BLACK);
            // Only web URLs in each credit line are marked as links.
            Linkify.addLinks(textView, Linkify.WEB_URLS);

            ll.addView(textView);
        }
    }

    private void setTheme() {

        int theme = getSharedPreferences(Constants.PREFERENCE_FILE,
                Context.MODE_PRIVATE).getInt("theme", 0);

        // An index outside 0–4 matches none of these checks and gets only the Utils.getTheme style
        // below.
        if (theme == 0) setTheme(R.style.NewAppTheme1);
        if (theme == 1) setTheme(R.style.NewAppTheme2);
        if (theme == 2) setTheme(R.style.NewAppTheme3);
        if (theme == 3) setTheme(R.style.NewAppTheme4);
        if (theme == 4) setTheme(R.style.NewAppTheme5);

        int mTheme = Utils.getTheme(theme);
        setTheme(mTheme);
        // Index 2 gets one more style applied after the Utils.getTheme one.
        if (theme == 2)
            setTheme(R.style.PreferenceScreen);

    }
}
