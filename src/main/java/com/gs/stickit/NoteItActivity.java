/*
 * Runs the main sticky-notes screen: it gates startup on terms acceptance and a one-time
 * storage-permission prompt, asks the shared DBManager to load notes, and fills a label drawer and
 * a note grid when the NOTES_LOADED local broadcast reaches the receiver that onResume registers
 * and onStop removes. A long press records the note in mLongPressedNote and
 * mLongPressedNotePosition, and the options dialog and its copy, share, delete, colour, reminder,
 * export and lock actions all read those two fields, so a long press must come first. Child
 * activities report back through onActivityResult, which either patches the adapter's list in
 * place or rebuilds it from DBManager's unlocked and locked lists while holding its mLock. The
 * static flags sUnlocked and sPinAvailable decide whether locked notes show their text. On destroy
 * it may copy the database to external storage, flush it, and enqueue a unique WorkManager backup
 * job.
 */
package com.gs.stickit;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.gs.stickit.activity.AuthenticationActivity;
import com.gs.stickit.activity.BaseActivity;
import com.gs.stickit.activity.EmailSetupActivity;
import com.gs.stickit.activity.ExportStickyToImageActivity;
import com.gs.stickit.activity.GDriveBackupActivity;
import com.gs.stickit.activity.IAPActivity;
import com.gs.stickit.activity.ManageLabelsActivity;
import com.gs.stickit.activity.NewNoteActivity;
import com.gs.stickit.activity.SettingsActivity;
import com.gs.stickit.activity.QrScannerActivity;
import com.gs.stickit.activity.TrashActivity;
import com.gs.stickit.activity.WebViewActivity;
import com.gs.stickit.views.ColorPickerView;
import com.gs.stickit.views.OptionsView;
import com.gs.stickit.views.SetReminderView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles its own button clicks by view id, and serves as the date and time listener for the
 * pickers built in showReminderDialog, passing each pick on to mRemindersView.
 */
public class NoteItActivity extends BaseActivity implements OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {



    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so every code
     * in this group must differ from the others.
     */
    private static final int ACTIVITY_ABOUT = 111;
    private static final int ACTIVITY_AUTHENTICATE = 108;
    private static final int ACTIVITY_AUTHENTICATE_LP_UNLOCK = 110;
    private static final int ACTIVITY_COLOR_PICKER = 102;
    private static final int ACTIVITY_IAP = 113;
    private static final int ACTIVITY_MANAGE_TAGS = 107;
    public static final int ACTIVITY_NEW_STICKY = 105;
    public static final int ACTIVITY_NOTE_VIEW = 100;
    private static final int ACTIVITY_PIN_SETUP = 109;
    private static final int ACTIVITY_QR_SCANNER = 114;
    private static final int ACTIVITY_REMINDER = 101;
    private static final int ACTIVITY_SETTINGS = 115;
    private static final int ACTIVITY_TOS = 112;

    public static final int CONTEXT_MENU_COLOR = 3;
    public static final int CONTEXT_MENU_DELETE = 4;
    public static final int CONTEXT_MENU_SET_REMINDER = 2;
    public static final int CONTEXT_MENU_SHARE = 1;
    /**
     * Managed dialog ids for showDialog and onCreateDialog; they are a separate namespace from the
     * request codes, so 102 being both DIALOG_CONFIRM_DELETE and ACTIVITY_COLOR_PICKER does not
     * clash.
     */
    private static final int DIALOG_CONFIRM_DELETE = 102;
    private static final int DIALOG_CONFIRM_REPLACE = 107;
    private static final int DIALOG_IMPORT = 104;
    private static final int DIALOG_IMPORTING = 108;
    private static final int DIALOG_IMPORT_SUCCESSS = 109;
    private static final int DIALOG_LINK_DROPBOX = 112;
    private static final int DIALOG_NO_STICKY_FOUND = 105;
    public static final int DIALOG_OPTION = 101;
    private static final int DIALOG_SORT_OPTION = 103;
    private static final int DIALOG_UPGRADE = 123423;
    private static final int DIALOG_UPGRADE_OLD_STICKY = 106;



    public static final int MENU_ABOUT = 2;
    public static final int MENU_ADD_NOTE = 1;

    /**
     * Request code handed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_FILE_ACCESS = 106;


    /**
     * Indexed directly by a note's colorid in showReminderDialog, showOptionsDialog and
     * showColorPicker, so colorid has to stay within 0..7 to fit these eight entries.
     */
    public static int[] COLOR_PICK_BG = {R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4,
            R.color.color_5, R.color.color_6, R.color.color_7, R.color.color_8};
    public static boolean USAGE_TRACKING = false;
    /**
     * Static, so it outlives one activity instance; filled through DBManager.getIntance by
     * loadData, addsampleNote or updateLabelsAdapter, and null until one of them runs.
     */
    static DBManager mDbManager;
    /**
     * Keys inside sticky_prefs that hold millisecond timestamps for the install time and for the
     * last backup-link prompt; remindDropboxBackup reads both of them.
     */
    public static String PREFS_INSTALL="install_date";
    public static String PREFS_DROPBOX_REMINDER="dropbox_reminder";
    /**
     * Becomes true after authentication succeeds; binding code reads it to show locked notes'
     * text, checkPIN toggles it, and onDestroy resets it, so each new launch starts locked.
     */
    public static boolean sUnlocked = false ;
    /**
     * Mirrors whether a non-blank pin is stored and is refreshed by isPinAvailable on every
     * onResume; while it is false, locked notes are drawn with their text.
     */
    public static boolean sPinAvailable = false;

    private ConsentInformation consentInformation;

    DrawerLayout drawer;
    LinearLayout mAdHolder;
    LinearLayout mAdHolder1;
    private TextView mAlarmRepeatDaysIndicator;
    private BillingClient mBillingClient;
    BroadcastReceiver mBroadcastReceiver;
    AlertDialog mColorPickerDialog;
    /**
     * Label whose name updateSubtitle shows; drawer clicks set it, and otherwise it is looked up
     * from the saved "label" id.
     */
    Label mCurrentTag;
    /**
     * Adapter position to highlight, or -1 for none; a note click sets it, and after an update
     * result a background thread clears it again two seconds later.
     */
    int mCurrentSelectionPos = -1;
    /**
     * Id of a note that NoteViewActivity just moved to trash, or -1; while it is set, onResume
     * skips the full reload so the in-place removal made in onActivityResult stays, and then
     * onResume resets it.
     */
    int mDeletedNoteId = -1;
    DatePickerDialog mDatePickerDialog;
    /**
     * Index of the long-pressed note within mRecyclerAdapter.mLocalList, found by matching noteid
     * in the long-click handler.
     */
    int mLongPressedNotePosition;
    GridLayoutAnimationController mGridLayoutAnimationController;
    float mItemHeight;
    float mItemWidth;
    String mNoOfStickies;
    RecyclerView mNotesRecycler;
    AlertDialog mOptionsDialog;
    OptionsView mOptionsView;
    SharedPreferences mPrefs;
    /**
     * Set to true before leaving for a note view or before a theme restart, and back to false in
     * onActivityResult; onDestroy flushes DBManager only while it is false, and the saved-state
     * bundle carries it across recreation.
     */
    boolean mPaused=false;
    boolean mFirstLaunch =false;
    /**
     * The note that the options, colour, reminder and lock actions work on; it stays null until
     * the first long press finds a matching note.
     */
    Note mLongPressedNote =null;
    /**
     * Notes read from the old content provider by readOldStickies; startImporting writes them into
     * the database after wiping the existing notes.
     */
    public ArrayList<Note> mImportedNotesList = new ArrayList<>();
    /**
     * Set when notes or labels change through child activities; it makes onDestroy request a
     * backup and mark that backup as immediate.
     */
    boolean mBackupRequired=false;
    boolean mGoogleSignedIn=false;
    boolean mDropboxSignedIn =false;
    /**
     * True when there is neither a Dropbox token nor a usable Google account; it keeps the
     * backup-warning menu item visible and stops onDestroy from enqueuing a backup.
     */
    boolean mShowWarning = false;
    NewNoteAdapter mRecyclerAdapter;
    AlertDialog mReminderDialog;
    boolean mReadyForEntryAnimation;
    /**
     * Working copy of the seven repeat-day flags for the reminder being edited; the pickers and
     * the repeat dialog change it, and updateReminders copies it into the note.
     */
    boolean[] mRepeatDays = new boolean[7];
    ReviewManager mReviewManager;
    AlertDialog mRepeatDialog;
    ReviewInfo mReviewInfo;
    SetReminderView mRemindersView;
    /**
     * Read by onPrepareOptionsMenu, which removes the QR-scan item when the device reports no
     * camera.
     */
    boolean mHasCamera = false;
    RelativeLayout mSortHolder1;
    RelativeLayout mSortHolder2;
    com.google.android.material.floatingactionbutton.FloatingActionButton mSort;
    ActionBarDrawerToggle toggle;
    TimePickerDialog mTimePickerDialog;
    View mTemporaryAnimatedView;
    TagAdapter mTagAdapter;

    ListView mTagsListView;
    /**
     * Guards initializeImaSdk so the ads SDK is initialised at most once per activity instance,
     * even when both consent paths ask for it.
     */
    public final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated views pick it
     * up, and the broadcast receiver is created here so registerNotesListener has one to register
     * in onResume.
     */
    public void onCreate(Bundle bundle)
    {
        // The private "sticky_prefs" file holds most of the state this class keeps between runs;
        // the stored theme index has to be read before anything is inflated.
        mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        Utils.Log("oncreate....");
        setTheme(mPrefs);
        Utils.Log("oncreate.... 1");


        super.onCreate(bundle);
        // Selects "max" as the AppLovin mediation provider before its SDK is initialised; the
        // initialised callback is empty, so startup does not wait for it.
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            }
        } );

        Utils.Log("oncreate.... 2");

        // The bundle is non-null only on recreation, and in that case the saved mPaused value is
        // restored.
        if (bundle != null)
        {
            mPaused = bundle.getBoolean("paused");
        }

        mFirstLaunch = mPrefs.getBoolean("firstlaunch", true);

        boolean permissioRequested = mPrefs.getBoolean("permissionrequested", false);


        // Until the terms are accepted, the terms page opens for ACTIVITY_TOS, and a cancelled
        // result there finishes this activity; rating data is prefetched only once the terms are
        // accepted and the storage prompt has been answered.
        if (!WebViewActivity.isTOSAccepted(this))
        {
            Utils.Log("launching TOS....");

            // webView to display Tos
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "file:///android_asset/tos_sticky.html");
            intent.putExtra("title", getString(R.string.tos_title));
            intent.putExtra("tos", true);
            startActivityForResult(intent, ACTIVITY_TOS);

        }
        else if(permissioRequested)
        {
            Utils.Log("loading data....");

            loadRatingData();
        }


        // The receiver must exist before onResume registers it; stopAlarm then asks any reminder
        // that is playing to stop as the main screen opens.
        createNoteListener();
        stopAlarm();

        // setContentView has to come before setUpViews, because setUpViews looks up every view by
        // id.
        setContentView(R.layout.main_holder);

        setUpViews();

        // Creating a channel whose id already exists leaves its importance and sound as they were,
        // so this call can run on every launch.
        createNotificationChannel(this);

    }

    void stopAlarm()
    {
        // Sent locally, where ReminderService listens. The "who" extra tells the receiver which
        // sender asked: 1 from here, 6 from the NOTES receiver.
        Intent intent = new Intent("com.gs.stickit.REMINDER_STOP");
        intent.putExtra("who", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * Returns true when it has just shown the storage-permission dialog, which tells onResume to
     * hold off loading; loading then starts from one of the dialog's buttons. A granted permission
     * counts as an answered prompt, so a user who granted storage through system settings never
     * sees the dialog and gets the flag written once.
     */
    boolean permissionPrompt()
    {

        boolean askCompleted = mPrefs.getBoolean("permissionrequested", false);
        Utils.Log("Permission requested " + askCompleted);

        if (hasStoragePermission(this))
        {
            askCompleted = true;
        }

        // The flag is written only while the key is still absent, so a permission that is later
        // revoked does not reset a prompt that was already answered.
        if (!mPrefs.contains("permissionrequested") && askCompleted)
        {
            mPrefs.edit().putBoolean("permissionrequested", true).commit();
        }

        // The prompt waits until the terms are accepted, so it never competes with the terms page
        // launched from onCreate.
        if (!askCompleted && WebViewActivity.isTOSAccepted(this))
        {

            showError(getString(R.string.app_name),
                      getString(R.string.permission_request),
                              getString(R.string.proceed),
                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The Proceed path goes on in onRequestPermissionsResult, which runs
                            // the same sample-note and load steps as Cancel, whatever the user
                            // grants.
                            requestPermission(PERMISSION_FILE_ACCESS);

                        }
                    },
                      getString(R.string.cancel),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel marks the prompt as answered so it never returns, seeds the
                            // sample notes and labels, loads data and clears the first-launch
                            // flag.
                            mPrefs.edit().putBoolean("permissionrequested", true).commit();

                            addsampleNote();
                            loadData();
                            mPrefs.edit().putBoolean("firstlaunch", false).commit();

                        }
                    }
            );

            return true;
        }

        return false;
    }


    /**
     * Trimming makes a pin of only spaces count as no pin, so "  " gives false; the result is also
     * stored in static sPinAvailable for the adapters and the options dialog.
     */
    boolean isPinAvailable()
    {
        String pin = mPrefs.getString("pin", "").trim();
        if (TextUtils.isEmpty(pin))
        {
            sPinAvailable = false;
        }
        else
        {
            sPinAvailable = true;
        }


        return sPinAvailable;
    }




    /**
     * On each resume it registers for note broadcasts, refreshes pin state, may show one backup or
     * rating prompt, and then either reloads notes or keeps a just-made deletion.
     */
    protected void onResume() {
        super.onResume();

        // Balanced by the unregister in onStop, so broadcasts reach this screen only while it is
        // started.
        registerNotesListener();

        Utils.Log("onresume");



        // sPinAvailable is refreshed before loadData, because binding reads it to decide whether
        // locked notes show their text.
        isPinAvailable();

        mPaused = false;
        // The rating flow runs only when no backup prompt was shown on this resume, so the two
        // never stack.
        if(!remindDropboxBackup())
        {
            askRatingPrompt();
        }

        if (mAdHolder1 != null)
        {
            mAdHolder1.getChildCount();
        }

        super.onResume();


        // permissionPrompt sits on the left of && so it runs on every resume; loadData runs only
        // when no prompt was shown and no deletion is pending.
        if (!permissionPrompt() && mDeletedNoteId == -1 )
        {
            loadData();

        }
        else
        {
            // Clearing it here means only the resume right after a deletion skips the reload; the
            // next resume reloads as usual.
            mDeletedNoteId= -1;//disable re loading of the note
        }



    }

    @Override
    public void onBackPressed() {


        // With the label drawer open, back closes only the drawer; the activity finishes only on a
        // press while the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    protected void onSaveInstanceState(Bundle bundle)
    {
        // Saves mPaused so onCreate can restore it after recreation and onDestroy still decides
        // correctly whether to flush.
        bundle.putBoolean("paused", mPaused);
        super.onSaveInstanceState(bundle);
    }


    /**
     * Unregistering on stop keeps NOTES_LOADED, QUIT and reminder broadcasts away from a screen
     * that is no longer visible; onResume registers again.
     */
    protected void onStop()
    {
        Utils.Log("onStop");


        super.onStop();


        // Any exception from the unregister is printed and swallowed, so the stop still completes.
        try {

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                   mBroadcastReceiver);

            Utils.Log("NoteItActivity : unregistered receiver");

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    protected void onPause() {

        super.onPause();
        Utils.Log("onPause");
        // Widgets are reloaded each time the activity leaves the foreground, so edits made here
        // show up on them.
        Utils.reloadWidgets(this);
    }

    /**
     * Registers two channels: "sticky_notes" at high importance for reminders, and
     * "sticky_notes_sync" at default importance with a custom sound for backup notices.
     */
    private void createNotificationChannel(Context ctx) {


        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Reminders";
            String description = "Alarm";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("sticky_notes", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);




            CharSequence name1 = "Data Backup";
            String description1 = "Data Sync Notification";
            int importance1 = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel1 = new NotificationChannel("sticky_notes_sync", name1, importance1);
            channel1.setDescription(description1);
            channel1.setSound(Uri.parse("android.resource://" + getPackageName() + "/"+ R.raw.signin),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel1);
        }
    }


    /**
     * Prefetches a review object so askRatingPrompt can launch the flow at once; the timestamp is
     * stored before the asynchronous request, so even a request that fails waits 48 hours. For
     * example, a stamp from 30 hours earlier means no request is made, while one from 50 hours
     * earlier, with a network connection, sends a new request.
     */
    public void loadRatingData()
    {
        long now = System.currentTimeMillis();
        // This local reads the same "sticky_prefs" file as the field it hides.
        SharedPreferences mPrefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);

        // load rating data
        long remindLater = mPrefs.getLong("rating_reminder", -1);

        // request the review info at most once every 48 hours
        if((remindLater== -1 || (now - remindLater > 172800000L) ) && Utils.isConnectedToNetwork(this))
        {
            mPrefs.edit().putLong("rating_reminder", System.currentTimeMillis()).commit();

            mReviewManager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // Only a successful task stores the result, so on failure mReviewInfo
                        // stays null and askRatingPrompt does nothing.
                        mReviewInfo = request.getResult();
                    }
                }
            });
        }
        else
        {
            Utils.Log("not requesting review info object");
        }

    }



    /**
     * Launches the in-app review flow only once loadRatingData has delivered a review object; the
     * completion result is ignored, and the review API may show nothing at all.
     */
    void askRatingPrompt()
    {
        if(mReviewInfo!=null)
        {
            Task<Void> flow = mReviewManager.launchReviewFlow(this, mReviewInfo);
            flow.addOnCompleteListener(task -> {

            });
        }
    }



    /**
     * Records an install time if this is the first launch or none was stored; on the first launch,
     * once DBManager exists, it seeds sample notes when there are no notes and, after the terms
     * are accepted, clears the first-launch flag.
     */
    private void checkForFirstLaunch(SharedPreferences mPrefs) {



        SharedPreferences.Editor edit = mPrefs.edit();
        boolean firstLaunch = mPrefs.getBoolean("firstlaunch", true);
        if(firstLaunch || !mPrefs.contains(PREFS_INSTALL))
        {
            mPrefs.edit().putLong(PREFS_INSTALL, System.currentTimeMillis()).commit();
        }
        if (firstLaunch)
        {

            if (mDbManager != null)
            {
                if (mDbManager.mNotesList.size() == 0)
                {
                    addsampleNote();
                    edit.commit();
                }

                if(WebViewActivity.isTOSAccepted(this))
                {
                    showHelp(mPrefs);
                    edit.putBoolean("firstlaunch", false);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, while requestPermission asks for both read and write;
     * permissionPrompt, loadData, addsampleNote and startLocalBackUp all use this check.
     */
    public static boolean hasStoragePermission(Context ctx)
    {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Maps the stored index to a style (0 to NewAppTheme1, 1 to 2, 2 to 3, 3 to 4, 4 to 5), then
     * applies Utils.getTheme(theme) last; on a Context, styles applied later override earlier ones
     * where they overlap.
     */
    private void setTheme(SharedPreferences mPrefs2) {

        int theme = mPrefs2.getInt("theme", 0);
        if (theme == 3)
        {
            setTheme(R.style.NewAppTheme4);
        }

        if (theme == 0)
        {
            setTheme(R.style.NewAppTheme1);
        }

        if (theme == 1)
        {
            setTheme(R.style.NewAppTheme2);
        }

        if (theme == 2)
        {
            setTheme(R.style.NewAppTheme3);

            // The popup style is set only when an action bar already exists.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {

                actionBar.getThemedContext().setTheme(R.style.PopupMenuStyle);
            }


        }

        if (theme == 4)
        {
            setTheme(R.style.NewAppTheme5);
        }


        setTheme(Utils.getTheme(theme));
    }

    /**
     * Moves to the next theme and restarts this screen, because a theme takes effect only on a
     * newly created activity.
     */
    public void changeTheme(View v) {
        // Utils.moveNextTheme stores the next index in mPrefs and returns it, and the branches
        // below pick a style from that return value.
        int newtheme = Utils.moveNextTheme(mPrefs);
        if (newtheme == 3)
        {
            setTheme(R.style.NewAppTheme4);
        }

        if (newtheme == 0)
        {
            setTheme(R.style.NewAppTheme1);
        }

        if (newtheme == 1)
        {
            setTheme(R.style.NewAppTheme2);
        }

        if (newtheme == 2)
        {
            setTheme(R.style.NewAppTheme3);
        }

        if (newtheme == 3)
        {
            setTheme(R.style.NewAppTheme5);
        }


        // mPaused = true makes the finishing instance skip the DB flush in onDestroy, and "ad" =
        // false stops loadInterstitial in the new instance from showing an ad for the restart.
        mPaused = true;
        finish();

        Intent intent = new Intent(this, NoteItActivity.class);
        intent.putExtra("ad", false);
        startActivity(intent);
    }

    // load user preference, load data
    private void loadData() {

        // Loads only after the terms are accepted, and only when the noteit database already
        // exists or the storage prompt is answered or granted; an existing database therefore lets
        // returning users load without the prompt.
        Utils.Log("load data....");

        boolean askCompleted = mPrefs.getBoolean("permissionrequested", false);

        if (hasStoragePermission(this))
        {
            askCompleted = true;
        }

        boolean canLoad = Utils.isDatabasePresent(this, "noteit") || askCompleted;

        if (canLoad && WebViewActivity.isTOSAccepted(this))
        {
            // Loaded notes reach the UI through the NOTES_LOADED branch of the receiver, which
            // rebuilds the grid and labels; nothing here touches the views.
            mDbManager = DBManager.getIntance(this);
            mDbManager.startLoading();
        }
        else
        {

            Utils.Log("not loading data. " + canLoad);
        }
    }

    /**
     * Wires views, animations, ads consent, the label drawer, the buttons and the billing
     * connection; onCreate calls it once, after setContentView.
     */
    private void setUpViews()
    {



        // The toolbar has to be installed before getSupportActionBar further down can return it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        try
        {
            // If the feature check throws, mHasCamera stays false and the QR-scan menu item is
            // hidden.
            mHasCamera = getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA);



        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Calendar.MONTH is zero-based, so 11 means the last month of the year; the exclusive
        // bounds let days 21 through 26 through.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Log.d("ABCD", "day : " + day + " month: " + month);

        if (month == 11 && day > 20 && day < 27)
        {
            startSantaAnim();
        }

        mAdHolder = findViewById(R.id.ad_holder);
        mAdHolder1= findViewById(R.id.ad_holder_1);
        mTagsListView = findViewById(R.id.tags_list);




        // Grid delays are fractions of the 400 ms fade, so each row starts 200 ms after the
        // previous one and each column 40 ms after its neighbour; startImporting starts this
        // controller after an import.
        AlphaAnimation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeAnim.setDuration(400);
        mGridLayoutAnimationController = new GridLayoutAnimationController(fadeAnim);
        mGridLayoutAnimationController.setRowDelay(0.5f);
        mGridLayoutAnimationController.setDirection(GridLayoutAnimationController.DIRECTION_TOP_TO_BOTTOM);
        mGridLayoutAnimationController.setColumnDelay(0.1f);

        // Consent is requested before any ads setup, because ads initialise only from the consent
        // paths.
        initConsentManagement();


        mNotesRecycler = findViewById(R.id.recyclerview);

        int paddingtop = (int) mNotesRecycler.getPaddingTop();

        // The top padding grows by convertDpToPixel(5, this) and the bottom becomes twice the
        // original top, so a top of 16 gives a bottom of 32.
        mNotesRecycler.setPadding(0, (int) (paddingtop + convertDpToPixel(5, this)), 0, paddingtop*2);

        mTagAdapter = new TagAdapter();
        // Null fonts leave the label list and the manage-tags label in the default typeface.
        mTagAdapter.mFont = null;
        mTagAdapter.mSelectedFont= null;
        TextView v = (TextView) findViewById(R.id.manage_tags_label);
        v.setTypeface(mTagAdapter.mFont);
        mTagAdapter.mLayoutInflater = getLayoutInflater();
        // The saved "label" id picks the highlighted entry; 0 is the "All" pseudo-label that
        // updateLabelsAdapter puts at index 0.
        mTagAdapter.mCurrentSelection = mPrefs.getInt("label", 0);

        mTagsListView.setAdapter(mTagAdapter);

        // Saves the chosen label id, which updateGridAdapter and updateSubtitle read, and sets
        // mCurrentTag first so the subtitle shows its name.
        mTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(GravityCompat.START);
                Label tag = (Label) mTagAdapter.mTags.get(position);
                mCurrentTag = tag;
                mTagAdapter.mCurrentSelection = tag.id;
                mPrefs.edit().putInt("label", tag.id).commit();
                updateGridAdapter();

                mTagAdapter.notifyDataSetChanged();
            }
        });

        // All four buttons are routed to onClick, which switches on the view id.
        findViewById(R.id.manage_tags).setOnClickListener(this);
        findViewById(R.id.add_note).setOnClickListener(this);
        findViewById(R.id.search_note).setOnClickListener(this);
        mSort = (com.google.android.material.floatingactionbutton.FloatingActionButton) findViewById(R.id.sort_note);
        mSort.setOnClickListener(this);
        mSortHolder1 = findViewById(R.id.sort_button_holder_1);
        mSortHolder2 = findViewById(R.id.sort_button_holder_2);


        // Home-as-up shows the drawer indicator, and ActionBarDrawerToggle reacts to taps on it
        // through onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDefaultDisplayHomeAsUpEnabled(false);

        drawer = findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(
                this, drawer, R.string.open, R.string.close)
        {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };


        // syncState makes the indicator match whether the drawer is currently open.
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        // The purchase-update callback is empty, so purchase state is read only by queryItems
        // after each connection; acknowledgePurchase later skips pending purchases because it
        // handles only the PURCHASED state.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                    }
                })
                .enablePendingPurchases()

                .build();

        // The connection is asynchronous; queryItems runs only after an OK setup result, and a
        // disconnect is only logged, with no reconnect attempt here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {


                Utils.Log("onBillingSetupFinished "+billingResult.getResponseCode());

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    queryItems();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                Utils.Log("onBillingServiceDisconnected");
            }
        });

        // Sets the floating button's icon from the same swap preference that onClick and
        // onPrepareOptionsMenu read.
        setSortIcon();

        initFirebaseRemoteConfig();

        if(mForceRedirect)
        {
            redirectPrompt();
        }



    }

    /**
     * Starts two independent paths to initializeImaSdk: a consent-info update that may show a
     * consent form, and an immediate check that reuses consent from an earlier session; errors on
     * either path are only logged.
     */
    void initConsentManagement()
    {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                // A form error is logged but does not stop the check below, so
                                // consent kept from earlier can still allow ads.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Utils.Log(String.format("Consent gathering failed %s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    Utils.Log("Consent gathered. Requesting ads!");
                                    initializeImaSdk();//in this app ad init is done here
                                }
                                else
                                {
                                    Utils.Log("Cannot request ads according to consent sdk");
                                }
                            }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Utils.Log(String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Consent from an earlier session lets ads start right away; the guard in
            // initializeImaSdk stops the callback above from initialising a second time.
            Utils.Log("Request ads according to consent sdk 1");
            initializeImaSdk();
        }
    }

    /**
     * getAndSet returns the old value and sets true in one step, so only the first caller goes on,
     * even across threads.
     */
    private void initializeImaSdk() {
        // Initialize the Google Mobile Ads SDK on a background thread.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        new Thread(() -> {
                // When mIapComplete is set, the SDK is never initialised, so no ad holder is
                // filled.
                if(!mIapComplete) {
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

                            // setAdHolder works on views, so the SDK's completion callback hands
                            // it to the UI thread.
                            NoteItActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setAdHolder(mAdHolder1);
                                }
                            });
                        }
                    });
                }

        }).start();


    }

    void loadInterstitial()
    {
        // The "ad" extra defaults to true; only the theme-restart intent in changeTheme passes
        // false.
        boolean showad = getIntent().getBooleanExtra("ad", true);
        if(showad) {
            loadInterstitialBase();
        }
    }



    /**
     * Reads the default shared preferences, not sticky_prefs: when "prefs_sort_swap" is set, the
     * floating button becomes a QR scanner instead of sort.
     */
    void setSortIcon()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean show = pref.getBoolean("prefs_sort_swap", false);

        if(show)
        {
            mSort.setImageResource(R.drawable.round_qr_code_scanner_white_48);

        }
        else {

            mSort.setImageResource(R.drawable.ic_sort_white_48dp);
        }
    }

    /**
     * Builds the receiver once; registerNotesListener attaches it in onResume with the actions
     * handled below.
     */
    void createNoteListener()
    {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Utils.Log("NoteitActivity - " + intent.getAction() + " Destroyed : " + isDestroyed());

                // Broadcasts that arrive after destruction are ignored, so no views of a dead
                // activity get touched.
                if (!isDestroyed()) {


                    // If a reminder starts playing while this screen is registered, it is stopped
                    // straight away and nothing else runs for that broadcast.
                    if ("com.gs.stickit.REMINDER_PLAYING".equals(intent.getAction())) {
                        Intent i = new Intent("com.gs.stickit.REMINDER_STOP");
                        i.putExtra("who", 6);
                        LocalBroadcastManager.getInstance(NoteItActivity.this).sendBroadcast(i);
                        return;

                    } else if ("com.gs.stickit.QUIT".equals(intent.getAction())) {
                        // QUIT finishes this activity and skips the load handling.
                        finish();
                        return;

                    } else if ("com.gs.note.NOTES_ADDED".equals(intent.getAction())) {
                        mCurrentSelectionPos = 0;
                    }

                    // After loading, it rebuilds the grid, then the label counts, then runs the
                    // one-time alarm re-registration in loadNewAlarms.
                    if ("com.gs.note.NOTES_LOADED".equals(intent.getAction())) {

                        // load UI
                        updateGridAdapter();
                        updateLabelsAdapter();
                        loadNewAlarms();
                        String access_token = mPrefs.getString("ACCESS_TOKEN","");

                        if(TextUtils.isEmpty(access_token))
                        {

                        }
                        else
                        {


                        }
                    }
                }
            }
        };

    }

    void registerNotesListener()
    {
        // LocalBroadcastManager delivers only broadcasts sent inside this process, and the filter
        // takes three actions: NOTES_LOADED, REMINDER_PLAYING and QUIT.
        IntentFilter filterLaunch = new IntentFilter("com.gs.note.NOTES_LOADED");
        filterLaunch.addAction("com.gs.stickit.REMINDER_PLAYING");
        filterLaunch.addAction("com.gs.stickit.QUIT");

        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filterLaunch);
    }



    /**
     * Asks the billing library for owned in-app products and writes "iap_complete" from the
     * answer; any unacknowledged upgrade purchase is acknowledged on the way.
     */
    void queryItems()
    {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,

                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {


                        boolean upgradeFound = false;
                        if (list != null) {
                            for (Purchase p : list) {
                                // Only the first product id of each purchase is checked.
                                String id = p.getProducts().get(0);
                                Utils.Log("purchase : " + id);

                                if ("remove_ads_upgrade".equals(id)) {
                                    if(!p.isAcknowledged())
                                    {
                                        acknowledgePurchase(p);
                                    }
                                    upgradeFound = true;
                                }
                            }
                            // The flag is rewritten on every query, so an empty list stores false;
                            // a purchase with "remove_ads_upgrade" stores true.
                            mPrefs.edit().putBoolean("iap_complete", upgradeFound).commit();
                        }

                    }

                }
        );
    }



    /**
     * Acknowledges only purchases in the PURCHASED state that are not yet acknowledged; the
     * response code is only logged and not retried here.
     */
    void acknowledgePurchase(Purchase purchase)
    {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        Utils.cLog("Ack result : "+billingResult.getResponseCode());
                    }
                });

            }
        }

    }



    /**
     * Shows the spotlight image with the R.anim.santa animation combined with a fade that starts
     * 3000 ms in and lasts 1000 ms, so the image goes invisible about four seconds after it
     * starts.
     */
    private void startSantaAnim()
    {
        final View view = findViewById(R.id.spotlight_image);

        view.setVisibility(View.VISIBLE);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setStartOffset(3000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Once the fade ends, the view is made invisible, so it does not reappear at full
                // opacity when the animation set finishes.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AnimationSet aSet = new AnimationSet(true);
        aSet.addAnimation(AnimationUtils.loadAnimation(this, R.anim.santa));
        aSet.addAnimation(fadeOut);
        view.startAnimation(aSet);

    }


    /**
     * Builds the legacy managed dialogs; the Activity keeps each built dialog for its id until
     * removeDialog, which is why the options and replace dialogs are removed before they are shown
     * again with new content.
     */
    protected Dialog onCreateDialog(int id) {

        Dialog newDialog = null;

        SharedPreferences pref;
        switch (id) {

            case DIALOG_LINK_DROPBOX:
                // Stamps the prompt time while the dialog is built, and remindDropboxBackup uses
                // that stamp to space out these prompts.
                mPrefs.edit().putLong(PREFS_DROPBOX_REMINDER, System.currentTimeMillis()).commit();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(null).setMessage(R.string.take_backup)

                        .setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The positive button opens settings, where backup linking happens.
                        Intent settings = new Intent(NoteItActivity.this, SettingsActivity.class);
                        startActivity(settings);
                    }
                }).setNegativeButton(R.string.cancel, null);


                newDialog = builder.create();
                return newDialog;


            case DIALOG_UPGRADE:
                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.upgrade).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.go_adfree_msg)

                        .setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchMarketForUpgrade();
                            }
                        }).setNegativeButton(R.string.i_love_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                newDialog = builder.create();
                return newDialog;

            case DIALOG_SORT_OPTION:
                builder = new MaterialAlertDialogBuilder(this);
                // The order of these options defines the stored index: 0 colour, 1 date created, 2
                // date modified, 3 alphabetical; 1 is the default when nothing is stored.
                String options[] = new String[]{getString(R.string.color), getString(R.string.date_created), getString(R.string.date_modified), getString(R.string.alphabetical)};
                pref = this.getSharedPreferences("sticky_prefs", MODE_PRIVATE);
                int selected = pref.getInt("sort_option", 1);
                builder.setTitle(R.string.sort_by).setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        SharedPreferences preferences = NoteItActivity.this.getSharedPreferences("sticky_prefs", 0);

                        // The chosen index is saved before both DBManager lists are re-sorted, and
                        // updateGridAdapter sorts its merged copy again.
                        preferences.edit().putInt("sort_option", item).commit();
                        mDbManager.sortNotes(mDbManager.mNotesList);
                        mDbManager.sortNotes(mDbManager.mLockedList);


                        updateGridAdapter();


                    }
                });


                newDialog = builder.create();
                return newDialog;


            case DIALOG_NO_STICKY_FOUND:

                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.import_failed).setMessage(R.string.no_stickies_found).setIcon(android.R.drawable.ic_dialog_alert)

                        .setPositiveButton(R.string.ok, null);
                newDialog = builder.create();
                return newDialog;


            case DIALOG_CONFIRM_REPLACE:

                builder = new MaterialAlertDialogBuilder(this);
                // The message is the count text that readOldStickies writes into mNoOfStickies
                // before it shows this dialog.
                builder.setTitle(R.string.menu_import).setMessage(mNoOfStickies).setIcon(android.R.drawable.ic_dialog_info)

                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming replaces all existing notes with the imported ones.
                        startImporting();

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                newDialog = builder.create();
                return newDialog;


            case DIALOG_IMPORT_SUCCESSS:

                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.menu_import);

                builder.setMessage(R.string.import_successful).setPositiveButton(R.string.ok, null);
                newDialog = builder.create();
                return newDialog;


            case DIALOG_IMPORTING:

                // The progress dialog cannot be cancelled; startImporting dismisses it on the UI
                // thread when the import ends.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setCancelable(false);

                progressDialog.setMessage(getString(R.string.importing));


                newDialog = progressDialog;

                return newDialog;


            case DIALOG_UPGRADE_OLD_STICKY:

                builder = new MaterialAlertDialogBuilder(this);
                // Shown when the old notes provider returns no cursor at all.
                builder.setTitle(R.string.menu_import).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.upgrade_old_sticky)

                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                newDialog = builder.create();
                return newDialog;


            case DIALOG_IMPORT:

                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.menu_import).setMessage(R.string.import_desc).setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.continue_option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Continue reads the old provider, which then shows a replace, a not-found
                        // or an upgrade dialog.
                        readOldStickies();

                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                newDialog = builder.create();
                return newDialog;


            case DIALOG_CONFIRM_DELETE:

                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.confirm_delete).setMessage(R.string.confirm_delete_msg)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        deleteNote();

                    }
                }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dismissDialog(DIALOG_CONFIRM_DELETE);

                            }
                        });
                newDialog = builder.create();
                return newDialog;


            case DIALOG_OPTION:

                builder = new MaterialAlertDialogBuilder(this);
                // Built from mLongPressedNote, so a long press must have set it before this dialog
                // is shown.
                Note note = null;
                note = mLongPressedNote;


                builder.setTitle(note.content);
                int _color = note.colorid;

                // Only colour ids 0 to 3 get a thumbnail icon; other colours build the dialog
                // without one.
                if (_color == 0)
                {
                    builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_1)), this));
                }
                else if (_color == 1)
                    builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_2)), this));
                else if (_color == 2)
                    builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_3)), this));
                else if (_color == 3)
                    builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.post_note_4)), this));


                // Selection positions 0 to 5 match the rows OptionsAdapter draws: copy, share,
                // reminder, colour, delete, export.
                builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selected) {


                        Log.d("StickyNotes", "option: " + selected);

                        // The cached dialog is removed so the next long press builds a new one
                        // with that note's title and icon.
                        NoteItActivity.this.removeDialog(NoteItActivity.DIALOG_OPTION);

                        switch (selected) {
                            case 0:
                                copyNotetoClipBoard();
                                break;

                            case 1:
                                shareNote();

                                break;

                            case 2:

                                launchReminder();
                                break;

                            case 3:

                                // Opens the colour picker activity for result; onActivityResult
                                // writes the chosen colorid to the note.
                                loadInterstitial();
                                Intent colorPickerActivity = new Intent(NoteItActivity.this, ColorPickerActivity.class);
                                NoteItActivity.this.startActivityForResult(colorPickerActivity, NoteItActivity.ACTIVITY_COLOR_PICKER);

                                break;

                            case 4:

                                deleteNote();

                                break;

                            case 5:
                                Note note = mLongPressedNote;

                                String content = note.content;

                                Intent intent = new Intent(NoteItActivity.this, ExportStickyToImageActivity.class);
                                intent.putExtra("data", content);
                                intent.putExtra("colorid", note.colorid);

                                startActivity(intent);

                                break;
                            default:
                                break;

                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling also drops the cached dialog, for the same reason as a
                        // selection.
                        NoteItActivity.this.removeDialog(DIALOG_OPTION);
                    }
                });


                newDialog = builder.create();




                return newDialog;


        }

        // Ids not handled here go to the framework's default.
        return super.onCreateDialog(id);
    }

    /**
     * Copies the long-pressed note's text through the text-only clipboard API and shows a
     * confirmation toast.
     */
    private void copyNotetoClipBoard() {
        Note note = mLongPressedNote;

        String content = note.content;

        ClipboardManager clipBoardManager = (ClipboardManager) this
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String text = getString(R.string.text_copied);
        Toast.makeText(this,text,
                Toast.LENGTH_SHORT).show();
        clipBoardManager.setText(content);
    }

    private void shareNote() {
        Note note = mLongPressedNote;

        String content = note.content;

        // Empty or null content shows a toast and starts no share.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_text), Toast.LENGTH_SHORT).show();

            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/*");
        String emailBody = content;
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        startActivity(Intent.createChooser(sendIntent, getText(R.string.share_using)));
    }

    /**
     * Deletes the long-pressed note in the database, removes it from the grid at its long-press
     * position, recounts labels and cancels its reminder if one was set.
     */
    private void deleteNote()
    {

        Note note = (Note) this.mLongPressedNote;

        mDbManager.deleteNote(note);



        mRecyclerAdapter.mLocalList.remove(note);
        // The position comes from the long-click lookup, so the removal animation lands on the
        // note that was pressed.
        mRecyclerAdapter.notifyItemRemoved(mLongPressedNotePosition);

        Utils.Log("Position " + mLongPressedNotePosition + " title : " + note.content);

        updateLabelsAdapter();

        // Only notes with reminderenabled == 1 have a reminder to remove.
        if (note.reminderenabled == 1)
        {
            ReminderHelper.removeReminder(this, note);

        }

        Toast.makeText(this, getString(R.string.notes_moved_to_trash),
                Toast.LENGTH_SHORT).show();


    }


    private void launchReminder() {

        // Notification permission is checked first and exact-alarm scheduling second; the reminder
        // dialog opens only when both are available.
        if(!canshowNotification(this))
        {
            requestNotificationPermission();
        }
        else if(!canScheduleAlarms())
        {
            informRemindersPermission();
        }
        else


        {

            // default reminder is ten minutes from now
            long time = System.currentTimeMillis() + 600000L;
            Intent intent = new Intent(this, ReminderActivity.class);

            Note note = this.mLongPressedNote;
            if (note != null)
            {

                // A stored time of -1 means no reminder time, so the ten-minute default is kept.
                if (note.remindertime != -1) {
                    time = note.remindertime;
                }
                intent.putExtra("reminderenabled", note.reminderenabled);
                intent.putExtra("reminder", time);
            }

            // The dialog opens with the switch on only when reminderenabled is exactly 1.
            showReminderDialog(time, (note.reminderenabled == 1)?true:false);
        }

    }

    /**
     * Shows the overlay view on press and fades it out over 500 ms on release, then hides it.
     */
    private void setAnim(View v, final View anim) {

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        anim.setAnimation(null);
                        anim.setVisibility(View.VISIBLE);


                        break;

                    case MotionEvent.ACTION_UP:
                        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                        fade.setDuration(500);
                        fade.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                anim.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        anim.startAnimation(fade);


                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any returning child activity clears mPaused, so a later onDestroy flushes again.
        this.mPaused = false;


        Utils.Log("onActivityResult : " + requestCode);

        switch (requestCode) {
            case ACTIVITY_TOS:
                // A result code of 0 is RESULT_CANCELED, meaning the terms were declined, and the
                // app closes.
                if (resultCode == 0)
                {
                    finish();
                }
                break;


            case ACTIVITY_NOTE_VIEW:
                Utils.Log("onActivityResult");
                if (data != null) {
                    // The extras are checked in order: deleted, then added, then updated; only the
                    // first one that is not -1 is handled.
                    int noteId = data.getIntExtra("deletednoteid", -1);
                    mDeletedNoteId = noteId;
                    Utils.Log("data : " + data.toString() + " deleted : " + noteId);

                    /* deleted actually moved to trash */
                    if (noteId != -1)
                    {
                        ArrayList<Note> notes = mRecyclerAdapter.mLocalList;
                        int size = notes.size();
                        // Finds the trashed note by id in the adapter list and removes only that
                        // item, and mDeletedNoteId keeps onResume from reloading over it.
                        for (int i = 0; i < size; i++)
                        {
                            if (notes.get(i).noteid == noteId)
                            {
                                mRecyclerAdapter.notifyItemRemoved(i);

                                notes.remove(i);
                                break;
                            }
                        }

                        mBackupRequired = true;
                    }
                    else
                    {
                        noteId = data.getIntExtra("addednoteid", -1);

                        if (noteId != -1) {
                            updateGridAdapter();
                            mBackupRequired = true;
                        }
                        else {

                            noteId = data.getIntExtra("updatednoteid", -1);

                            if (noteId != -1) {
                                updateGridAdapter();

                                // Clears the highlight position two seconds later, off the UI
                                // thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mCurrentSelectionPos = -1;


                                    }
                                }).start();
                                mBackupRequired = true;

                                // mAdShown is held by the base activity; the interstitial dialog
                                // is offered only when no ad has been shown yet.
                                if(!mAdShown)
                                {
                                    showInterstitialLoadingDialog();
                                }
                            }
                        }
                    }

                    // Refreshes the options menu after a note-view result.
                    invalidateOptionsMenu();
                }
                else
                {
                    Utils.Log("data is null");
                }

                // Label counts are refreshed even when no data came back.
                updateLabelsAdapter();


                break;

            case ACTIVITY_COLOR_PICKER:

                if (resultCode == RESULT_OK) {

                    // A missing extra leaves colorid at -1.
                    int colorid = data.getIntExtra("colorid", -1);

                    // The note is taken from DBManager's unlocked list at the long-press index.
                    Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);
                    note.colorid = colorid;
                    mDbManager.updateNote(this, note);


                    updateGridAdapter();

                    if(!mAdShown)
                    {
                        showInterstitialLoadingDialog();
                    }
                }

                break;



            case ACTIVITY_REMINDER:
                if (resultCode == RESULT_OK) {

                    long time = data.getLongExtra("reminder", 0);

                    Note note = mDbManager.mNotesList.get(mLongPressedNotePosition);

                    // A missing extra defaults the reminder to enabled.
                    note.reminderenabled = data.getIntExtra("reminderenabled", 1);


                    note.remindertime = time;
                    mDbManager.updateNote(this, note);



                    updateGridAdapter();
                    // setPackage keeps the SET_REMINDERS broadcast inside this app's own package.
                    Intent intent = new Intent("com.gs.stickit.SET_REMINDERS").setPackage(getPackageName());
                    sendBroadcast(intent);

                    if(!mAdShown)
                    {
                        showInterstitialLoadingDialog();
                    }
                }

                break;

            case ACTIVITY_AUTHENTICATE:

                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT)
                            .show();

                    // Authentication from the menu unlocks every locked note for display.
                    unlockSuccess();

                } else {
                    Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT)
                            .show();


                }
                break;

            case ACTIVITY_AUTHENTICATE_LP_UNLOCK:

                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.authentication_success), Toast.LENGTH_SHORT)
                            .show();
                    /* unlock this note */
                    unLockNote();

                } else {
                    Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT)
                            .show();


                }
                break;


            case ACTIVITY_NEW_STICKY:

                if (data != null) {
                    // A new note is reported by its "addednoteid"; -1 means nothing was added and
                    // the grid is left as it was.
                    int noteId = data.getIntExtra("addednoteid", -1);

                    if (noteId != -1) {

                        updateGridAdapter();
                        mBackupRequired = true;

                    }

                    updateLabelsAdapter();

                    if(!mAdShown)
                    {
                        showInterstitialLoadingDialog();
                    }

                }
                break;

            case ACTIVITY_MANAGE_TAGS:

                // If the selected label was deleted, selection falls back to 0 ("All") and the
                // grid is rebuilt; for example, a saved id 7 with remaining labels {3, 5} becomes
                // 0.
                int label = mPrefs.getInt("label", 0);

                boolean exists = false;

                ArrayList<Label> tags = mDbManager.mTagsList;

                for (Label _tag : tags) {
                    if (_tag.id == label) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    mPrefs.edit().putInt("label", 0).commit();
                    updateLabelsAdapter();
                    updateGridAdapter();
                } else {


                    updateLabelsAdapter();
                    updateSubtitle();


                }

                // Label edits always mark a backup as needed.
                mBackupRequired = true;

                if(!mAdShown)
                {
                    showInterstitialLoadingDialog();
                }

                break;

            case ACTIVITY_ABOUT:

                if(!mAdShown)
                {
                    showInterstitialLoadingDialog();
                }
                break;

            case ACTIVITY_IAP:
                // A successful purchase finishes this screen.
                if(resultCode == Activity.RESULT_OK)
                {
                    finish();
                }
                break;

            case ACTIVITY_QR_SCANNER:
                if (resultCode == RESULT_OK) {

                    if(!mAdShown)
                    {
                        showInterstitialLoadingDialog();
                    }
                }
                break;



            case ACTIVITY_SETTINGS:
                // Settings may have flipped the sort/QR swap, so the menu and the button icon are
                // refreshed.
                invalidateOptionsMenu();
                setSortIcon();

                if(!mAdShown)
                {
                    showInterstitialLoadingDialog();
                }

                break;

            default:
                break;
        }

        // The superclass call comes after this switch, so this class's handling runs first for
        // every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }








    /**
     * Adds a Share item only when the menu info comes from an AdapterView; any other source
     * returns early, without the superclass call.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            MenuItem share = menu.add(0, 0, 0, "Share").setIcon(R.drawable.share_fly);

        } catch (ClassCastException e) {

            return;

        }



        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {

        // Context item selection is left entirely to the superclass.
        return super.onContextItemSelected(item);
    }




    /**
     * When the activity handles configuration changes itself, the grid's column count is
     * recomputed for the new width before the superclass is told.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        setupAdapter();
        super.onConfigurationChanged(newConfig);
    }




    /**
     * Opens the store page for the fixed paid package by appending its name to the
     * market_link_upgrade string; with no handler, a toast is shown instead.
     */
    private void launchMarketForUpgrade() {


        Uri marketUri = Uri.parse(getString(R.string.market_link_upgrade) + "com.gs.stickitpaid");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as above, for this app's own package, using market_link.
     */
    private void launchMarket() {


        Uri marketUri = Uri.parse(getString(R.string.market_link) + getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Only if the layout contains a dummy_ad view does it become clickable, opening the promoted
     * store page.
     */
    void setupInhouseAd() {
        View v = findViewById(R.id.dummy_ad);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    launchMoney(NoteItActivity.this);
                }
            });
        }
    }



    /**
     * Static, so any activity can open the page; without a viewer, the exception is printed and
     * nothing happens.
     */
    public static void launchMoney(Activity appCompatActivity) {
        Intent launchNext = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=expense.tracker"));
        try {
            appCompatActivity.startActivity(launchNext);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }







    /**
     * Runs backup and cleanup as the screen is destroyed, then decides whether to enqueue a cloud
     * backup job.
     */
    protected void onDestroy() {
        Utils.Log("NoteItActivity onDestroy");

        // File and database work run on a new thread, so onDestroy returns without waiting for
        // them.
        new Thread(new Runnable()
        {
            public void run()
            {
                if (mDbManager != null)
                {
                    // The local copy is attempted before the flush, and only when DBManager
                    // exists.
                    startLocalBackUp();
                }

                // An instance destroyed while mPaused is set, as on a theme restart, skips the
                // flush.
                if (!mPaused && mDbManager != null)
                {
                    mDbManager.flush();
                }



                // The temp folder lies under the external storage root; deleteFiles removes its
                // direct files and then the folder.
                File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotes/temp");

                deleteFiles(file1);



            }
        }).start();

        // Resetting the static flag means the next launch shows locked notes hidden again.
        sUnlocked =false;

        {
            boolean timeToBackup = false;

            if(mDropboxSignedIn)
            {
                long lastbackup  = mPrefs.getLong("LAST_BACKUP", 0);
                long now = System.currentTimeMillis();
                // A linked account whose last backup is older than one hour (3600000 ms) triggers
                // a backup; for example, a Dropbox backup from two hours ago does.
                if((now - lastbackup) > 3600000L)
                {
                    timeToBackup = true;
                }
            }

            if(mGoogleSignedIn)
            {
                long lastbackup  = mPrefs.getLong("DRIVE_LAST_BACKUP", 0);
                long now = System.currentTimeMillis();
                if((now - lastbackup) > 3600000L)
                {
                    timeToBackup = true;
                }
            }

            // Changes made in this session always trigger a backup, whatever the time since the
            // last one.
            if(mBackupRequired)
            {
                timeToBackup = true;
            }

            // With mShowWarning set, meaning no backup provider, nothing is enqueued.
            if(timeToBackup && !mShowWarning)
            {
                startBackupWorkers(mBackupRequired);
            }
            else
            {
                Utils.Log("Not requesting backup");
            }
        }

        super.onDestroy();
    }

    /**
     * Enqueues a one-time BackupWorker when some network info is present, carrying the immediate
     * flag under the input key "backup".
     */
    void startBackupWorkers(boolean immediate)
    {
        NetworkInfo networkInfo = Utils.getNetworkInfo(this);

        if(networkInfo != null)
        {
            Utils.Log("Requesting backup");
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            Data data = new Data.Builder()
                    .putBoolean("backup", immediate)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build();

            // As unique work named "sticky_backup" with REPLACE, a newer request cancels any
            // pending earlier one, so at most one backup is queued.
            WorkManager.getInstance(this).enqueueUniqueWork("sticky_backup", ExistingWorkPolicy.REPLACE, request);
        }


    }

    /**
     * Copies the database file to StickyNotes/backup on external storage; it returns true after a
     * copy or when a recent copy is kept, and false when skipped or failed.
     */
    boolean startLocalBackUp() {
        Utils.Log("startBackUp");

        boolean status = false;


        if (hasStoragePermission(this))
        {

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) && mDbManager != null)
            {


                // An empty or missing notes list skips the copy, so a backup that holds notes is
                // never overwritten by an empty database.
                if(mDbManager.mNotesList==null || mDbManager.mNotesList.size()<=0)
                {
                    Utils.Log("skip local backup : 2");
                    Utils.Log(mDbManager.mNotesList==null?"notes list is null":" notes list not null "+mDbManager.mNotesList.size());
                    return false;
                }

                // The source file is the one DBManager's readable database opens, and the copy
                // keeps its file name.
                File internalDb = new File(mDbManager.getReadableDatabase().getPath());

                File backUpLocation = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotes/backup");

                File targetBck = new File(backUpLocation, internalDb.getName());
                try
                {
                    // skip new backups if 24 hrs did not elapse
                    if (targetBck.exists())
                    {
                        // Despite its name, sizeBck holds the last-modified time; a copy made ten
                        // hours earlier is under 24 hours (86400000 ms) old, so it is kept.
                        long sizeBck = targetBck.lastModified();
                        long now = System.currentTimeMillis();
                        if ((now - sizeBck) < 86400000L)
                        {
                            // Returns true without copying, since a recent copy already exists.
                            return true;
                        }
                    }

                    if (!backUpLocation.exists())
                    {
                        backUpLocation.mkdirs();
                    }

                    String destPath = backUpLocation.getAbsolutePath() + "/" + internalDb.getName();

                    // Failures in the copy are caught below and leave status false.
                    Utils.copyFile(mDbManager.getReadableDatabase().getPath(), destPath);


                    status = true;
                    Utils.Log("created a local backup");

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Utils.Log("skip local backup : 1");
            }
        }
        else
        {
            Utils.Log("no permission for external storage");
        }

        return status;
    }

    /**
     * Requests both read and write storage permission if either is missing, and returns whether a
     * request was made; the answer arrives in onRequestPermissionsResult.
     */
    private boolean requestPermission(int requestCode)
    {
        boolean status = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // No explanation needed, we can request the permission.
            status = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        }

        return status;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case PERMISSION_FILE_ACCESS:
                // Whether granted or not, the prompt counts as answered, the sample notes are
                // seeded and loading starts.
                mPrefs.edit().putBoolean("permissionrequested", true).commit();

                addsampleNote();
                loadData();

                break;

            default:
                break;
        }
    }

    /**
     * Deletes only the direct children and then the folder; a child that is itself a non-empty
     * folder is not deleted, because File.delete removes only empty directories.
     */
    private void deleteFiles(File file)
    {
        if (file.exists())
        {
            String b[] = file.list();
            if (b != null)
            {
                for (int i = 0; i < b.length; i++)
                {
                    new File(file, b[i]).delete();
                }
            }

            file.delete();
        }
    }


    // create an action bar button
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        // Inflates the main menu; onPrepareOptionsMenu then removes items according to the current
        // state.
        inflater.inflate(R.menu.main_screen, menu);
	    

		try {
			PackageManager pm = getPackageManager();
			// The Import item stays only when a package named com.gs.stickit is installed;
			// otherwise it is removed.
			PackageInfo pi = pm.getPackageInfo("com.gs.stickit", PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {

			menu.removeItem(R.id.menu_import);

			e.printStackTrace();
		}

        return true;
    }


    /**
     * Runs after each invalidateOptionsMenu and trims the inflated menu to the current state.
     */
    public boolean onPrepareOptionsMenu(Menu menu)  {
        if(sUnlocked)
        {
            // The lock icon shows open while locked notes are visible.
            menu.findItem(R.id.menu_lock_note).setIcon(R.drawable.ic_lock_open_white_24dp);

        }
        else
        {
            menu.findItem(R.id.menu_lock_note).setIcon(R.drawable.ic_lock_outline_white_24dp);
        }

        if(!mShowWarning)
        {
            // The backup-warning item stays only while no backup provider is linked.
            menu.removeItem(R.id.menu_backup_warning);
        }
        // The upgrade item is always removed.
        menu.removeItem(R.id.menu_upgrade);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean show = pref.getBoolean("prefs_sort_swap", false);
        // The overflow drops whichever action the floating button already offers: QR scan when
        // swapped, sort otherwise.
        if(show)
        {
            menu.removeItem(R.id.menu_scan_qr);
        }
        else
        {
            menu.removeItem(R.id.menu_sort);
        }

        if(!mHasCamera)
        {
            // Without a camera, the QR item is removed, whatever the swap setting.
            menu.removeItem(R.id.menu_scan_qr);
        }


        return super.onPrepareOptionsMenu(menu);

    }



    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle consumes home taps first.
        if (toggle.onOptionsItemSelected(item))
        {
            return true;
        }

        switch (item.getItemId())
        {

            // MENU_ADD_NOTE is a numeric id of 1, not an R.id resource.
            case MENU_ADD_NOTE:
                Intent noteView = new Intent(this, NoteViewActivity.class);
                startActivityForResult(noteView, ACTIVITY_NOTE_VIEW);
                break;

            case R.id.menu_remove_ads:
                launchIap();
                break;

            case R.id.menu_change_theme:
                changeTheme(null);
                break;

            case R.id.menu_trash:

                launchtrash();
                break;

            case R.id.menu_lock_note:
                checkPIN();


                break;

            case R.id.menu_rateus:
                launchMarket();
                break;

            case R.id.menu_upgrade:
                showDialog(DIALOG_UPGRADE);
                break;

            case R.id.menu_sort:
                showDialog(DIALOG_SORT_OPTION);
                break;

            case R.id.menu_import:
                showDialog(DIALOG_IMPORT);

                break;

            case R.id.menu_backup_warning:
                showDialog(DIALOG_LINK_DROPBOX);

                break;

            case R.id.menu_settings:

                loadInterstitial();

                Intent settings = new Intent(this, SettingsActivity.class);
                startActivityForResult(settings, ACTIVITY_SETTINGS);
                break;


            case R.id.menu_scan_qr:

                launchQrSCanner();
                break;

            default:
                break;

        }



        // Every handled item still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /* if no pin is set up, prompt the user to set one up;
    * otherwise hide the locked notes if unlocked, or authenticate to unlock them */
    private void checkPIN()
    {


        // ACTIVITY_PIN_SETUP has no branch in onActivityResult; the new pin is picked up by
        // isPinAvailable on the next onResume.
        String pin = mPrefs.getString("pin", "").trim();
        if (TextUtils.isEmpty(pin))
        {
            showError(getString(R.string.setup_pin), getString(R.string.setup_now), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent pinSetup = new Intent(NoteItActivity.this, EmailSetupActivity.class);
                    startActivityForResult(pinSetup, ACTIVITY_PIN_SETUP);
                }
            });
        }
        else
        {
            if (sUnlocked)
            {
                sUnlocked = false;
                hideLockedNotes();

            }
            else {


                // Unlocking goes through AuthenticationActivity, and onActivityResult calls
                // unlockSuccess for ACTIVITY_AUTHENTICATE.
                displayBiometricPrompt();


            }
        }

    }

    private void launchQrSCanner()
    {

        // Like the other launches, it first offers an interstitial, then opens the scanner for
        // result.
        loadInterstitial();

        Intent qr = new Intent(this, QrScannerActivity.class);
        startActivityForResult(qr, ACTIVITY_QR_SCANNER);
    }

    private void launchIap() {

        Intent qr = new Intent(this, IAPActivity.class);
        // A RESULT_OK from this screen finishes the main activity in onActivityResult.
        startActivityForResult(qr, ACTIVITY_IAP);
    }

    private void displayBiometricPrompt() {
        // Despite the method name, this opens AuthenticationActivity for ACTIVITY_AUTHENTICATE.
        Intent authenticate = new Intent(this, AuthenticationActivity.class);
        startActivityForResult(authenticate, ACTIVITY_AUTHENTICATE);
    }

    private void launchtrash() {

        Intent trash = new Intent(this, TrashActivity.class);
        // Trash opens without a result request, so returning from it triggers no result handling.
        startActivity(trash);
    }


    /**
     * Seeds four labels and two sample notes unless a readable external backup exists; it needs
     * mounted storage, and it creates DBManager if necessary.
     */
    private void addsampleNote()
    {


        String state = Environment.getExternalStorageState();

        File targetBck = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "StickyNotes/backup/noteit");


        boolean dbPresent = false;


        /* we do not need to check if external directory is mounted to read data , need to check only
        for write */
        boolean hasPermission = hasStoragePermission(this);

        // An existing StickyNotes/backup/noteit file, with permission to read it, suppresses the
        // sample data.
        if (hasPermission && targetBck.exists())
        {

            Utils.Log("Backup present in external storage");

            dbPresent = true;
        }
        else
        {
            Utils.Log("Backup not present");

            dbPresent = false;
        }



        if (mDbManager == null)
        {
            mDbManager = DBManager.getIntance(this);
        }


        // External storage must be mounted for the samples to be added, even though the notes go
        // into the app database.
        if (Environment.MEDIA_MOUNTED.equals(state) && !dbPresent)
        {


            // Each label gets the id returned by addTag.
            Label tag =  new Label(0, "Work");
            tag.id = mDbManager.addTag(tag);

            tag =  new Label(0, "Personal");
            tag.id = mDbManager.addTag(tag);



            tag =  new Label(0, "ToDo");
            tag.id = mDbManager.addTag(tag);



            tag =  new Label(0, "Inspiration");
            tag.id = mDbManager.addTag(tag);




            Note note = new Note();
            note.content = getString(R.string.sample_sticky_features);
            note.colorid = 1;
            // Casting the millisecond clock to int keeps only its low 32 bits, so the id can be
            // negative.
            note.noteid = (int) System.currentTimeMillis();
            note.created = System.currentTimeMillis();
            note.lastmodified = System.currentTimeMillis();
            // The folder ids 1 and 2 are fixed numbers, not the ids returned by addTag above.
            note.folders.add(1);
            mDbManager.addNote(note);

            note = new Note();


            note.content = getString(R.string.sample_sticky_sample);
            note.colorid = 0;
            note.noteid = (int) System.currentTimeMillis();
            note.created = System.currentTimeMillis();
            note.lastmodified = System.currentTimeMillis();
            note.folders.add(2);
            mDbManager.addNote(note);


            Utils.Log("adding sample note");
        }
        else {

            Utils.Log("did not add sample note");
        }



    }

    /**
     * Dispatches the drawer and floating-button clicks by view id.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Intent addNewStcky;
        switch (id)
        {
            case R.id.add_note:

                // With mForceRedirect set, adding a note shows the redirect prompt instead.
                if(!mForceRedirect) {
                    loadInterstitial();
                    addNewStcky = new Intent(this, NewNoteActivity.class);
                    NoteItActivity.this.startActivityForResult(addNewStcky, NoteItActivity.ACTIVITY_NEW_STICKY);
                }
                else
                {
                    redirectPrompt();
                }
                break;

            case R.id.manage_tags:

                loadInterstitial();
                addNewStcky = new Intent(this, ManageLabelsActivity.class);
                NoteItActivity.this.startActivityForResult(addNewStcky, NoteItActivity.ACTIVITY_MANAGE_TAGS);
                    // The drawer is closed after the labels screen is started.
                    drawer.closeDrawer(GravityCompat.START);



                break;

            case R.id.search_note:
                // Uses the activity's standard search request.
                onSearchRequested();

                break;

            case R.id.sort_note:


                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                boolean show = pref.getBoolean("prefs_sort_swap", false);

                // Mirrors the swap in setSortIcon: the button scans QR codes when swapped and
                // opens the sort dialog otherwise.
                if(show)
                {
                    launchQrSCanner();
                }
                else {

                    showDialog(DIALOG_SORT_OPTION);
                }

                break;
        }
    }

    /**
     * Reads every note from the old app's content provider into mImportedNotesList and shows a
     * confirm, a not-found or an upgrade dialog depending on what the query returns.
     */
    private void readOldStickies() {
        ContentResolver mContentResolver = getContentResolver();
        Uri STICKY_URI = Uri.parse("content://com.gs.stickit.stickyprovider/notes");
        Cursor c = mContentResolver.query(STICKY_URI, null, null, null, null);

        if (c != null) {

            int size = c.getCount();

            if (size > 0) {
                mImportedNotesList.clear();
                int noteIdCol, contentCol, folderCol, lastmodifiedCol, remindertimeCol, reminderenabledCol, colidCol, createdCol;

                // getColumnIndexOrThrow throws if the provider lacks a column, which would end the
                // import with an exception.
                noteIdCol = c.getColumnIndexOrThrow("_id");
                contentCol = c.getColumnIndexOrThrow("content");

                // The "customiconfilename" column is read as an int and stored as the note's
                // folderid.
                folderCol = c.getColumnIndexOrThrow("customiconfilename");
                lastmodifiedCol = c.getColumnIndexOrThrow("lastmodified");
                remindertimeCol = c.getColumnIndexOrThrow("remindertime");
                reminderenabledCol = c.getColumnIndexOrThrow("reminderenabled");
                colidCol = c.getColumnIndexOrThrow("colorid");
                createdCol = c.getColumnIndexOrThrow("createdtime");

                if (c.moveToFirst()) {
                    do {
                        Note _note = new Note();
                        _note.noteid  = c.getInt(noteIdCol);
                        _note.content = c.getString(contentCol);
                        _note.folderid = c.getInt(folderCol);
                        _note.lastmodified= c.getLong(lastmodifiedCol);
                        _note.remindertime = c.getLong(remindertimeCol);
                        _note.reminderenabled = c.getInt(reminderenabledCol);
                        _note.colorid = c.getInt(colidCol);
                        _note.created = c.getLong(createdCol);


                        mImportedNotesList.add(_note);

                    }
                    while (c.moveToNext());

                }
                c.close();
                String found = getString(R.string.found_x_stickies);
                // The count replaces the "xxx" placeholder, so three notes turn "xxx" into "3".
                found = found.replace("xxx", mImportedNotesList.size() + "");

                mNoOfStickies = found;
                // The cached dialog is removed first, so the new count message is used.
                removeDialog(DIALOG_CONFIRM_REPLACE);
                showDialog(DIALOG_CONFIRM_REPLACE);

            } else {
                // A cursor with no rows means the provider exists but holds no notes.
                showDialog(DIALOG_NO_STICKY_FOUND);
            }

            c.close();
        } else {
            // A null cursor means the provider was not reachable.
            showDialog(DIALOG_UPGRADE_OLD_STICKY);
        }

    }


    /**
     * Replaces every existing note with the imported list on a background thread, then updates the
     * UI on the main thread.
     */
    private void startImporting() {
        showDialog(DIALOG_IMPORTING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // All current notes are deleted before the imported ones are added.
                mDbManager.deleteAllAnotes();

                for (Note _note : mImportedNotesList) {
                    mDbManager.addNote(_note);



                }

                // Dialog and grid changes need the UI thread, so they are posted back.
                NoteItActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        dismissDialog(DIALOG_IMPORTING);
                        updateGridAdapter();
                        mGridLayoutAnimationController.start();
                        showDialog(DIALOG_IMPORT_SUCCESSS);


                    }
                });
            }
        }).start();

    }

    // returns true if a backup related prompt is shown to the user
    private boolean remindDropboxBackup()
    {
        boolean dropboxPromptRequired = false;

        // An empty stored token means Dropbox is not linked.
        String accesstoken = mPrefs.getString("ACCESS_TOKEN","");
        if(TextUtils.isEmpty(accesstoken))
        {
            mDropboxSignedIn =false;

        }
        else
        {
            mDropboxSignedIn =true;
        }



        // A Google account counts for backup only once write access to the app-data scope is
        // confirmed.
        GoogleSignInAccount account =  GoogleSignIn.getLastSignedInAccount(this);

        if(account==null)
        {
            mGoogleSignedIn =false;
        }
        else
        {
            mGoogleSignedIn =true;

            boolean permitted = false;

            // The cached "DRIVE_WRITE_PERMISSION" flag avoids asking the sign-in library again
            // once access is known.
            permitted = mPrefs.getBoolean("DRIVE_WRITE_PERMISSION", false);

            if(!permitted)
            {
                // ask for the writer scope


                String scope = "https://www.googleapis.com/auth/drive.appdata";
                Scope scopeDriveWrite = new Scope(scope);
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
                // A confirmed scope is cached as true, so later calls skip this check.
                boolean status = GoogleSignIn.hasPermissions(googleSignInAccount, scopeDriveWrite);
                if(status)
                {
                    permitted = true;
                    mPrefs.edit().putBoolean("DRIVE_WRITE_PERMISSION", true).commit();
                }
                else
                {
                    dropboxPromptRequired = true;
                    account =null;// we are trying to prompt user now


                }
            }

            if (!permitted)
            {
                // Without write access, a dialog points to GDriveBackupActivity, and the method
                // reports that a prompt was shown.
                dropboxPromptRequired = true;
                // show dialog to user

                showError(null,
                          getString(R.string.provide_drive_permission_main),
                                  getString(R.string.ok),
                                  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                Intent i = new Intent(NoteItActivity.this, GDriveBackupActivity.class);
                                startActivity(i);
                            }
                        },
                                  getString(R.string.cancel),
                                  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
        }

        View banner = findViewById(R.id.warning);
        // The warning banner is hidden on every call.
        banner.setVisibility(View.GONE);

        // With no Dropbox token and no usable Google account, the user may be reminded and
        // mShowWarning is set.
        if(TextUtils.isEmpty(accesstoken) && account == null)
        {
            // A missing install time is filled in now, so the 48-hour wait starts from this call.
            long installDate = mPrefs.getLong(PREFS_INSTALL, -1 );
            if(installDate == -1)
            {
                mPrefs.edit().putLong(PREFS_INSTALL, System.currentTimeMillis()).commit();
                installDate = System.currentTimeMillis();
            }

            long now = System.currentTimeMillis();

            // 48 hours after install, remind at most once every 15 days
            if(now - installDate > 172800000L)
            {
                long lastPrompt = mPrefs.getLong(PREFS_DROPBOX_REMINDER, -1 );
                // With an install 20 days back and a last prompt 10 days back, no prompt is shown;
                // the prompt needs more than 15 days (1296000000 ms) since the last one.
                if(lastPrompt==-1 || (now - lastPrompt) > 1296000000L)
                {
                    showDialog(DIALOG_LINK_DROPBOX);
                    dropboxPromptRequired = true;

                }
            }

            mShowWarning = true;
        }
        else
        {
            mShowWarning = false;
        }




        // onResume skips the rating prompt when this returns true.
        return dropboxPromptRequired;
    }


    /**
     * Starts an AutoBackupTask to Dropbox with the given token, handing it the label, locked,
     * unlocked and trash lists held by DBManager.
     */
    private void backToDropBox(String accessToken)
    {


        boolean durationElapsed = false;

        long lastbackup  = mPrefs.getLong( "LAST_BACKUP", 0);
        long now = System.currentTimeMillis();
        if((now - lastbackup) > 3600000L)
        {
            durationElapsed = true;
        }

        if(true)
        {
            // The request config names a client identifier and takes its HTTP requestor from
            // Utils.dropboxRequestor.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(Utils.dropboxRequestor())
                    .build();

            DbxClientV2 mDbxClient = new DbxClientV2(config, accessToken);

            // The task receives the lists themselves rather than copies.
            AutoBackupTask t = new AutoBackupTask(mDbxClient, "", getApplication(), new File(""));
            t.folderList =mDbManager.mTagsList;
            t.lockedList = mDbManager.mLockedList;
            t.notesList = mDbManager.mNotesList;
            t.trashList = mDbManager.mTrashList;



            t.execute();
        }

    }



    // set the labels adapter
    private void updateLabelsAdapter() {

        // Rebuilds the drawer's labels with note counts across unlocked and locked notes, puts an
        // "All" entry first, and refreshes the subtitle.
        if (mDbManager == null) {
            mDbManager = DBManager.getIntance(this);
        }

        // Tags are read from the database only when DBManager has not filled its list yet.
        if (mDbManager.mTagsList == null) {
            mDbManager.mTagsList = mDbManager.getFolders();
        }

        // ArrayList.clone is shallow, so the Label objects, and the note counts written to them
        // below, are shared with DBManager's list.
        mTagAdapter.mTags = (ArrayList<Label>) mDbManager.mTagsList.clone();
        int unlockedNotesCount = 0;
        int lockedNotesCount = 0;



        // Counting runs under DBManager's lock, so the lists are not changed in the middle of a
        // count.
        synchronized (mDbManager.mLock)
        {
            if (mDbManager.mNotesList != null)
            {
                unlockedNotesCount = mDbManager.mNotesList.size();
                lockedNotesCount = mDbManager.mLockedList.size();


                for (Label tag : mTagAdapter.mTags)
                {
                    tag.notecount = 0;
                    for (int i = 0; i < unlockedNotesCount; i++)
                    {
                        // A note filed under two labels counts toward both.
                        if (mDbManager.mNotesList.get(i).folders.contains(tag.id))
                        {
                            tag.notecount++;
                        }
                    }
                    for (int i = 0; i < lockedNotesCount; i++)
                    {
                        if (mDbManager.mLockedList.get(i).folders.contains(tag.id))
                        {
                            tag.notecount++;
                        }
                    }
                }
            }
        }

        // The "All" entry uses id 0 and the total, so 3 unlocked and 2 locked notes show 5.
        Label tag = new Label(0, getString(R.string.all_tag));
        tag.notecount = unlockedNotesCount + lockedNotesCount;

        mTagAdapter.mTags.add(0, tag);
        mTagAdapter.notifyDataSetChanged();

        updateSubtitle();
    }

    private void updateGridAdapter()
    {
        // The saved label id filters the grid, and 0 shows every note.
        Integer labelId = mPrefs.getInt("label", 0);


        Log.d("ABCD", "labelId : "+labelId);


        // With no DBManager yet, it starts loading and returns; NOTES_LOADED calls this method
        // again once data exists.
        if (mDbManager == null)
        {
            loadData();
            return;
        }


        if (mRecyclerAdapter == null)
        {
             mRecyclerAdapter  = new NewNoteAdapter();
        }


        // The adapter list is rebuilt under DBManager's lock, and the method returns early if the
        // notes list has not loaded.
        synchronized (mDbManager.mLock)
        {

            if (mDbManager.mNotesList == null)
            {
                return;
            }

            // For a specific label, unlocked matches come first and locked matches after them,
            // before sorting.
            if (labelId != 0) {
                // compute list of local notes
                ArrayList<Note> localList = new ArrayList<>();

                ArrayList<Note> notesList = mDbManager.mNotesList;

                for (Note note : notesList)
                {
                    if (note.folders.contains(labelId))
                    {
                        localList.add(note);
                    }
                }

                 notesList = mDbManager.mLockedList;

                for (Note note : notesList)
                {
                    if (note.folders.contains(labelId))
                    {
                        localList.add(note);
                    }
                }
                mRecyclerAdapter.mLocalList = localList;

            } else {
                // "All" copies the unlocked list and appends the locked notes, so the adapter
                // never shares DBManager's list object.
                mRecyclerAdapter.mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
                mRecyclerAdapter.mLocalList.addAll(mDbManager.mLockedList);
            }

            updateSubtitle();
            // Sorting applies the saved sort order to the merged list before the adapter is
            // notified.
            mDbManager.sortNotes(mRecyclerAdapter.mLocalList);


            mRecyclerAdapter.notifyDataSetChanged();


            // setupAdapter attaches the adapter the first time and redoes the grid layout every
            // time.
            setupAdapter();
        }
    }

    


    
    /**
     * Sets the subtitle to "<label> - <count>", using the item count of the current adapter list.
     */
    private void updateSubtitle()
    {
        Integer labelId = mPrefs.getInt("label", 0);
        ActionBar ab = getSupportActionBar();
        if (ab != null && mRecyclerAdapter!=null) {

            if (labelId == 0)
            {
                ab.setSubtitle(getString(R.string.all_tag) + " - " + mRecyclerAdapter.getItemCount());
            }
            else
            {



                String tagName = "";
                if(mCurrentTag!=null)
                {
                    tagName = mCurrentTag.name;
                }
                else
                {
                    // When no label is cached, the saved id is looked up in DBManager's tag list.
                    for (Label tag : mDbManager.mTagsList)
                    {
                        if (tag.id == labelId)
                        {
                            mCurrentTag = tag ;
                            break;
                        }
                    }

                    if(mCurrentTag==null)
                    {
                        if(mTagAdapter!=null && mTagAdapter.mTags!=null)
                        {
                            // If the saved id matches no label, the first adapter entry, the "All"
                            // pseudo-label when updateLabelsAdapter has run, is used and the saved
                            // id is reset to 0.
                            mCurrentTag = mTagAdapter.mTags.get(0);
                        }
                        if(mCurrentTag!=null)
                        {
                            tagName = mCurrentTag.name;
                            mPrefs.edit().putInt("label", 0).commit();
                            // The recursive call now sees label 0, takes the "All" branch and
                            // stops.
                            updateSubtitle();
                        }
                    }
                }

                if (!TextUtils.isEmpty(tagName))
                {
                    ab.setSubtitle(tagName + " - " + mRecyclerAdapter.getItemCount());
                }
                else
                {
                    ab.setSubtitle(""+mRecyclerAdapter.getItemCount());
                }
            }
        }
    }



    /**
     * Fixed six-row list for the legacy options dialog; its rows follow the order of the selection
     * switch in onCreateDialog.
     */
    class OptionsAdapter implements ListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * The rows never change, so observers are not kept.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            LinearLayout row;
            if(convertView==null)
            {
                row = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            }
            else
            {
                row = (LinearLayout) convertView;
            }


            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView opt = (TextView) row.findViewById(R.id.option);

            if(position==0)
            {
                icon.setImageResource(R.drawable.clipboard_copy3);
                opt.setText(R.string.copy_to_clip);

            }
            else if(position==1)
            {
                icon.setImageResource(R.drawable.share_fly);
                opt.setText(R.string.share);
            }
            else if(position == 2)
            {
                icon.setImageResource(R.drawable.ic_lock_idle_alarm_saver);
                opt.setText(R.string.reminder);
            }
            else if(position==3)
            {
                icon.setImageResource(R.drawable.color_selection);
                opt.setText(R.string.color);
            }
            else if(position == 4)
            {
                icon.setImageResource(R.drawable.folder_trash);
                opt.setText(R.string.delete);
            }
            else if(position == 5)
            {
                icon.setImageResource(R.drawable.sticky_to_image);
                opt.setText(R.string.export_as_image);
            }

            return row;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }




    /**
     * Earlier list adapter for the grid, built from a copy of the unlocked notes only.
     */
    class NoteAdapter extends BaseAdapter
    {
        ArrayList<Note> mLocalList;

        public NoteAdapter()
        {
            if (mDbManager != null && mDbManager.mNotesList != null) {
                mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
            }
        }

        @Override
        public int getCount() {
            return mLocalList == null ? 0 : mLocalList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocalList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            Note note = mLocalList.get(position);


            NoteIconView iconView;
            if (v == null)
            {
                iconView = (NoteIconView) getLayoutInflater().inflate(R.layout.note_iconview, null);

            }
            else
            {
                iconView = (NoteIconView) v;
            }



            iconView.setTag(note.noteid);

            // A locked note shows its text only while sUnlocked is true, and its lock icon dims to
            // half opacity then.
            if(note.locked)
            {
                iconView.mLockIndicator.setVisibility(View.VISIBLE);
                if(sUnlocked)
                {
                    iconView.setText(note.content);
                    iconView.mLockIndicator.setAlpha(0.5f);
                }
                else
                {
                    iconView.setText("");
                    iconView.mLockIndicator.setAlpha(1.0f);
                }

            }
            else
            {
                iconView.setText(note.content);
                iconView.mLockIndicator.setVisibility(View.GONE);
            }

            if(note.reminderenabled==1)
            {
                iconView.mReminderIndicator.setVisibility(View.VISIBLE);
            }
            else {

                iconView.mReminderIndicator.setVisibility(View.INVISIBLE);
            }

            // The background is cleared before the colour is chosen, so colour ids outside 0 to 7
            // leave the view without one.
            iconView.setBackgroundDrawable(null);


            if (position == mCurrentSelectionPos)
            {
                iconView.setBackgroundResource(R.drawable.btn_keyboard_key_light_pressed_holo);
                iconView.startEntryAnimation();
            }
            else
            {
                iconView.setAnimation(null);

            }

            int _color = note.colorid;

            if (_color == 0)
            {
                iconView.setBackgroundResource(R.drawable.post_note_1);
            }
            else if (_color == 1)
            {
                iconView.setBackgroundResource(R.drawable.post_note_2);
            }
            else if (_color == 2)
            {
                iconView.setBackgroundResource(R.drawable.post_note_3);
            }
            else if (_color == 3)
            {
                iconView.setBackgroundResource(R.drawable.post_note_4);
            }
            else if (_color == 4)
            {
                iconView.setBackgroundResource(R.drawable.post_note_5);
            }
            else if (_color == 5)
            {
                iconView.setBackgroundResource(R.drawable.post_note_6);
            }
            else if (_color == 6)
            {
                iconView.setBackgroundResource(R.drawable.post_note_7);
            }
            else if (_color == 7)
            {
                iconView.setBackgroundResource(R.drawable.post_note_8);
            }



            return iconView;
        }

        /**
         * Takes a new copy of the unlocked notes and notifies the list.
         */
        public void refreshNotes()
        {
            mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();

            super.notifyDataSetChanged();
        }
    }

    /**
     * Joins the short names of the checked days with spaces; for example, flags for index 0 and 2
     * give "days[0] days[2] ". When no day is checked, the "no repeat" text is shown instead.
     */
    void updateReminderDays(TextView indicator, boolean[] repeatDays)
    {
        String days[] = getResources().getStringArray(R.array.days_short);
        String output = "";
        for(int i=0; i<repeatDays.length; i++)
        {
            if(repeatDays[i])
            {
                output = output + days[i] + " ";
            }
        }

        if(TextUtils.isEmpty(output))
        {
            output= getString(R.string.alarm_no_repeat);
        }

        indicator.setText(output);
    }


    /**
     * Shows the custom reminder dialog for the long-pressed note, seeding its time, switch and
     * repeat days; Save passes the view's state to updateReminders.
     */
    void showReminderDialog(long time, boolean enabled) {

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);

        mRemindersView = (SetReminderView) getLayoutInflater().inflate(R.layout.set_reminder_view, null);


        // The header colour comes from COLOR_PICK_BG at the note's colorid.
        mRemindersView.findViewById(R.id.color_bg).setBackgroundColor(getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));
        mRemindersView.updateDisplay(time, enabled, mLongPressedNote.repeatDays);

        // The note's repeat days are copied into the working array, so edits do not touch the note
        // until Save or the repeat dialog's OK.
        for (int i = 0; i < 7; i++) {
            this.mRepeatDays[i] = mLongPressedNote.repeatDays[i];
        }
        mAlarmRepeatDaysIndicator = mRemindersView.mRepeatDays;

        // The pickers start from the values the view computed; this activity is their listener,
        // and it forwards each pick to the view.
        mDatePickerDialog = new DatePickerDialog(this, R.style.DialogTheme1, this, mRemindersView.mYear, mRemindersView.mMonth, mRemindersView.mDay);
        // Passing false makes the time picker use 12-hour mode.
        mTimePickerDialog = new TimePickerDialog(this, R.style.DialogTheme1, this, mRemindersView.mHour, mRemindersView.mMinute, false);
        mRemindersView.mTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                mTimePickerDialog.show();
            }
        });

        mRemindersView.mDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mDatePickerDialog.show();
            }
        });

        mRemindersView.mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderDialog.dismiss();
            }

        });
        mRemindersView.mSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // save data


                boolean reminderEnabled = mRemindersView.isReminderEnabled();
                // Reads the switch and the composed time from the view at the moment Save is
                // tapped.
                long time = mRemindersView.getTime();

                updateReminders(reminderEnabled, time);
                mReminderDialog.dismiss();

            }

        });

        mRemindersView.mRepeatDays.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                showRepeatPicker();

            }
        });


        TextView tv = (TextView) mRemindersView.findViewById(R.id.title_text);
        tv.setTypeface(null);

        dialogBuilder.setView(mRemindersView);


        mReminderDialog = dialogBuilder.create();

        // A transparent window background leaves only the inflated view's own background visible.
        mReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mReminderDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        // DatePickerDialog passes year, zero-based month and day, which are forwarded together
        // with the working repeat days.
        mRemindersView.onDateSet(datePicker, i, i1, i2, mRepeatDays);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int i, int i1) {

        // The hour (0 to 23) and minute are forwarded together with the working repeat days.
        mRemindersView.onTimeSet(timePicker, i, i1, mRepeatDays);
    }

    /**
     * Applies the edited reminder to the long-pressed note in the adapter list, schedules it, and
     * saves the result.
     */
    private void updateReminders(boolean enabled, long alarmTime)
    {
        Note note = mRecyclerAdapter.mLocalList.get(mLongPressedNotePosition);
        note.reminderenabled = enabled ? 1 : 0;
        note.remindertime = alarmTime;

        for(int i=0;i<7;i++)
        {
            note.repeatDays[i] = mRepeatDays[i];
        }

        // The note computes its next alarm date from the new time and repeat days before
        // scheduling.
        note.getNextAlarmDate();
        updateGridAdapter();

        // If scheduling fails, the note is saved with its reminder off.
        if(!ReminderHelper.addReminder(this, note))
        {
            note.reminderenabled = 0;

        }

        mDbManager.updateNote(this, note);
    }


    /**
     * Registers a reminder for every unlocked note one time only, on a background thread, and then
     * sets the "newalarms" flag.
     */
    void loadNewAlarms()
    {
        boolean upgraded = mPrefs.getBoolean("newalarms", false);
        Utils.Log("load new alarms");
        if(!upgraded)
        {
            new Thread() {
                @Override
                public void run()
                {
                    if (mDbManager.mNotesList != null)
                    {
                        ArrayList<Note> clone = new ArrayList<Note>();
                        // It walks a copy of the list, so changes to mNotesList on the UI thread
                        // do not break the iteration.
                        clone.addAll(mDbManager.mNotesList);
                        for (Note note : clone)
                        {
                            ReminderHelper.addReminder(NoteItActivity.this, note);
                        }

                        // The flag is written only when the list existed, so a run that found no
                        // list is retried on the next NOTES_LOADED.
                        mPrefs.edit().putBoolean("newalarms", true).commit();
                    }
                }


            }.start();
        }
    }


    /**
     * RecyclerView adapter for the grid; updateGridAdapter replaces mLocalList, and this
     * constructor only seeds it with the unlocked notes.
     */
    class NewNoteAdapter extends RecyclerView.Adapter<NoteHolder>
    {
        ArrayList<Note> mLocalList;

        NewNoteAdapter()
        {
            if (mDbManager != null && mDbManager.mNotesList != null) {
                mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
            }
        }

        @NonNull
        @Override
        public NoteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new NoteHolder(getLayoutInflater().inflate(R.layout.note_iconview, null));
        }

        @Override
        public void onBindViewHolder(@NonNull NoteHolder holder, int position) {

            Note note = mLocalList.get(position);
            // Tapping a note opens it in NoteViewActivity for result, after an interstitial check.
            holder.mRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    // The note is read from the view's tag when the tap happens, which gives the
                    // note bound last rather than the one captured at bind time.
                    Note note = (Note) view.getTag();

                    // The captured bind position becomes the highlight position.
                    mCurrentSelectionPos = position;


                    // mPaused is set while the note view is open, so a destroy in that time skips
                    // the flush.
                    mPaused = true;

                    Intent intent = new Intent(NoteItActivity.this, NoteViewActivity.class);
                    intent.putExtra("id", note.noteid);
                    loadInterstitial();
                    startActivityForResult(intent, NoteItActivity.ACTIVITY_NOTE_VIEW);

                }

            });

            holder.mRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Long press finds the note's index in the adapter list by noteid; if nothing
                    // matches, the index stays 0 and mLongPressedNote keeps its old value.
                    Note longPressedNote = (Note) view.getTag();
                    int pos = 0;
                    int size = mRecyclerAdapter.getItemCount();
                    for (int i = 0; i < size; i++) {

                        if (longPressedNote.noteid == mRecyclerAdapter.mLocalList.get(i).noteid) {

                            mLongPressedNote = longPressedNote;
                            pos = i;
                            break;
                        }
                    }
                    mLongPressedNotePosition = pos;

                    if (mLongPressedNote != null) {

                        showOptionsDialog();
                    }
                    return true;
                }
            });

            // The tag is set on every bind, so recycled views always carry their current note.
            holder.mRoot.setTag(note);

            if(note.locked)
            {
                // show lock indicator
                holder.mLockIndicator.setVisibility(View.VISIBLE);
                // Text is hidden only when the note is locked, locked notes are not unlocked, and
                // a pin exists; without a pin, a locked note shows its text under a dimmed lock.
                if(!sUnlocked && sPinAvailable)
                {
                    holder.mRoot.setText("");
                    holder.mLockIndicator.setAlpha(1.0f);
                }
                else
                {
                    holder.mRoot.setText(note.content);
                    holder.mLockIndicator.setAlpha(0.5f);
                }
            }
            else
            {
                holder.mRoot.setText(note.content);
                holder.mLockIndicator.setVisibility(View.GONE);
            }

            if(note.reminderenabled==1)
            {
                holder.mReminderIndicator.setVisibility(View.VISIBLE);
            }
            else {

                // INVISIBLE keeps the indicator's space, so every item keeps the same layout.
                holder.mReminderIndicator.setVisibility(View.INVISIBLE);
            }

            // Colour ids 0 to 7 map to post_note_1 to post_note_8; any other id keeps the view's
            // existing background.
            int _color = note.colorid;

            if (_color == 0)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_1);
            }
            else if (_color == 1)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_2);
            }
            else if (_color == 2)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_3);
            }
            else if (_color == 3)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_4);
            }
            else if (_color == 4)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_5);
            }
            else if (_color == 5)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_6);
            }
            else if (_color == 6)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_7);
            }
            else if (_color == 7)
            {
                holder.mRoot.setBackgroundResource(R.drawable.post_note_8);
            }
        }

        @Override
        public int getItemCount() {
            return mLocalList == null ? 0 : mLocalList.size();
        }
    }

    /**
     * Holds the note_iconview children found once per view, so binding does not look them up
     * again.
     */
    class NoteHolder extends RecyclerView.ViewHolder
    {

        NoteIconView mRoot;
        TextView mTinySnippet;
        TextView mNoteSnippet;
        ImageView mLockIndicator;
        ImageView mReminderIndicator;

        public NoteHolder(View view)
        {
            super(view);
            mRoot = view.findViewById(R.id.root);

            mTinySnippet = (TextView) view.findViewById(R.id.tiny_snippet);
            mNoteSnippet = (TextView) view.findViewById(R.id.note_snippet);

            mLockIndicator = view.findViewById(R.id.lock_indicator);
            mReminderIndicator = view.findViewById(R.id.reminder_indicator);
        }
    }

    /**
     * Shows a multi-choice list of the seven days; each toggle updates the working array and the
     * view's date, and OK copies the choices into the note.
     */
    void showRepeatPicker() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.repeat);
        String days[] = getResources().getStringArray(R.array.days);


        boolean checkedItems[] = {
                false,
                false,
                false,
                false,
                false,
                false,
                false};


        AlertDialog dialog = builder.create();


        // Both the checked list and the working array start from the note's saved days.
        for (int i = 0; i < 7; i++)
        {
            checkedItems[i] = mLongPressedNote.repeatDays[i];
            mRepeatDays[i] = mLongPressedNote.repeatDays[i];
        }


        builder.setMultiChoiceItems(days, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Each tap changes the working copy right away and lets the reminder view
                // recompute its date.
                mRepeatDays[which] = isChecked;
                mRemindersView.updateDate(mRepeatDays);
            }
        });


        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                // Only OK copies the selection into the note and refreshes the repeat-days text.
                for (int i = 0; i < 7; i++)
                {
                    mLongPressedNote.repeatDays[i] = mRepeatDays[i];
                }
                updateReminderDays(mAlarmRepeatDaysIndicator, mLongPressedNote.repeatDays);

            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        mRepeatDialog = builder.show();
    }




    private void showHelp(SharedPreferences mPrefs2) {


    }

    /**
     * Shows the custom options dialog for mLongPressedNote, building the view and the dialog once
     * and reusing them until a dismiss on a locked note discards them.
     */
    void showOptionsDialog()
    {
        if(mOptionsView==null)
        {
            mOptionsView = (OptionsView) getLayoutInflater().inflate(R.layout.options_view, null);
            mOptionsView.setClickHandler(new OnClickListener() {



                @Override
                public void onClick(View view) {

                    // The dialog is dismissed before the chosen action runs, so dialogs the action
                    // opens are not stacked on it.
                    mOptionsDialog.dismiss();

                    switch (view.getId())
                    {
                        case R.id.copy:
                            copyNotetoClipBoard();
                            break;

                        case R.id.share:
                            shareNote();
                            break;

                        case R.id.delete:

                            deleteNote();
                            break;

                        case R.id.color:
                            showColorPicker();
                            break;

                        case R.id.alarm:
                            launchReminder();

                            break;

                        case R.id.export:

                            Note note = mLongPressedNote;

                            String content = note.content;

                            Intent intent = new Intent(NoteItActivity.this, ExportStickyToImageActivity.class);
                            intent.putExtra("data", content);
                            intent.putExtra("colorid", note.colorid);

                            startActivity(intent);

                            break;
                        case R.id.convert_qr:
                            convertQR(mLongPressedNote.content);
                            break;

                        case R.id.lock:
                        {
                            /* a locked note is unlocked directly when locked notes are visible,
                             * otherwise after authentication;
                             * an unlocked note is locked only if a pin is set up */
                            if(mLongPressedNote.locked)
                            {
                                if(sUnlocked) {
                                    unLockNote();
                                }else
                                {

                                    Intent authenticate = new Intent(NoteItActivity.this, AuthenticationActivity.class);
                                    startActivityForResult(authenticate, ACTIVITY_AUTHENTICATE_LP_UNLOCK);


                                }
                            }
                            else
                            {
                                if(!sPinAvailable)
                                {
                                    showError(getString(R.string.setup_pin), getString(R.string.setup_now), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent pinSetup = new Intent(NoteItActivity.this, EmailSetupActivity.class);
                                            startActivityForResult(pinSetup, ACTIVITY_PIN_SETUP);
                                        }
                                    });
                                }
                                else
                                {
                                    lockNote();
                                }
                            }

                        }
                            break;



                        default:
                            break;

                    }
                }
            });

        }

        // The lock row's label follows the note's current state.
        if(mLongPressedNote.locked)
        {
            mOptionsView.mLockStatus.setText(R.string.un_lock_note);
        }
        else
        {
            mOptionsView.mLockStatus.setText(R.string.lock_note);
        }

        mOptionsView.findViewById(R.id.color_bg).setBackgroundColor(getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));
        mOptionsView.setTitle(mLongPressedNote.content);

        // Negating the OR gives: locked, locked notes hidden, and a pin set; only then does the
        // view switch to delete mode.
        if (!(mLongPressedNote.locked == false || sUnlocked == true || sPinAvailable == false)) {
            mOptionsView.goDeleteMode();

        }

        if(mOptionsDialog==null)
        {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
            dialogBuilder.setView(mOptionsView);
            mOptionsDialog = dialogBuilder.create();

            mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // After dismissing a locked note, both the dialog and the view are dropped, so
                    // the next long press inflates a fresh view on which goDeleteMode has not been
                    // called.
                    if(mLongPressedNote.locked)
                    {
                        mOptionsDialog =null;
                        mOptionsView= null;
                    }

                }
            });


            mOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mLongPressedNote.locked) {
                        mOptionsDialog = null;
                        mOptionsView = null;
                    }
                }
            });

            // A transparent window lets the custom view's own background show.
            mOptionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        }
        mOptionsDialog.show();
    }

    /**
     * Opens the export screen with the long-pressed note's text and colour id.
     */
    private void exportNote()
    {
        Note note = mLongPressedNote;

        String content = note.content;

        Intent intent = new Intent(this, ExportStickyToImageActivity.class);
        intent.putExtra("data", content);
        intent.putExtra("colorid", note.colorid);

        startActivity(intent);
    }

    private void unlockSuccess()
    {
        // Locked notes are drawn with their text once the grid is rebuilt, and the menu shows the
        // open-lock icon.
        sUnlocked = true;
        updateGridAdapter();
        invalidateOptionsMenu();
    }

    private void hideLockedNotes()
    {
        // Rebuilding the grid blanks locked notes again when a pin exists, and the menu shows the
        // closed-lock icon.
        sUnlocked = false;
        updateGridAdapter();
        invalidateOptionsMenu();
    }

    /* lock */
    private void lockNote()
    {

        for (Note note : mDbManager.mNotesList)
        {
            // noteid is compared through Objects.equals, which compares the boxed values rather
            // than the references.
            if (Objects.equals(mLongPressedNote.noteid, note.noteid))
            {
                // The note moves from the unlocked list to the locked list in memory, and the
                // database update runs on a background thread.
                mDbManager.mNotesList.remove(note);
                note.locked = true;
                mDbManager.mLockedList.add(note);

                // set lock = 1, save
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        mDbManager.updateNote(NoteItActivity.this, mLongPressedNote);
                        super.run();
                    }
                }.start();

                updateGridAdapter();
                // The loop breaks right after the list is changed, so the for-each iterator never
                // advances after the structural change.
                break;
            }
        }

    }

    private void unLockNote()
    {
        for (Note note : mDbManager.mLockedList)
        {
            Utils.Log("long note id : " + mLongPressedNote.noteid + " id : " + note.noteid);
            // intValue compares the numbers, not the Integer objects.
            if (mLongPressedNote.noteid.intValue() == note.noteid.intValue())
            {
                Utils.Log("matched ");
                mDbManager.mLockedList.remove(note);
                if(mLongPressedNote!=null)
                {
                    mLongPressedNote.locked = false;
                }
                note.locked = false;
                // The note moves back to the unlocked list, and the loop breaks just as in
                // lockNote.
                mDbManager.mNotesList.add(note);

                // set lock = 0, save
                new Thread() {
                    @Override
                    public void run() {
                        mDbManager.updateNote(NoteItActivity.this, mLongPressedNote);


                        super.run();
                    }
                }.start();

                updateGridAdapter();
                break;
            }
        }

    }

    /**
     * Shows the eight-colour picker over the note's current colour; a choice is mapped to an index
     * and saved through udpateColor.
     */
    void showColorPicker()
    {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);


        ColorPickerView colorPickerView = (ColorPickerView)  getLayoutInflater().inflate(R.layout.color_picker_new, null);
        colorPickerView.findViewById(R.id.color_bg).setBackgroundColor(getResources().getColor(COLOR_PICK_BG[mLongPressedNote.colorid]));

        colorPickerView.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                mColorPickerDialog.dismiss();
                // An id that matches none of the eight swatches leaves index at 0, the first
                // colour.
                int index = 0;

                switch (view.getId())
                {
                    case R.id.color1:
                        index = 0;
                        break;
                    case R.id.color2:
                        index = 1;
                        break;
                    case R.id.color3:
                        index = 2;
                        break;
                    case R.id.color4:
                        index = 3;
                        break;

                    case R.id.color5:
                        index = 4;
                        break;


                    case R.id.color6:
                        index = 5;
                        break;

                    case R.id.color7:
                        index = 6;
                        break;

                    case R.id.color8:
                        index = 7;
                        break;

                }


                udpateColor(index);
            }
        });


        dialogBuilder.setView(colorPickerView);

        mColorPickerDialog = dialogBuilder.create();

        mColorPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mColorPickerDialog.show();
    }

    /**
     * Writes the colour index to the long-pressed note in the adapter list, saves it and rebuilds
     * the grid.
     */
    void udpateColor(int index)
    {
        Note note = mRecyclerAdapter.mLocalList.get(mLongPressedNotePosition);
        note.colorid = index;
        mDbManager.updateNote(NoteItActivity.this, note);
        updateGridAdapter();
        mRecyclerAdapter.notifyDataSetChanged();

    }

    /**
     * Sets up the grid's column count and item size from the icon width plus a 5 dp gap, and
     * attaches the adapter on the first call.
     */
    void setupAdapter()
    {
        if (mRecyclerAdapter == null)
        {
            mRecyclerAdapter  = new NewNoteAdapter();
        }


        int padding = (int) convertDpToPixel(5, this);

        int itemSize = (int) getResources().getDimension(R.dimen.note_icon_width);

        itemSize+= padding;

        // Column count and the square item size both come from Utils, given the padded item size.
        int cols = Utils.calculateColumnCount(this, itemSize);
        mItemHeight = mItemWidth = Utils.calculateItemsWidth(this, itemSize);

        // A new GridLayoutManager is set on each call, so a changed column count takes effect at
        // once.
        mNotesRecycler.setLayoutManager(new GridLayoutManager(this, cols));


        // At most one item decoration is removed on each call.
        if (mNotesRecycler.getItemDecorationCount() > 0)
        {
            mNotesRecycler.removeItemDecorationAt(0);
        }


        // The adapter is attached only once, and later calls keep the same adapter instance.
        if (mNotesRecycler.getAdapter() == null)
        {
            mNotesRecycler.setAdapter(mRecyclerAdapter);
        }
    }

}
