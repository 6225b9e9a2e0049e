/*
 * Collects a PIN on the form that AuthenticationActivity.pinForm builds and stores the trimmed
 * text under "pin" in the preference file, then finishes with RESULT_OK; blank input shows a toast
 * and keeps the screen open.
 */
package com.gs.stickit.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gs.stickit.Constants;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

/**
 * Sets the PIN that locks notes (sticky_prefs "pin"); an empty one is refused.
 */
public class EmailSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved theme index is applied before super.onCreate so that the views created next
        // use it.
        setTheme(Utils.getTheme(getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        final EditText pin = AuthenticationActivity.pinForm(this, R.string.setup_pin, R.string.save);
        ((Button) pin.getTag()).setOnClickListener(v -> {
            // Trimming makes an input of only spaces count as empty.
            String entered = pin.getText().toString().trim();
            if (TextUtils.isEmpty(entered)) {
                Toast.makeText(this, R.string.setup_pin, Toast.LENGTH_SHORT).show();
                return;
            }
            getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).edit().putString("pin", entered).commit();
            setResult(RESULT_OK);
            finish();
        });
    }
}
