package com.gs.stickit;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One sticky note, as stored in the notes and trash tables. -1 in lastmodified, created and
 * remindertime means unset.
 */
public class Note {

    public Integer noteid = 0;
    public String content;
    public int folderid;
    public long lastmodified = -1;
    public long remindertime = -1;
    public Integer reminderenabled = 0;
    public int colorid;
    public boolean locked;
    public Long created = -1L;
    public ArrayList<Integer> folders = new ArrayList<Integer>();
    public boolean deleted;
    /**
     * The days a reminder repeats on, index i = Calendar.DAY_OF_WEEK - 1 (R.array.days).
     */
    public boolean[] repeatDays = new boolean[7];

    /**
     * Reads the alarm_repeat column: one '1' or '0' a day. Null or a short value leaves the
     * remaining days off.
     */
    public void loadReminderRepeat(String repeat) {
        for (int i = 0; i < repeatDays.length; i++) {
            repeatDays[i] = repeat != null && i < repeat.length() && repeat.charAt(i) == '1';
        }
    }

    public String getReminderRepeatString() {
        StringBuilder repeat = new StringBuilder();
        for (boolean day : repeatDays) {
            repeat.append(day ? '1' : '0');
        }
        return repeat.toString();
    }

    public boolean isRepeatingAlarm() {
        for (boolean day : repeatDays) {
            if (day) return true;
        }
        return false;
    }

    /**
     * The first moment after now at the reminder's time of day that falls on a repeat day. A
     * reminder that does not repeat keeps its own time.
     */
    public long getNextAlarmDate() {
        if (!isRepeatingAlarm()) return remindertime;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(remindertime);
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i <= 7; i++) {
            if (next.getTimeInMillis() > now && repeatDays[next.get(Calendar.DAY_OF_WEEK) - 1]) break;
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }
}
