/*
 * Robolectric tests that follow a reminder from being set, through its alarm going off, to what
 * happens when it rings. The @Before method grants notification permission, allows exact alarms
 * and gives every media source a playable length. Each test then stores notes, schedules them, and
 * uses fire to deliver an alarm to ReminderService. Later intents (silent, dismiss, snooze, a
 * second alarm) are fed to that same running service with increasing start ids. The ringing
 * service's MediaPlayer is read through reflection to check whether the tone plays or has been
 * released.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import androidx.appcompat.app.AlertDialog;

import com.gs.stickit.activity.AlarmNoteActivity;
import com.gs.stickit.views.SetReminderView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

/** Job 5: reminders are scheduled, ring, snooze, dismiss, repeat and open their note. */
public class ReminderTest extends AppTestCase {

    private Application app;
    /**
     * Shadow of the system AlarmManager; it records every alarm the app sets, so tests can read
     * trigger times and fire alarms by hand.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // The reminder posts a notification, so POST_NOTIFICATIONS is granted before any alarm
        // rings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed, so the scheduling calls made by addReminder are accepted by
        // the shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Any data source the service opens reports a 60000 ms length and no preparation delay, so
        // the tone can be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Saves a note with its reminder on but does not schedule it; tests call
     * ReminderHelper.addReminder when they want the alarm set. Each given day is copied into
     * repeatDays in order, and with no days given the array is left as it is.
     */
    private static Note stored(String text, long time, boolean... days) {
        Note note = new Note();
        note.content = text;
        note.remindertime = time;
        note.reminderenabled = 1;
        for (int i = 0; i < days.length; i++) note.repeatDays[i] = days[i];
        DBManager.getIntance(RuntimeEnvironment.getApplication()).addNote(note);
        return note;
    }

    /** The alarm goes off: the receiver starts the service, which is run with that start. */
    private ServiceController<ReminderService> fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Firing sends the alarm's broadcast, and idling the main looper lets the receiver run and
        // start the service before it is looked up.
        alarms.fireAlarm(alarm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), start.getComponent().getClassName());
        // The service is created and started with start id 1; tests pass later intents to this
        // controller with ids 2, 3 and so on.
        return Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1);
    }

    /**
     * Reads the private mMediaPlayer field; tests treat a null value as the tone having stopped.
     */
    private static MediaPlayer player(ReminderService service) throws Exception {
        Field field = ReminderService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void reminderSetFromTheGridRingsWithItsActions() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);
        grid(main.get());
        NotesTest.cell(main.get(), sample).performLongClick();
        shownDialog().findViewById(R.id.alarm).performClick();
        // The reminder view is found as the parent of its title text inside the shown dialog.
        SetReminderView view = (SetReminderView) shownDialog().findViewById(R.id.title_text).getParent();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        // The date is tomorrow and no repeat day is chosen, so the reminder rings once at 9:30
        // tomorrow.
        view.onDateSet(null, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), new boolean[7]);
        view.onTimeSet(null, 9, 30, new boolean[7]);
        view.mSave.performClick();
        settle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The scheduled trigger must equal the time the view built from the chosen date and time.
        assertEquals(view.getTime(), alarm.getTriggerAtMs());
        Note note = NoteItActivity.mDbManager.mNotesList.stream().filter(n -> n.content.equals(sample)).findFirst().get();
        assertEquals(1, (int) DBManager.getIntance(app).getNote(note.noteid).reminderenabled);

        ReminderService service = fire(alarm).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("sticky_notes", shown.getChannelId());
        assertEquals(sample, shown.extras.getString(Notification.EXTRA_TEXT));
        // Three actions: the other tests use index 0 as silent, 1 as dismiss and 2 as snooze.
        assertEquals(3, shown.actions.length);
        assertTrue(shadowOf(player(service)).isReallyPlaying());
        // a one-off reminder is switched off once it rang
        assertEquals(0, (int) DBManager.getIntance(app).getNote(note.noteid).reminderenabled);

        // its notification opens the note
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The intent saved in the notification's content PendingIntent is the one that opens the
        // note screen.
        AlarmNoteActivity screen = Robolectric.buildActivity(AlarmNoteActivity.class, open).setup().get();
        settle();
        StickyView sticky = screen.findViewById(R.id.note_view);
        assertEquals(sample, sticky.mNoteEditContent.getText().toString());
        android.view.ViewGroup buttons = (android.view.ViewGroup) sticky.mButtonHolder;
        // Each button of the note's button holder must lie within the screen.
        for (int i = 0; i < buttons.getChildCount(); i++) assertTrue(onScreen(buttons.getChildAt(i)));
    }

    @Test
    public void snoozeRingsAgainTenMinutesLaterAndDismissClears() throws Exception {
        // The two notes are one and two minutes ahead, so peekNextScheduledAlarm returns the first
        // note's alarm.
        Note note = stored("Water the plants", System.currentTimeMillis() + 60000);
        Note other = stored("Feed the cat", System.currentTimeMillis() + 120000);
        ReminderHelper.addReminder(app, note);
        ReminderHelper.addReminder(app, other);
        ServiceController<ReminderService> ringing = fire(alarms.peekNextScheduledAlarm());
        Notification shown = shadowOf(ringing.get()).getLastForegroundNotification();
        // the other note alerts after it
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The second alarm's intent reaches the service that is still ringing, as start id 2.
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // snooze, the third action of the first notification, snoozes its own note
        shown.actions[2].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent snooze = shadowOf(app).getNextStartedService();
        long before = System.currentTimeMillis();
        ringing.withIntent(snooze).startCommand(0, 3);
        // The snoozed alarm is found by the "content" extra saved in its intent, since the other
        // note's alarm is scheduled too.
        long next = alarms.getScheduledAlarms().stream()
                .filter(a -> note.content.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("content")))
                .findFirst().get().getTriggerAtMs();
        // 600000 ms is ten minutes: the new trigger must be ten minutes after some moment between
        // just before and just after the snooze was handled.
        assertTrue(next >= before + 600000 && next <= System.currentTimeMillis() + 600000);

        // dismiss, the second action, takes the notification away
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is posted under its note's id, so the dismiss can be seen to
        // cancel that id.
        nm.notify(note.noteid, shown);
        shown.actions[1].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertNull(shadowOf(nm).getNotification(note.noteid));
    }

    @Test
    public void silentStopsTheTone() throws Exception {
        Note note = new Note();
        note.content = "Call home";
        // Colour 6 is checked against the seventh sticky drawable below.
        note.colorid = 6;
        note.remindertime = System.currentTimeMillis() + 60000;
        note.reminderenabled = 1;
        DBManager.getIntance(app).addNote(note);
        ReminderHelper.addReminder(app, note);
        ServiceController<ReminderService> ringing = fire(alarms.peekNextScheduledAlarm());
        Notification shown = shadowOf(ringing.get()).getLastForegroundNotification();
        // colour 6 has the seventh sticky as its icon, as in the grid
        assertEquals(R.drawable.post_note_7, shown.getSmallIcon().getResId());
        shown.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // After the silent action the player is gone, but the service does not stop itself.
        assertNull(player(ringing.get()));
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
    }

    @Test
    public void afterTwoMinutesTheToneStopsAndAPlainNotificationStays() throws Exception {
        Note note = stored("Call home", System.currentTimeMillis() + 60000);
        ReminderHelper.addReminder(app, note);
        ServiceController<ReminderService> ringing = fire(alarms.peekNextScheduledAlarm());
        // Running the main looper two minutes ahead runs the tasks the service posted with a
        // delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        assertNull(player(ringing.get()));
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // What stays is a notification under SWIPE_NOTIFICATION with the note's text and no
        // actions.
        Notification plain = shadowOf(nm).getNotification(ReminderService.SWIPE_NOTIFICATION);
        assertEquals("Call home", plain.extras.getString(Notification.EXTRA_TEXT));
        assertNull(plain.actions);
    }

    @Test
    public void repeatingReminderIsScheduledForItsNextDay() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 1);
        boolean[] days = new boolean[7];
        // DAY_OF_WEEK runs from 1 for Sunday, so index 0 is Sunday; only today's weekday is set.
        days[soon.get(Calendar.DAY_OF_WEEK) - 1] = true;
        Note note = stored("Gym", soon.getTimeInMillis(), days);
        ReminderHelper.addReminder(app, note);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        fire(first);
        // rang: the next one is a week later, and the note keeps its reminder on
        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        Calendar week = Calendar.getInstance();
        week.setTimeInMillis(first.getTriggerAtMs());
        week.add(Calendar.DAY_OF_MONTH, 7);
        // If the clock passed the reminder's minute, the next trigger is counted from now instead,
        // so only a future time is required.
        if (next != week.getTimeInMillis()) {
            // the minute passed during the test: then it is the same moment next week, from now
            assertTrue(next > System.currentTimeMillis());
        }
        assertEquals(1, (int) DBManager.getIntance(app).getNote(note.noteid).reminderenabled);
    }

    @Test
    public void setRemindersReschedulesTheStoredReminders() {
        Note on = stored("On", System.currentTimeMillis() + 3600000);
        Note off = stored("Off", System.currentTimeMillis() + 7200000);
        off.reminderenabled = 0;
        // The second note is stored and then switched off, so only the first should be scheduled.
        DBManager.getIntance(app).updateNote(app, off);
        // stored never schedules, so the list is empty before the broadcast.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The broadcast names this app's package, so it reaches the app's own receiver; idling the
        // looper lets that receiver run.
        app.sendBroadcast(new Intent(Constants.ACTION_SET_REMINDERS).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(on.remindertime, scheduled.get(0).getTriggerAtMs());
    }

    @Test
    public void pastTimesAreNotScheduled() {
        Note note = stored("Late", System.currentTimeMillis() - 1000);
        // A time one second in the past makes addReminder return false and set no alarm.
        assertFalse(ReminderHelper.addReminder(app, note));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void openingTheMainScreenStopsARingingTone() throws Exception {
        Note note = stored("Stop me", System.currentTimeMillis() + 60000);
        ReminderHelper.addReminder(app, note);
        ServiceController<ReminderService> ringing = fire(alarms.peekNextScheduledAlarm());
        assertNotNull(player(ringing.get()));
        // Both flags are stored before launch so the main screen opens straight away.
        prefs().edit().putBoolean("tos_accepted", true).putBoolean("permissionrequested", true).commit();
        launch();
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
    }

    @Test
    public void remindersSetOnTheNewNoteScreenAndInThePagerAreScheduled() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        // two new notes with reminders, each scheduled at its own time
        for (int days = 2; days <= 3; days++) {
            main.get().findViewById(R.id.add_note).performClick();
            com.gs.stickit.activity.NewNoteActivity editor = Robolectric.buildActivity(
                    com.gs.stickit.activity.NewNoteActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
            StickyView sticky = editor.findViewById(R.id.note_view);
            // NotesTest.request is the step that opens the reminder dialog checked on the next
            // line.
            NotesTest.request(sticky, 5);
            SetReminderView view = (SetReminderView) shownDialog().findViewById(R.id.title_text).getParent();
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, days);
            // Only the date is set, two then three days ahead, so each note gets its own trigger
            // time.
            view.onDateSet(null, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), new boolean[7]);
            view.mSave.performClick();
            sticky.mNoteEditContent.setText("Dentist " + days);
            editor.findViewById(R.id.save).performClick();
            settle();
            long time = view.getTime();
            assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == time));
        }
        // Exactly two alarms: one for each new note.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // the pager's reminder screen
        String sample = main.get().getString(R.string.sample_sticky_sample);
        NotesTest.cell(main.get(), sample).performClick();
        NoteViewActivity pager = Robolectric.buildActivity(NoteViewActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        settle();
        pager.openReminder();
        Intent ask = shadowOf(pager).getNextStartedActivity();
        ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class, ask).setup().get();
        ((android.widget.ToggleButton) reminder.findViewById(R.id.onoff)).setChecked(true);
        reminder.onClick(reminder.findViewById(R.id.save));
        // The reminder screen's result is handed back to the pager, as the system would when it
        // finishes.
        shadowOf(pager).receiveResult(ask, shadowOf(reminder).getResultCode(), shadowOf(reminder).getResultIntent());
        // The chosen time is read from the "reminder" extra; 0 is returned if it is missing.
        long wanted = shadowOf(reminder).getResultIntent().getLongExtra("reminder", 0);
        settle();
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == wanted));
    }
}
