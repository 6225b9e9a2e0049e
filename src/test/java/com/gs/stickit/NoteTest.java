/*
 * Plain JUnit tests of Note's reminder logic without Robolectric. They check that the repeat-day
 * array round-trips through its stored string, that a one-off reminder keeps its time, and that
 * getNextAlarmDate on a repeating reminder lands on the next chosen weekday at the reminder's
 * clock time.
 */
package com.gs.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class NoteTest {

    @Test
    public void repeatDaysSurviveTheStoredString() {
        Note note = new Note();
        // Indexes 0 and 6 are DAY_OF_WEEK minus 1 for Sunday and Saturday, so the string must keep
        // both ends of the week.
        note.repeatDays[0] = true;
        note.repeatDays[6] = true;
        Note loaded = new Note();
        loaded.loadReminderRepeat(note.getReminderRepeatString());
        assertArrayEquals(note.repeatDays, loaded.repeatDays);
        assertTrue(loaded.isRepeatingAlarm());

        // Loading null must leave the note with no repeat.
        loaded.loadReminderRepeat(null);
        assertFalse(loaded.isRepeatingAlarm());
    }

    @Test
    public void oneOffReminderKeepsItsTime() {
        Note note = new Note();
        note.remindertime = 12345L;
        assertEquals(12345L, note.getNextAlarmDate());
    }

    @Test
    public void nextAlarmIsTheNextChosenWeekdayAcrossTheWeekEnd() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Seconds and milliseconds are zeroed because the alarm date is compared to the
        // millisecond. For example, if yesterday was Monday at 09:15 and only Monday is chosen,
        // the next alarm is next Monday at 09:15, yesterday plus seven days.
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        Note note = new Note();
        note.remindertime = yesterday.getTimeInMillis();
        // only yesterday's weekday: the next one is six days from today
        note.repeatDays[yesterday.get(Calendar.DAY_OF_WEEK) - 1] = true;

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(note.getNextAlarmDate());
        yesterday.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(yesterday.getTimeInMillis(), next.getTimeInMillis());
    }

    @Test
    public void nextAlarmLaterTodayStaysToday() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 2);
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        Calendar weekAgo = (Calendar) later.clone();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        Note note = new Note();
        // The reminder is set a week back at the clock time two minutes from now, and the same
        // weekday is chosen, so today's slot is still ahead and wins over next week's.
        note.remindertime = weekAgo.getTimeInMillis();
        note.repeatDays[later.get(Calendar.DAY_OF_WEEK) - 1] = true;
        // a run just before midnight sees "later" on the next day, which is then the chosen one
        assertEquals(later.getTimeInMillis(), note.getNextAlarmDate());
    }
}
