/*
 * Shows a screen holding only the themechange_info layout, with no other logic.
 */
package com.gs.stickit.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gs.stickit.R;

public class AboutActivity1 extends AppCompatActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.themechange_info);
	}
}
