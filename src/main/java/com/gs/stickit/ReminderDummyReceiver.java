package com.gs.stickit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The target of the "show" intent that AlarmManager.AlarmClockInfo requires for the alarm clocks
 * ReminderHelper sets; the reminder itself goes to ReminderReceiver, so nothing is done here.
 */
public class ReminderDummyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
