/*
 * Shows the app's settings screen and stores most of its choices in the "sticky_prefs" shared
 * preferences. Click listeners attached in setUpViews open the ringtone picker, the backup and
 * restore screens, and local help and terms pages. Results from the picker, backup and restore
 * come back through onActivityResult, where the request code tells them apart. The volume row
 * opens a slider dialog whose changes save "tonevolume" and play a preview through a single
 * MediaPlayer kept in mMediaPlayer. That player is released on dialog dismiss and in onDestroy.
 */
package com.gs.stickit.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.BackupRestoreActivity;
import com.gs.stickit.CreditsActivity;
import com.gs.stickit.NoteItActivity;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

import java.io.IOException;

public class SettingsActivity extends PreferenceActivity implements SeekBar.OnSeekBarChangeListener {

    public static final String PREFERENCES_TONE_KEY = "prefs_tone";

    public static final String PREFERENCES_VOLUME_KEY = "prefs_volume";

    public static final String PREFERENCES_DEFAULT_TONE = "prefs_default_tone";

    public static final String PREFERENCES_BACKUP_KEY = "prefs_backup";

    public static final String PREFERENCES_SD_CARD_RESTORE = "prefs_sd_card_backup";

    public static final String PREFERENCES_HELP = "prefs_help";

    public static final String PREFERENCES_CREDITS = "prefs_credits";

    public static final String PREFERENCES_TOS = "prefs_tos";

    public static final String PREFERENCES_USAGE_STATS = "prefs_usage_stats";

    public static final String PREFERENCES_TTS = "prefs_tts";

    public static final String PREFERENCES_SWAP_SORT = "prefs_sort_swap";

    // Preference
    Preference mUseDefault;

    // Preference
    Preference mBackup;

    // Preference
    Preference mTone;

    // Preference
    Preference mVolume;

    //Preference
    Preference mSDRestore;

    // alarm sound preview player
    MediaPlayer mMediaPlayer;

    //tone volume indicator
    TextView mVolumeIndicator;

    //volume slider
    SeekBar mVolumeSlider;

    // dialog
    public static final int DIALOG_OPTION = 101;

    Preference mUsageStas;

    /**
     * Request code 1 marks the backup screen's result; onActivityResult closes settings when it
     * returns RESULT_OK.
     */
    Preference.OnPreferenceClickListener backupPreferenceClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivityForResult(new Intent(SettingsActivity.this,DropboxBackupActivity.class), 1);
            return false;
        }
    };

    /**
     * Request code 2 marks the restore screen's result, handled the same way as the backup result.
     */
    Preference.OnPreferenceClickListener sdRestoreClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivityForResult(new Intent(SettingsActivity.this,BackupRestoreActivity.class), 2);
            return false;
        }
    };

    /**
     * Opens the system ringtone picker with request code 0, with the silent entry hidden, and
     * preselects the saved tone when one is stored.
     */
    Preference.OnPreferenceClickListener tonePreferenceClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_ALL);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
            String uri = prefs.getString("tone", null);
            // A null or empty stored URI sends no existing-URI extra, so the picker opens without
            // a preselected entry.
            if (!TextUtils.isEmpty(uri)) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
            }
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarm_tone));
            startActivityForResult(intent, 0);
            return true;
        }
    };

    /**
     * Mirrors the checkbox into "usedefaulttone" in sticky_prefs, which playSample reads, and
     * enables the tone row only while the default tone is off.
     */
    Preference.OnPreferenceClickListener defaultToneVolumePreferenceClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

            SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
            // commit writes synchronously, so the flag is saved before the tone row changes state.
            prefs.edit().putBoolean("usedefaulttone", checkBoxPreference.isChecked()).commit();

            if (checkBoxPreference.isChecked()) {
                mTone.setEnabled(false);
            } else {
                mTone.setEnabled(true);
            }

            return true;

        }
    };

    /**
     * showDialog builds the volume dialog through onCreateDialog only the first time and reuses it
     * afterward.
     */
    Preference.OnPreferenceClickListener toneVolumePreferenceClick = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DIALOG_OPTION);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the layout is set and the preferences are inflated, so both
        // use it.
        setTheme();
        setContentView(R.layout.settings);
        addPreferencesFromResource(R.xml.preferences);
        setUpViews();
    }

    @Override
    protected void onDestroy() {
        stopPlayBack();
        super.onDestroy();
    }

    private void setTheme() {

        final SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);

        setTheme(Utils.getTheme(prefs.getInt("theme", 0)));
    }

    /**
     * Finds each preference by its key and wires its handler, then fills in the summaries for the
     * tone and volume rows. Any key missing from the preferences XML would make findPreference
     * return null and the next call would throw.
     */
    void setUpViews() {

        // find backup preference
        mBackup = findPreference(PREFERENCES_BACKUP_KEY);
        mBackup.setOnPreferenceClickListener(backupPreferenceClick);

        mTone = findPreference(PREFERENCES_TONE_KEY);
        mTone.setOnPreferenceClickListener(tonePreferenceClick);

        mVolume = findPreference(PREFERENCES_VOLUME_KEY);
        mVolume.setOnPreferenceClickListener(toneVolumePreferenceClick);

        mUseDefault = findPreference(PREFERENCES_DEFAULT_TONE);
        mUseDefault.setOnPreferenceClickListener(defaultToneVolumePreferenceClick);

        mSDRestore = findPreference(PREFERENCES_SD_CARD_RESTORE);
        mSDRestore.setOnPreferenceClickListener(sdRestoreClick);

        Preference helpPreference = findPreference(PREFERENCES_HELP);
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
                // The help page gets the "loadad" extra; the terms page below gets "tos" instead.
                i.putExtra("loadad", true);
                i.putExtra("url", "file:///android_asset/faq_sticky.html");
                i.putExtra("title", getString(R.string.help_faq));
                startActivity(i);
                return false;
            }
        });

        Preference tosPreference = findPreference(PREFERENCES_TOS);
        tosPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
                i.putExtra("url", "file:///android_asset/tos_sticky.html");
                i.putExtra("title", getString(R.string.tos_title));
                i.putExtra("tos", true);
                startActivity(i);
                return false;
            }
        });

        //Usage stats
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(PREFERENCES_USAGE_STATS);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // A value that is not a Boolean leaves the static flag as it was.
                if (newValue instanceof Boolean) {
                    if (((Boolean) newValue).booleanValue()) {
                        NoteItActivity.USAGE_TRACKING = true;
                    } else {
                        NoteItActivity.USAGE_TRACKING = false;
                    }
                }
                // Returning true accepts the new value, so the checkbox stores it along with the
                // static flag.
                return true;
            }
        });

        Intent i = new Intent(this, CreditsActivity.class);
        Preference creditsPreference = findPreference(PREFERENCES_CREDITS);
        // With an intent set, clicking the credits row starts CreditsActivity without a click
        // listener.
        creditsPreference.setIntent(i);

        // check if there is a saved tone

        Ringtone ringtone = null;
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
        String uri = prefs.getString("tone", null);
        if (!TextUtils.isEmpty(uri)) {
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
        }

        // A stored URI that RingtoneManager cannot resolve gives null here and falls through to
        // the default alarm tone.
        if (ringtone != null) {
            mTone.setSummary(ringtone.getTitle(this));
        } else {
            // fall back to the title of the system default alarm tone
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // With no default alarm URI, the summary stays as the preferences XML set it.
            if (ring != null) {
                Ringtone rt = RingtoneManager.getRingtone(this, ring);
                String ringtitle = rt != null ? rt.getTitle(this) : null;
                mTone.setSummary(ringtitle);
            }
        }

        // tone volume indicator
        int toneVolume = getSharedPreferences("sticky_prefs", 0).getInt(
                "tonevolume", 4) + 1;
        // The stored value is a slider step from 0 upward, shown as (step + 1) × 10; the default 4
        // gives 5, which shows "50%".
        String sum = toneVolume * 10 + "%";
        mVolume.setSummary(sum);

        SharedPreferences p = getPreferenceManager().getSharedPreferences();
        // This flag is read from the preference manager's own store under
        // PREFERENCES_DEFAULT_TONE, not from sticky_prefs, and defaults to true, so the tone row
        // starts disabled.
        boolean defualtTone = p.getBoolean(PREFERENCES_DEFAULT_TONE, true);
        if (defualtTone) {
            mTone.setEnabled(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the ringtone picker. A picked URI that resolves to a ringtone is saved
        // and its title shown. One that does not resolve only raises a toast.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.
                        getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI stores an empty "tone", which later reads as "no saved tone"
                // and leads to the default alarm URI.
                if (uri != null) {
                    Ringtone rt = RingtoneManager.getRingtone(this, uri);
                    if (rt != null) {
                        mTone.setSummary(rt.getTitle(this));
                        SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
                        prefs.edit().putString("tone", uri.toString()).commit();

                    } else {
                        Toast.makeText(this, getString(R.string.invalid_rt), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
                    prefs.edit().putString("tone", "").commit();
                    mTone.setSummary(R.string.alarm_tone_default);
                }

            }
        } else if (requestCode == 1 || requestCode == 2) {
            // A successful backup (1) or restore (2) closes settings as well.
            if (resultCode == RESULT_OK) {
                finish();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // DIALOG_OPTION builds the volume dialog around the volume_slider layout. The OK button
        // only closes it, because every slider move is already saved in onProgressChanged.
        switch (id) {
            case DIALOG_OPTION:
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.alarm_volume)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // load preferences
                SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
                int volume = 4;// default value
                volume = prefs.getInt(
                        "tonevolume", volume);

                View view = getLayoutInflater().inflate(R.layout.volume_slider, null);
                mVolumeIndicator = view.findViewById(R.id.volume_value);
                mVolumeSlider = view.findViewById(R.id.volume_slider);

                String s = (volume + 1) * 10 + "%";
                mVolumeIndicator.setText(s);
                // Setting the progress before attaching the listener keeps this initial value from
                // being saved again or playing a preview.
                mVolumeSlider.setProgress(volume);
                mVolumeSlider.setOnSeekBarChangeListener(this);

                builder.setView(view);
                Dialog dialog = builder.create();
                // Any way of closing the dialog stops the preview sound.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopPlayBack();
                    }
                });
                return dialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * Releases the player and clears the field, so onProgressChanged sees no player and builds a
     * new one on the next slider move.
     */
    void stopPlayBack() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String ss = (progress + 1) * 10 + "%";
        mVolumeIndicator.setText(ss);
        mVolume.setSummary(ss);

        SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
        prefs.edit().putInt(
                "tonevolume",
                progress).commit();

        // playSample runs after the commit, so startAlarm reads the step just saved.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            playSample();
        }

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            float setprogress = progress + 1;
            setprogress = setprogress / 10;
            mMediaPlayer.setVolume(setprogress, setprogress);
            Log.d("Sticky", "Vol: " + setprogress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Rebuilds the preview player on the alarm stream. It uses the bundled fallbackring sound when
     * "usedefaulttone" is true and the saved or system default alarm URI otherwise, then starts it
     * through startAlarm.
     */
    void playSample() {
        Uri soundUri;
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            AudioManager audioManager = (AudioManager) this
                    .getSystemService(Context.AUDIO_SERVICE);

            int maxalarmvolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_ALARM);

            // The system alarm stream is raised to its maximum with no UI flags, so the heard
            // level comes from the player's own 0.1 to 1.0 factor.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    maxalarmvolume, 0);

            mMediaPlayer = null;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
            boolean defaulttone = prefs.getBoolean(
                    "usedefaulttone", true);
            if (defaulttone) {
                setDataSourceFromResource(getResources(), mMediaPlayer,
                        R.raw.fallbackring);
            } else {

                SharedPreferences uriPref = getSharedPreferences("sticky_prefs", 0);
                String uri = uriPref.getString("tone",
                        null);

                // If the URI cannot be parsed or opened, the bundled sound replaces it, so the
                // preview still plays.
                try {
                    if (!TextUtils.isEmpty(uri)) {
                        soundUri = Uri.parse(uri);
                    } else {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }

                    mMediaPlayer.setDataSource(getApplicationContext(), soundUri);
                } catch (Exception e) {
                    setDataSourceFromResource(getResources(), mMediaPlayer,
                            R.raw.fallbackring);
                }

            }

            startAlarm(mMediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Raw resources are stored inside the APK, so the player needs the descriptor's start offset
     * and length, not only the file descriptor. The descriptor is closed once setDataSource
     * returns.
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
     * Plays the prepared source once, without looping. The volume is (stored step + 1) / 10, with
     * 5 used when no step is stored, which gives 0.6. prepare is synchronous and blocks the
     * calling thread until the source is ready.
     */
    private void startAlarm(MediaPlayer mediaPlayer)
            throws java.io.IOException, IllegalArgumentException,
            IllegalStateException {

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        // set volume

        // load preferences
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
        int volume = 5; // default value
        volume = prefs.getInt(
                "tonevolume", volume);

        float ring_progress = volume+1;
        ring_progress = ring_progress / 10;
        mediaPlayer.setVolume(ring_progress, ring_progress);
        mediaPlayer.setLooping(false);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }
}
