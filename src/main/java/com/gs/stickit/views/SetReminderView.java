/*
 * Holds a reminder's date and time in five int fields and mirrors them into three text rows, a
 * checkbox and two buttons, which onFinishInflate adds after the inflated content. updateDisplay
 * loads a note's values, the picker callbacks overwrite part of them, and getTime turns the fields
 * back into epoch milliseconds. Each change to the fields ends in show, which rewrites the labels;
 * setting a date or a time also ticks the checkbox.
 */
package com.gs.stickit.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gs.stickit.Note;
import com.gs.stickit.R;

import java.util.Calendar;

/**
 * The reminder dialog's view (layout set_reminder_view): date, time, repeat days, on/off, and
 * cancel and save. mYear..mMinute hold the chosen moment; month is 0-based.
 */
public class SetReminderView extends LinearLayout {

    public int mYear, mMonth, mDay, mHour, mMinute;
    public TextView mDate, mTime, mRepeatDays;
    public Button mCancel, mSave;
    private CheckBox mEnabled;

    public SetReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        // 16 dp in pixels, e.g. 32 px at a density of 2.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mDate = row(padding);
        mTime = row(padding);
        mRepeatDays = row(padding);
        mEnabled = new CheckBox(context);
        mEnabled.setText(R.string.reminder);
        addView(mEnabled);
        LinearLayout buttons = new LinearLayout(context);
        mCancel = new Button(context);
        mCancel.setText(R.string.cancel);
        mSave = new Button(context);
        mSave.setText(R.string.save);
        buttons.addView(mCancel);
        buttons.addView(mSave);
        addView(buttons);
    }

    private TextView row(int padding) {
        TextView row = new TextView(getContext());
        row.setPadding(padding, padding, padding, padding);
        addView(row);
        return row;
    }

    /** Shows the reminder of a note: its time (now when it has none), whether it is on, its days. */
    public void updateDisplay(long time, boolean enabled, boolean[] repeatDays) {
        Calendar c = Calendar.getInstance();
        // Zero or a negative time keeps the current moment.
        if (time > 0) c.setTimeInMillis(time);
        set(c);
        mEnabled.setChecked(enabled);
        show(repeatDays);
    }

    public boolean isReminderEnabled() {
        return mEnabled.isChecked();
    }

    public long getTime() {
        Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the same fields always give the same instant; the
        // month stays 0-based as Calendar expects, so month 0 is January.
        c.set(mYear, mMonth, mDay, mHour, mMinute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A picked date turns the reminder on. */
    public void onDateSet(DatePicker picker, int year, int month, int day, boolean[] repeatDays) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mEnabled.setChecked(true);
        show(repeatDays);
    }

    public void onTimeSet(TimePicker picker, int hour, int minute, boolean[] repeatDays) {
        mHour = hour;
        mMinute = minute;
        mEnabled.setChecked(true);
        // Unlike onDateSet, a new time also recomputes the date through updateDate.
        updateDate(repeatDays);
    }

    /** With repeat days the date moves to the next of them at the chosen time. */
    public void updateDate(boolean[] repeatDays) {
        Note next = new Note();
        next.remindertime = getTime();
        // Only Note's own repeatDays length is copied, so the array passed in must be at least
        // that long.
        System.arraycopy(repeatDays, 0, next.repeatDays, 0, next.repeatDays.length);
        Calendar c = Calendar.getInstance();
        // The fields are replaced by whatever getNextAlarmDate returns for this time and these
        // days.
        c.setTimeInMillis(next.getNextAlarmDate());
        set(c);
        show(repeatDays);
    }

    private void set(Calendar c) {
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
    }

    private void show(boolean[] repeatDays) {
        long time = getTime();
        mDate.setText(DateFormat.format("EEE, MMM d yyyy", time));
        mTime.setText(DateFormat.getTimeFormat(getContext()).format(time));
        String[] days = getResources().getStringArray(R.array.days_short);
        StringBuilder chosen = new StringBuilder();
        // Day names are indexed like repeatDays, so days_short needs at least as many entries.
        for (int i = 0; i < repeatDays.length; i++) {
            if (repeatDays[i]) chosen.append(days[i]).append(' ');
        }
        // An empty selection shows the no-repeat text; otherwise the chosen names keep a trailing
        // space.
        mRepeatDays.setText(TextUtils.isEmpty(chosen) ? getResources().getString(R.string.alarm_no_repeat)
                : getResources().getString(R.string.repeat) + ": " + chosen);
    }
}
