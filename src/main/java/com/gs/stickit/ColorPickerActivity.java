/*
 * Shows eight note colors that fade in one pair after another, and returns the tapped color's
 * index 0–7 in the "colorid" result extra before closing.
 */
package com.gs.stickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ColorPickerActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.color_picker);
		findViewById(R.id.color_picker).setVisibility(View.VISIBLE);
		animateColors();
		super.onCreate(savedInstanceState);
	}

	private void animateColors() {
		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);
		View note5 = findViewById(R.id.note5);
		View note6 = findViewById(R.id.note6);
		View note7 = findViewById(R.id.note7);
		View note8 = findViewById(R.id.note8);
		// Each of the four fade-ins, lasting 400, 700, 1000 and 1300 ms, is shared by two views,
		// so the pairs appear together, staggered by 300 ms.
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(400);

		Animation anim1 = new AlphaAnimation(0, 1);
		anim1.setDuration(700);

		Animation anim2 = new AlphaAnimation(0, 1);
		anim2.setDuration(1000);

		Animation anim3 = new AlphaAnimation(0, 1);
		anim3.setDuration(1300);

		yellow.startAnimation(anim);
		note5.startAnimation(anim);

		green.startAnimation(anim1);
		note6.startAnimation(anim1);

		blue.startAnimation(anim2);
		note7.startAnimation(anim2);

		pink.startAnimation(anim3);
		note8.startAnimation(anim3);
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK);
		Intent data = new Intent();
		// The indexes match the colorId branches in ExportStickyToImageActivity.applyNoteStyle: 0
		// yellow, 1 green, 2 blue, 3 pink, 4–7 note5–note8; a click from any other view returns
		// RESULT_OK with no "colorid" extra.
		switch (v.getId()) {
		case R.id.yellow:
			data.putExtra("colorid", 0);
			break;
		case R.id.green:
			data.putExtra("colorid", 1);
			break;
		case R.id.blue:
			data.putExtra("colorid", 2);
			break;
		case R.id.pink:
			data.putExtra("colorid", 3);
			break;
		case R.id.note5:
			data.putExtra("colorid", 4);
			break;
		case R.id.note6:
			data.putExtra("colorid", 5);
			break;
		case R.id.note7:
			data.putExtra("colorid", 6);
			break;
		case R.id.note8:
			data.putExtra("colorid", 7);
			break;
		}
		setResult(RESULT_OK, data);
		finish();
	}

}
