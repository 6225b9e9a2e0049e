/*
 * Receives reminder broadcasts, both fired alarms and the silent, dismiss and snooze actions, and
 * passes their extras to ReminderService, which decides what to do.
 */
package com.gs.stickit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // SET_REMINDERS, sent to this app's package, reschedules every reminder.
        if (Constants.ACTION_SET_REMINDERS.equals(intent.getAction())) {
            Reminders.setReminders(context);
            return;
        }
        boolean dismiss  = intent.getBooleanExtra("dismiss",false);
        int id = intent.getIntExtra(Reminders.REMINDER_ALERT_NOTEID,-1);
        Utils.Log("reminder receiver : action -  " + intent.getAction());
        Utils.Log("reminder receiver --- dismiss : " + dismiss + " id : " + id);
        Intent ireminder = new Intent(context,ReminderService.class);
        // All extras are copied, because the service reads the note id and the action flags from
        // them.
        ireminder.putExtras(intent.getExtras());
        // From API 26 a background app may not start a plain service, so the foreground start is
        // used there.
        if(Build.VERSION.SDK_INT < 26)
            context.startService(ireminder);
        else
            context.startForegroundService(ireminder);
    }
}
