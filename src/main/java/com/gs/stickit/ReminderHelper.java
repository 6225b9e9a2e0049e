/*
 * Schedules, finds and cancels alarm-clock alarms that fire a broadcast to ReminderReceiver for a
 * note. All three operations build a ReminderReceiver broadcast PendingIntent with the request
 * code from getRequestCode, so they address the same system entry, since extras play no part in
 * intent matching.
 */
package com.gs.stickit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderHelper {

    /**
     * Returns true only when an alarm was set. A note whose reminderenabled is not 1 has any alarm
     * cancelled and yields false. Otherwise any existing alarm is cancelled first, then a
     * repeating note is set for getNextAlarmDate and any other note for remindertime.
     */
    public static boolean addReminder(Context context, Note note){
        if(note.reminderenabled != 1){
            removeReminder(context,note);
        }else{

            if(checkReminder(context,note))
                removeReminder(context,note);

            return addReminder(context,note,
                    note.isRepeatingAlarm()?note.getNextAlarmDate():note.remindertime);
        }
        return false;
    }

    public static boolean addReminder(Context context, Note note, long time){

        // A time that is now or already past schedules nothing and returns false.
        if(isFuture(time)) {
            int rcode = getRequestCode(note);
            Intent _intent = new Intent(context, ReminderReceiver.class);
            _intent.putExtra(Reminders.REMINDER_ALERT_NOTEID, note.noteid);
            _intent.putExtra("colorid", note.colorid);
            _intent.putExtra("requestid", rcode);
            _intent.putExtra("content", note.content);
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the
            // new extras are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, rcode, _intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent dummyIntent = new Intent(context,ReminderDummyReceiver.class);
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context,0,dummyIntent,PendingIntent.FLAG_IMMUTABLE);

            // The dummy broadcast is the show intent for the alarm-clock info, and pendingIntent
            // is what fires at time.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time,pendingAlarmIntent), pendingIntent);
            Date ddd = new Date(time);
            Utils.Log("added reminder.. : " + new SimpleDateFormat("h:mm:ss a, EEE MMM d yyyy").format(ddd));
            return true;
        }else{
            Utils.Log("not added reminder. time already passed...");
        }
        return false;
    }

    public static boolean isFuture(long time){
        try{
            Calendar c = Calendar.getInstance();
            long ctime = c.getTimeInMillis();
            // Only strictly later counts, so a time equal to the current millisecond is treated as
            // past.
            if(time > ctime)
                return true;
        }catch(Exception e){}
        return false;
    }

    public static boolean checkReminder(Context context, Note note){
        Utils.Log("check reminder");
        Intent _intent = new Intent(context, ReminderReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one, so this only reports whether a
        // matching PendingIntent still exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(note), _intent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
        if(pendingIntent!=null)
            return true;
        return false;
    }

    static int getRequestCode(Note note){
        // Uses the current time in seconds when created is null, and intValue keeps only the low
        // 32 bits of the long.
        long time = Calendar.getInstance().getTimeInMillis()/1000;
        time = note.created!=null?note.created:time;
        return Long.valueOf(time).intValue();
    }

    public static void removeReminder(Context context,Note note){
        Utils.Log("Removereminder : " + note.noteid);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(note), intent, PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent is cancelled as well as the alarm, so a later checkReminder returns
        // false.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

}
