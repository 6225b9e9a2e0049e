/*
 * Shows a PIN prompt built in code by pinForm and reports through the activity result whether the
 * entry matches the "pin" stored in sticky_prefs, so the caller only checks for RESULT_OK. The
 * theme is set before super.onCreate so the views created afterwards use it.
 */
package com.gs.stickit.activity;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gs.stickit.Constants;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

/**
 * Asks for the PIN of sticky_prefs "pin": RESULT_OK when it matches, RESULT_CANCELED otherwise.
 */
public class AuthenticationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getTheme(getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        final EditText pin = pinForm(this, R.string.un_lock_note, R.string.ok);
        ((Button) pin.getTag()).setOnClickListener(v -> {
            String stored = getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getString("pin", "").trim();
            // Both values are trimmed, and an empty stored PIN never matches, so with no PIN set
            // every attempt ends in RESULT_CANCELED.
            boolean match = !stored.isEmpty() && stored.equals(pin.getText().toString().trim());
            setResult(match ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }

    /** A heading, a PIN field and a button (the field's tag), as this screen's content. */
    static EditText pinForm(AppCompatActivity activity, int heading, int button) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setText(heading);
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(activity);
        ok.setText(button);
        // The button is kept in the field's tag so a caller gets both views from the one return
        // value; onCreate reads it back to attach the click handler.
        pin.setTag(ok);
        root.addView(title);
        root.addView(pin);
        root.addView(ok);
        activity.setContentView(root);
        return pin;
    }
}
