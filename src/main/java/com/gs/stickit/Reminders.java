/*
 * Reschedules all reminders through DBManager.updateReminders and retries once if the first
 * attempt throws. A second failure is only printed.
 */
package com.gs.stickit;

import android.content.Context;

public class Reminders {

    /**
     * Extra key for the note id, which ReminderService also reads as id.
     */
    public static final String REMINDER_ALERT_NOTEID = "id";


    public static void disableAlert(int id){
    }

    public static void setReminders(Context context) {
        DBManager mDBManager = DBManager.getIntance(context);
        try {
            mDBManager.updateReminders(context);
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                mDBManager.updateReminders(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
