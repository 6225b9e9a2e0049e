/*
 * Lets the user pick a date and time for a note's reminder and switch it on or off, then returns
 * the choice as "reminder" in epoch milliseconds with seconds zeroed and "reminderenabled" as 1 or
 * 0. The picked moment lives in five int fields that the picker callbacks update, and every check
 * and label rebuilds them into a Calendar. initViews seeds those fields and builds both picker
 * dialogs, which onCreateDialog later hands back. A time in the past shows a warning, and it
 * blocks saving only while the toggle is on.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderActivity extends Activity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {

	/**
	 * month is 0-based as in Calendar, and hour runs from 0 to 23.
	 */
	private int day, month, year;

	private int hour, minute;

	Button timeButton, dateButton;
	ToggleButton reminderToggle;
	DatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;
	View timePassedView;

	/**
	 * Only fields down to the minute are set, so seconds and milliseconds come from the current
	 * time, and a reminder for the current minute can count as past.
	 */
	private boolean isInPast() {
		Calendar targetDate = Calendar.getInstance();
		targetDate.set(year, month, day, hour, minute);
		return (targetDate.getTimeInMillis() < System.currentTimeMillis());
	}

	private void updateDateButton() {
		Calendar targetDate = Calendar.getInstance();
		targetDate.set(year, month, day, hour, minute);
		Date date = targetDate.getTime();
		// The pattern covers the month and day only, and the year is appended after a space.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
		dateButton.setText(dateFormat.format(date) + " " + year);
		if (isInPast()) {
			timePassedView.setVisibility(View.VISIBLE);
		} else {
			timePassedView.setVisibility(View.INVISIBLE);
		}
	}

	private void updateTimeButton() {
		Calendar targetDate = Calendar.getInstance();
		targetDate.set(year, month, day, hour, minute);
		Date date = targetDate.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
		timeButton.setText(dateFormat.format(date));

	}

	public void initViews() {
		timePassedView = findViewById(R.id.time_passed);
		timeButton = (Button) findViewById(R.id.time_picker);
		dateButton = (Button) findViewById(R.id.date_picker);
		reminderToggle = (ToggleButton) findViewById(R.id.onoff);
		int reminderEnabled = 0;
		// Default of ten minutes from now, used when no extras arrive or when "reminder" is -1.
		Long reminder = System.currentTimeMillis() + 10 * 60 * 1000l;
		if (getIntent().getExtras() != null) {

			reminder = getIntent().getExtras().getLong("reminder", -1);
			reminder = (reminder == -1 ? System.currentTimeMillis() + 10 * 60
					* 1000l : reminder);

			// The reminder is off unless the caller says otherwise.
			reminderEnabled = getIntent().getIntExtra("reminderenabled", 0);

		} else {
			Log.d("ReminderActivity", " not received anything in extras ");
		}
		Log.d("ReminderActivity", " reminderenabled: " + reminderEnabled
				+ " reminder: " + reminder);

		Calendar scheduledDate = Calendar.getInstance();
		scheduledDate.setTimeInMillis(reminder);
		scheduledDate.getTime();

		day = scheduledDate.get(Calendar.DAY_OF_MONTH);
		month = scheduledDate.get(Calendar.MONTH);
		year = scheduledDate.get(Calendar.YEAR);
		hour = scheduledDate.get(Calendar.HOUR_OF_DAY);
		minute = scheduledDate.get(Calendar.MINUTE);

		Log.d("ReminderActivity", " day: " + day + " month: " + month
				+ " year: " + year + " hour: " + hour + " minute: " + minute);
		updateDateButton();
		updateTimeButton();
		if (reminderEnabled == 1) {
			reminderToggle.setChecked(true);
		}
		// The constructor values are replaced right away by the picked date and time.
		datePickerDialog = new DatePickerDialog(ReminderActivity.this,
				ReminderActivity.this, 2012, 1, 1);
		datePickerDialog.updateDate(year, month, day);
		timePickerDialog = new TimePickerDialog(ReminderActivity.this,
				ReminderActivity.this, 1, 1, false);
		timePickerDialog.updateTime(hour, minute);

		if (isInPast()) {
			timePassedView.setVisibility(View.VISIBLE);
		} else {
			timePassedView.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date_picker:
			showDialog(1);
			break;
		case R.id.time_picker:
			showDialog(2);
			break;
		case R.id.save: {
			// Saving a past time is refused only while the toggle is on: the warning shakes and
			// the screen stays open. A switched-off reminder may keep a past time.
			if (isInPast()) {
				if (reminderToggle.isChecked()) {
					Animation shakeAnim = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					timePassedView.startAnimation(shakeAnim);
					return;
				}
			}

			Intent data = new Intent();
			Calendar reminder = Calendar.getInstance();
			reminder.set(year, month, day, hour, minute);
			// Seconds are zeroed so the stored time falls on the picked minute.
			reminder.set(Calendar.SECOND, 0);

			data.putExtra("reminder", reminder.getTimeInMillis());
			data.putExtra("reminderenabled",
					reminderToggle.isChecked() ? 1 : 0);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
			break;
		case R.id.discard:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.reminder);
		initViews();
		super.onCreate(savedInstanceState);

	}

	/**
	 * Ids 1 and 2 return the dialogs built in initViews, already set to the current choice.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			dialog = timePickerDialog;
			break;
		case 1:
			dialog = datePickerDialog;
			break;
		}
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int aYear, int aMonth, int aDay) {
		Log.d("ReminderActivity", "year: " + aYear + " month: " + aMonth
				+ " day: " + aDay);
		year = aYear;
		month = aMonth;
		day = aDay;
		// updateDateButton also refreshes the past-time warning.
		updateDateButton();
	}

	@Override
	public void onTimeSet(TimePicker view, int aHour, int aMinute) {

		hour = aHour;
		minute = aMinute;
		// updateTimeButton leaves the warning alone, so it is refreshed here.
		updateTimeButton();
		if (isInPast()) {
			timePassedView.setVisibility(View.VISIBLE);
		} else {
			timePassedView.setVisibility(View.INVISIBLE);
		}
	}

}
