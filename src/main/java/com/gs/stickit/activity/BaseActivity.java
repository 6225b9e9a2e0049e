/*
 * Common base for the app's screens: onCreate loads sticky_prefs into mSP, the upgrade flag
 * mIapComplete and the logging switch, and the other methods consult that state. The ad helpers
 * show a banner or a one-time interstitial dialog only while the upgrade is not bought. Every
 * showError overload funnels into one dialog builder, and the notification and exact-alarm checks
 * branch on the API level. Subclasses must call super.onCreate before using mSP or mIapComplete,
 * since until then mSP is null and the flag is false.
 */
package com.gs.stickit.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.gs.stickit.BarcodeEncoder;
import com.gs.stickit.Constants;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

/**
 * The screens' common base: error dialogs, ads while the upgrade is not bought, QR codes and the
 * permission checks that reminders need.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions; the answer reaches onRequestPermissionsResult with this code.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 301;

    protected SharedPreferences mSP;
    /** sticky_prefs "iap_complete": the upgrade is bought and no ads are shown. */
    protected boolean mIapComplete;
    protected boolean mAdShown;
    protected boolean mForceRedirect;
    /**
     * Set in onDestroy before super runs, so work finishing later can test it before touching this
     * screen.
     */
    protected boolean mDestroyed;
    protected ProgressDialog mProgressDialog;
    private boolean mInterstitialLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSP = getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE);
        mIapComplete = mSP.getBoolean("iap_complete", false);
        Utils.LOG_ENABLED = mSP.getBoolean("log_enabled", false);
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    /** Puts a banner into the holder unless the upgrade is bought. */
    public void setAdHolder(ViewGroup holder) {
        // A null holder or a bought upgrade leaves the holder as it is; otherwise earlier views
        // are removed first, so repeated calls keep a single banner.
        if (holder == null || mIapComplete) return;
        holder.removeAllViews();
        holder.addView(new AdView(this));
        holder.setVisibility(ViewGroup.VISIBLE);
    }

    public void loadInterstitialBase() {
        // Only arms the flag; with the upgrade bought it stays false and
        // showInterstitialLoadingDialog does nothing.
        mInterstitialLoaded = !mIapComplete;
    }

    /** Shows the loaded interstitial, once, while the upgrade is not bought. */
    public void showInterstitialLoadingDialog() {
        if (!mInterstitialLoaded || mIapComplete || isFinishing()) return;
        // Cleared before showing, so each interstitial needs its own loadInterstitialBase call;
        // mAdShown records that one was shown.
        mInterstitialLoaded = false;
        mAdShown = true;
        new MaterialAlertDialogBuilder(this).setView(new AdView(this))
                .setPositiveButton(R.string.close, null).show();
    }

    /** No remote configuration service is available: the defaults stay, with no forced redirect. */
    public void initFirebaseRemoteConfig() {
        mForceRedirect = false;
    }

    /** Asks the user to move to the store's version of the app. */
    public void redirectPrompt() {
        showError(getString(R.string.app_name), getString(R.string.upgrade_old_sticky), getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the market link for this package; a device with no app for the
                            // link throws, and that is only logged.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.market_link) + getPackageName())));
                        } catch (Exception e) {
                            Utils.Log("no store: " + e.getMessage());
                        }
                    }
                }, null, null, false);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // dp times density: 260dp at density 3.0 is 780px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Shows the text as a QR code. */
    public void convertQR(String text) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Side length of the square QR bitmap, 260dp in pixels; the cast truncates.
        int size = (int) convertDpToPixel(260, this);
        try {
            Bitmap qr = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size,
                    java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            ImageView image = new ImageView(this);
            image.setImageBitmap(qr);
            new MaterialAlertDialogBuilder(this).setView(image).setPositiveButton(R.string.close, null).show();
        } catch (WriterException | IllegalArgumentException e) {
            Toast.makeText(this, R.string.image_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean canshowNotification(Context context) {
        // From API 33 posting notifications needs the POST_NOTIFICATIONS runtime permission;
        // earlier levels have no such permission, so the app's notification switch is checked
        // instead.
        if (Build.VERSION.SDK_INT >= 33) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        } else {
            // Below API 33 there is nothing to request at runtime, so the user is sent to this
            // app's notification settings page.
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
    }

    public boolean canScheduleAlarms() {
        // Exact alarms need the user's allowance only from API 31; before that they can always be
        // scheduled, hence true.
        if (Build.VERSION.SDK_INT >= 31) {
            return ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms();
        }
        return true;
    }

    /** Reminders need exact alarms: leads to the system page that allows them. */
    public void informRemindersPermission() {
        showError(null, getString(R.string.exact_alarm_permission), getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package: URI opens the exact-alarm page for this app rather than a list of
                // all apps.
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
            }
        }, getString(R.string.cancel), null);
    }

    public void showError(String message, DialogInterface.OnClickListener ok) {
        // No title, the default OK text and no negative button; the three-argument overload below
        // adds a cancel button instead.
        showError(null, message, null, ok, null, null);
    }

    public void showError(String message, DialogInterface.OnClickListener ok, boolean cancelable) {
        showError(null, message, null, ok, null, null, cancelable);
    }

    /** A message with its own positive button and a cancel button. */
    public void showError(String message, String posText, DialogInterface.OnClickListener pos) {
        showError(null, message, posText, pos, getString(R.string.cancel), null);
    }

    public void showError(String title, String message, String posText, DialogInterface.OnClickListener pos,
                          String negText, DialogInterface.OnClickListener neg) {
        showError(title, message, posText, pos, negText, neg, true);
    }

    /** Empty texts leave their part out; the positive button falls back to OK. */
    public void showError(String title, String message, String posText, DialogInterface.OnClickListener pos,
                          String negText, DialogInterface.OnClickListener neg, boolean cancelable) {
        // Nothing is shown once the activity is finishing, for example when a background thread
        // reports after finish().
        if (isFinishing()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(message).setCancelable(cancelable)
                .setPositiveButton(TextUtils.isEmpty(posText) ? getString(R.string.ok) : posText, pos);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(negText)) builder.setNegativeButton(negText, neg);
        builder.show();
    }
}
