/*
 * Sounds and shows a note's reminder. A start command that names a note id makes this a foreground
 * service with a notification offering silent, dismiss and snooze, then loops a tone whose volume
 * a Timer ramps up. mOngoingAlarms holds the ids of the notes still alerting, and stop, dismiss
 * and snooze take ids out and stop the service once the list is empty. A handler message ends
 * playback two minutes after the latest alarm, leaves a plain notification and stops the service.
 * A local REMINDER_STOP broadcast also stops it, and REMINDER_PLAYING is broadcast each time a
 * tone starts.
 */
package com.gs.stickit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gs.stickit.activity.AlarmNoteActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReminderService extends Service{

    /**
     * Notification id for the plain notification left after the timeout, so each new post replaces
     * the previous one.
     */
    public static final int SWIPE_NOTIFICATION = 2;

    private MediaPlayer mMediaPlayer;
    /**
     * True from play() until stop(). It guards stop(), and it keeps a command that finds no note
     * from stopping the service while a tone is sounding.
     */
    private boolean mPlaying = false;
    /**
     * Ids of open alerts in arrival order. An id is added for each alarm, so a note that alarms
     * twice appears twice.
     */
    private ArrayList<Integer> mOngoingAlarms = new ArrayList<Integer>();

    private static final String TAG = "ReminderService";
    /** Handler message that stops the current reminder */
    private static final int KILLER = 1000;
    private static final int DEFAULT_ALARM_TIMEOUT = 2000;

    /** Volume for in-call alarms. */
    private static final float IN_CALL_VOLUME = 0.125f;

    @Override
    public void onCreate() {
        Utils.Log("reminder service onCreate");
        // Registered here and unregistered in onDestroy, so it lives as long as the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStopAlertReciever,
                new IntentFilter("com.gs.stickit.REMINDER_STOP"));
        // Arms the two-minute timeout at once, so a service that never starts an alarm still stops
        // itself.
        enableKiller();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Extras are checked in the order silent, stop, dismiss, then alarm or snooze, so an intent
     * carrying several flags takes only the first matching branch. Every path returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.Log("reminder service onStartCommand");

        boolean stop = false;
        boolean dismiss = false;
        boolean silent = false;
        int id = -1;

        if(intent != null) {
            stop = intent.getBooleanExtra("stop", false);
            dismiss = intent.getBooleanExtra("dismiss", false);
            silent = intent.getBooleanExtra("silent", false);
            id = intent.getIntExtra("id", -1);
        }

        // Silent only stops the tone and the timeout. The note stays in mOngoingAlarms and its
        // notification stays up.
        if(silent){
            Utils.Log("mute note : " + id);
            stop();
        }else if(stop){
            Utils.Log("stop note : " + id);
            // This comes from the notification's delete intent, which goes straight to this
            // service when the alert is cleared.
            stop();
            // Boxing the id selects remove(Object), so the id value is removed rather than the
            // element at that index. An id that is not in the list leaves it unchanged.
            mOngoingAlarms.remove(new Integer(id));
            if(mOngoingAlarms.size()==0){
                stopSelf();
                Utils.cLog("stop self 3");
            }
            return START_NOT_STICKY;
        }else if(dismiss){
            // The alert was posted under the note id, so cancelling by id removes it; -1 means no
            // id was sent.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(id != -1)
                notificationManager.cancel(id);

            Utils.Log("dismiss note : " + id);
            mOngoingAlarms.remove(new Integer(id));
            Utils.Log("ongoing alarms : " + mOngoingAlarms.size());
            // The tone is not stopped here. When the list empties, stopSelf leads to onDestroy,
            // which calls stop().
            if(mOngoingAlarms.size() == 0){
                stopSelf();
                Utils.cLog("stop self 3");
            }
        }else{
            // A missing id, or an id with no stored note, gives null.
            Note note = findNote(this,intent);
            boolean snooze = intent.getBooleanExtra("snooze",false);
            if(note != null){
                Utils.Log("Found note : " + note.reminderenabled );

                if(snooze){
                    // Moves the reminder 10*60*1000 = 600000 ms from now and re-enables it, so
                    // addReminder schedules it instead of cancelling it.
                    note.remindertime = System.currentTimeMillis() + 10*60*1000;
                    note.reminderenabled = 1;
                    Utils.Log("snooze note : " + id + " Enabled : " + note.reminderenabled);
                    // set new reminder time
                    ReminderHelper.addReminder(this, note);
                    // dismiss notification
                    NotificationManager mNotificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the alert notification, which startForeground posted under the note
                    // id.
                    mNotificationManager.cancel(note.noteid);
                    mOngoingAlarms.remove(new Integer(id));
                    if(mOngoingAlarms.size()==0){
                        Utils.cLog("stop self 4");
                        stopSelf();
                    }
                }else{

                    DBManager dbManager = DBManager.getIntance(this);

                    // Passing false for cancel leaves the notification dismissible rather than
                    // ongoing.
                    Notification notification = displayNotification(this, note, false);

                    // Using the note id as the notification id lets dismiss and snooze cancel it
                    // later by that same id.
                    startForeground(note.noteid,notification);
                    mOngoingAlarms.add(note.noteid);


                    // play() calls stop() first, which clears any pending timeout, so enableKiller
                    // must come after it to rearm the two minutes for this alarm.
                    play();
                    enableKiller();

                    // A repeating note is rescheduled for its next date. A one-off note has its
                    // reminder cleared in the database with 0.
                    if(note.isRepeatingAlarm()){
                        ReminderHelper.addReminder(this,note);
                        Utils.Log("Setting next repeating alarm");
                    }
                    else{
                        dbManager.updateNoteReminder(note.noteid, 0);
                    }
                }
            }else if(!mPlaying){
                // There is no note to show and no tone sounding, so the service has nothing left
                // to do.
                stopSelf();
                Utils.Log("stopping self 5");
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Releases the player, the volume timer and the local receiver. stop() also drops any pending
     * timeout message.
     */
    @Override
    public void onDestroy() {
        stop();
        stopVolumeTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopAlertReciever);
        Utils.Log("stopping reminder service");
    }

    /**
     * Only the first open alert gets a plain notification without action buttons. It is posted
     * under SWIPE_NOTIFICATION, not under the note id.
     */
    void showSwipableNotification(){
        if(mOngoingAlarms.size()>0){
            int noteId = mOngoingAlarms.get(0);
            Note note = DBManager.getIntance(this).getNote(noteId);
            Notification notification = getSimpleNotification(this,note);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.notify(SWIPE_NOTIFICATION, notification);
        }
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Arrives two minutes after enableKiller unless stop() removed it first. It silences
            // the tone, leaves a plain notification and stops the service.
            if(msg.what == KILLER){
                Utils.Log("stopping reminder...");
                stop();
                showSwipableNotification();
                stopSelf();
            }
        }
    };

    private static final long[] sVibratePattern = new long[] { 500, 500 };
    private TelephonyManager mTelephonyManager;
    private int mInitialCallState;

    /**
     * Stops the service when the call state becomes anything other than idle or the state stored
     * in mInitialCallState.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {

            if (state == TelephonyManager.CALL_STATE_IDLE || state == mInitialCallState) {

            } else {
                stopSelf();
                Utils.cLog("stop self 1");
            }
        }
    };

    private BroadcastReceiver mStopAlertReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any REMINDER_STOP local broadcast stops the whole service; the who extra is only
            // logged.
            stopSelf();
            int who = intent.getIntExtra("who",-1);
            Utils.cLog("stop self 2 " + intent.getAction() + " " + isInitialStickyBroadcast() + " " +isOrderedBroadcast() + " who " + who);
        }
    };

    /**
     * Replaces any current tone. stop() releases the old player before a new one is built and
     * REMINDER_PLAYING is announced locally.
     */
    private void play(){

        stop();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.gs.stickit.REMINDER_PLAYING"));
        Utils.Log("started playing");
        mMediaPlayer = new MediaPlayer();
        // On a playback error the player is released and the field set to null, so stop() and
        // incrementVolume skip it.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.Log( "Error occurred while playing audio. " + what + " extra " + extra);
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                return true;
            }
        });

        try {
            // With prefs_default_tone on, which is its default, the bundled in_call_alarm is used.
            // Otherwise the saved tone URI is used, or the system default alarm when no tone is
            // saved.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_default_tone",true)) {
                setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.in_call_alarm);
            } else {
                // Load custom tone.
                String toneName = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getString("tone",null);
                try{
                    Uri uri = !TextUtils.isEmpty(toneName) ?
                            Uri.parse(toneName) :
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                    mMediaPlayer.setDataSource(getApplicationContext(), uri);
                }catch(Exception e){
                    // Any failure setting the custom or default URI falls back to the bundled
                    // fallbackring resource.
                    setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
                }
            }
            startAlarm(mMediaPlayer);
        } catch (Exception ex) {
            Utils.Log("Exception playing media : " + ex.getMessage());
            ex.printStackTrace();
        }

        // Set even when the tone failed, so a later stop() still runs and releases whatever player
        // exists.
        mPlaying = true;
    }

    /**
     * Raises the alarm stream to its maximum and leaves loudness to the player volume, which the
     * Timer ramps toward a target from tonevolume. With the default tonevolume 4, the target is (4
     * + 1) / 10 = 0.5, reached over 20 steps.
     */
    private void startAlarm(MediaPlayer player)
            throws IOException, IllegalArgumentException,
            IllegalStateException {

        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        float targetV = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt("tonevolume",4);
        targetV +=1;
        targetV /= 10f;

        mCurrentStep = 20;
        mTargetVolume = targetV;

        startVolumeTimer();

        // The stream type has to be set before prepare() for MediaPlayer to use it. Looping keeps
        // the tone going until stop().
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(true);
        player.prepare();
        player.start();
    }

    /**
     * Raw resources sit inside the package file, so the offset and length pick the sound out of
     * the shared descriptor. MediaPlayer no longer needs the descriptor once setDataSource
     * returns, so it is closed at once. A null descriptor leaves the player with no source.
     */
    private void setDataSourceFromResource(Resources resources,
                                           MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
        }
    }

    /**
     * Synchronized with incrementVolume, so the Timer thread never sets the volume of a player
     * that is being released here. The timeout is cleared even when nothing is playing.
     */
    public synchronized void stop() {
        if (mPlaying) {
            mPlaying = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        disableKiller();
    }

    /**
     * Removing any earlier KILLER message first keeps only one timeout pending, due 1000*60*2 =
     * 120000 ms from now.
     */
    private void enableKiller(){
        mHandler.removeMessages(KILLER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER), 1000*60*2);
    }

    private void disableKiller(){
        mHandler.removeMessages(KILLER);
    }

    private Note findNote(Context context,Intent intent){
        DBManager dbManager = DBManager.getIntance(context);

        int id = intent.getIntExtra("id",-1);
        if(id != -1){
            return dbManager.findNote(id);
        }else{
            return null;
        }

    }

    /**
     * Builds the alert notification for a note. colorid 1 to 7 picks icons post_note_2 to
     * post_note_8 and any other value picks post_note_1; colorid 0 to 7 also picks an LED colour.
     */
    public Notification displayNotification(Context context, Note note, boolean cancel)
    {
        Utils.Log("displayNotification");
        int iconResId = R.drawable.post_note_1;
        if(note.colorid == 1){
            iconResId = R.drawable.post_note_2;
        }else if(note.colorid == 2){
            iconResId = R.drawable.post_note_3;
        }
        else if(note.colorid == 3){
            iconResId = R.drawable.post_note_4;
        }
        else if(note.colorid == 4){
            iconResId = R.drawable.post_note_5;
        }
        else if(note.colorid == 5){
            iconResId = R.drawable.post_note_6;
        }
        else if(note.colorid == 6){
            iconResId = R.drawable.post_note_7;
        }
        else if(note.colorid == 7){
            iconResId = R.drawable.post_note_8;
        }

        Intent actionIntent = new Intent(context,AlarmNoteActivity.class);
        // The data URI ends in the current time, so this content intent differs from earlier ones.
        // As a result the PendingIntent with request code 0 is not reused with another note's
        // extras.
        actionIntent.setData(Uri.parse("http://www.b.com/" + System.currentTimeMillis()));
        actionIntent.putExtra("id", note.noteid.intValue());
        actionIntent.putExtra("reminder",true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, actionIntent,PendingIntent.FLAG_IMMUTABLE);

        // The delete intent goes straight to this service with stop set, so clearing the
        // notification stops the tone.
        Intent deleteintent = new Intent(context,ReminderService.class);
        deleteintent.putExtra("stop", true);
        deleteintent.putExtra("id", note.noteid);
        // Request codes note id * 4 + 1 to + 4 keep the four action intents apart, and apart from
        // those of another note. FLAG_UPDATE_CURRENT writes this note's extras into its own.
        PendingIntent deletePendingIntent = PendingIntent.getService(context, note.noteid * 4 + 1, deleteintent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Snooze, dismiss and silent go through ReminderReceiver, which forwards their extras to
        // this service.
        Intent snoozeintent = new Intent();
        snoozeintent.setAction("com.gs.stickit.REMINDER_SNOOZE");
        snoozeintent.putExtra("snooze",true);
        snoozeintent.putExtra("id", note.noteid);
        snoozeintent.setClass(this, ReminderReceiver.class);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, note.noteid * 4 + 2, snoozeintent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent();
        dismissIntent.setAction("com.gs.stickit.REMINDER_DISMISS");
        dismissIntent.putExtra("dismiss",true);
        dismissIntent.putExtra("id", note.noteid);
        dismissIntent.setClass(this, ReminderReceiver.class);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, note.noteid * 4 + 3, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Intent silentIntent = new Intent();
        silentIntent.setAction("com.gs.stickit.REMINDER_SILENT");
        silentIntent.putExtra("silent", true);
        silentIntent.putExtra("id", note.noteid);
        silentIntent.setClass(this, ReminderReceiver.class);
        PendingIntent silentPendingIntent = PendingIntent.getBroadcast(context, note.noteid * 4 + 4, silentIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String contentText = note.content;
        // A locked note shows placeholder text instead of its content.
        if(note.locked)
            contentText = getString(R.string.content_locked);

        Notification notification = new NotificationCompat.Builder(context, "sticky_notes")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(iconResId)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResId))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{1000})
                .setOngoing(cancel)
                .addAction(R.drawable.ic_volume_off_grey600_24dp, getString(R.string.silent), silentPendingIntent)
                .addAction(R.drawable.ic_clear_grey600_24dp, getString(R.string.dismiss), dismissPendingIntent)
                .addAction(R.drawable.ic_snooze_grey600_24dp, getString(R.string.snooze), snoozePendingIntent)
                .setColor(0xE15B55).
                        build();

        // The LED settings go on the built Notification. A colorid outside 0 to 7 leaves ledARGB
        // at its default.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.ledOnMS = 800;  //Set led blink
        notification.ledOffMS = 200;

        if(note.colorid == 0)
            notification.ledARGB = 0xffffff00; // Set led color
        else if(note.colorid == 1)
            notification.ledARGB = 0xff00ff00;
        else if(note.colorid == 2)
            notification.ledARGB = 0xff00FFFF;
        else if(note.colorid == 3)
            notification.ledARGB = 0xffff66cc;
        else if(note.colorid == 4)
            notification.ledARGB = 0xffffffff;
        else if(note.colorid == 5)
            notification.ledARGB = 0xffe9fdc1;
        else if(note.colorid == 6)
            notification.ledARGB = 0xffffd8c3;
        else if(note.colorid == 7)
            notification.ledARGB = 0xffd2d4f9;


        return notification; // return our notification to build on caller
    }

    /**
     * Same icon, text and LED as displayNotification, but with no action buttons and no delete
     * intent, so clearing it sends nothing to the service.
     */
    public Notification getSimpleNotification(Context context, Note note)
    {
        int iconResId = R.drawable.post_note_1;
        if(note.colorid == 1){
            iconResId = R.drawable.post_note_2;
        }else if(note.colorid == 2){
            iconResId = R.drawable.post_note_3;
        }
        else if(note.colorid == 3){
            iconResId = R.drawable.post_note_4;
        }
        else if(note.colorid == 4){
            iconResId = R.drawable.post_note_5;
        }
        else if(note.colorid == 5){
            iconResId = R.drawable.post_note_6;
        }
        else if(note.colorid == 6){
            iconResId = R.drawable.post_note_7;
        }
        else if(note.colorid == 7){
            iconResId = R.drawable.post_note_8;
        }

        Intent actionIntent = new Intent(context,AlarmNoteActivity.class);
        actionIntent.setData(Uri.parse("http://www.b.com/" + System.currentTimeMillis()));
        actionIntent.putExtra("id", note.noteid.intValue());
        actionIntent.putExtra("reminder",true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);

        String contentText = note.content;
        if(note.locked)
            contentText = getString(R.string.content_locked);

        Notification notification = new NotificationCompat.Builder(context, "sticky_notes")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(iconResId)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResId))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{1000})
                .setOngoing(false)
                .setColor(0xE15B55).
                        build();

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.ledOnMS = 800;  //Set led blink
        notification.ledOffMS = 200;

        if(note.colorid == 0)
            notification.ledARGB = 0xffffff00; // Set led color
        else if(note.colorid == 1)
            notification.ledARGB = 0xff00ff00;
        else if(note.colorid == 2)
            notification.ledARGB = 0xff00FFFF;
        else if(note.colorid == 3)
            notification.ledARGB = 0xffff66cc;
        else if(note.colorid == 4)
            notification.ledARGB = 0xffffffff;
        else if(note.colorid == 5)
            notification.ledARGB = 0xffe9fdc1;
        else if(note.colorid == 6)
            notification.ledARGB = 0xffffd8c3;
        else if(note.colorid == 7)
            notification.ledARGB = 0xffd2d4f9;

        return notification; // return our notification to build on caller
    }

    /**
     * Drives the volume ramp. It is replaced on each start and cancelled at step 1 or on destroy.
     */
    Timer mTimer;
    /**
     * The final player volume, set by startAlarm.
     */
    float mTargetVolume = 0.1f;
    /**
     * Steps left in the ramp. Each tick divides the target by this value and then lowers it by
     * one.
     */
    int mCurrentStep = 10;

    void stopVolumeTimer(){
        try{
            if(mTimer!=null)
                mTimer.cancel();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ticks every 4000 ms starting at once. Any earlier Timer is cancelled, so only one ramp runs.
     */
    void startVolumeTimer(){
        stopVolumeTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                incrementVolume();
            }
        },0,4000);
    }

    /**
     * The volume is target / step, so it rises slowly and then fast. With target 0.5 from step 20
     * it goes 0.025, 0.0263, and so on, then 0.25 at step 2 and 0.5 at step 1. That is the 20th
     * tick, about 76 s after the start.
     */
    synchronized void incrementVolume(){
        // At step 1 the Timer is cancelled, but the final volume below is still applied.
        if(mCurrentStep==1)
            stopVolumeTimer();
        if(mCurrentStep>=1){
            float mCurrentVolume = mTargetVolume / mCurrentStep;
            Utils.Log("Increment Volume : " + mCurrentVolume + " Target : " +
                    mTargetVolume + " Step : " + mCurrentStep);
            // A null player, whether released or after an error, skips the volume change while the
            // step count still falls.
            if(mMediaPlayer!=null)
                mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
            mCurrentStep--;
        }
    }
}
