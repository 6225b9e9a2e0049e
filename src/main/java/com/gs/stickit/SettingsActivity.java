/*
 * Lets the user pick the alarm tone, its volume, backup options and credits, storing the tone URI
 * and a 0-based volume step in the "sticky_prefs" shared preferences. onCreate applies the stored
 * theme, loads the preference XML and then wires up the items. Volume is changed in dialog 101,
 * whose seek bar saves each step at once and plays a preview through the shared player field. A
 * picked ringtone comes back through onActivityResult with request code 0, and onDestroy releases
 * the preview player.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The program's preferences screen.
 */
public class SettingsActivity extends PreferenceActivity implements
		OnSeekBarChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView, or the inflated views will not use it.
		applyStoredTheme();
		setContentView(R.layout.settings);
		addPreferencesFromResource(R.xml.preferences);
		initPreferences();
	}

	
	private void applyStoredTheme() {
		SharedPreferences prefs = this.getSharedPreferences(
				"sticky_prefs", Activity.MODE_PRIVATE);
		// With no stored "theme" key, Theme_Bright is used, and it is still passed through
		// ThemeHelper.toThemeResource.
		int storedTheme = prefs.getInt("theme", R.style.Theme_Bright);
		storedTheme = ThemeHelper.toThemeResource(storedTheme);
		setTheme(storedTheme);
	}

	Preference backupPref;
	Preference tonePref;
	Preference volumePref;
	Preference defaultTonePref;

	/**
	 * Initialize the preference items and listeners.
	 */
	void initPreferences() {
		// The keys must match R.xml.preferences, because a missing key makes findPreference return
		// null and the next call throw.
		backupPref = findPreference("prefs_backup");
		backupPref.setOnPreferenceClickListener(backupClickListener);

		tonePref = findPreference("prefs_tone");
		tonePref.setOnPreferenceClickListener(toneClickListener);

		volumePref = findPreference("prefs_volume");
		volumePref.setOnPreferenceClickListener(volumeClickListener);
		
		defaultTonePref = findPreference("prefs_default_tone");
		defaultTonePref.setOnPreferenceClickListener(defaultToneClickListener);

		findPreference("prefs_credits").setIntent(
				new Intent(this, CreditsActivity.class));

		// The summary shows the saved tone's title. A missing or empty URI, or one RingtoneManager
		// cannot resolve, falls back to the default alarm's title. If there is no default alarm,
		// the summary is left unchanged.
		String uriString = this.getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getString("tone", null);
		Ringtone rt = null;
		if (!TextUtils.isEmpty(uriString)) {
			rt = RingtoneManager.getRingtone(this, Uri.parse(uriString));
		}

		if (rt != null) {
			tonePref.setSummary(rt.getTitle(this));
		} else {
			Uri defaultRingtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (defaultRingtoneUri != null) {
				Ringtone defaultRt = RingtoneManager.getRingtone(this,
						defaultRingtoneUri);
				tonePref.setSummary(defaultRt.getTitle(this));
			}
		}

		// The stored value is a step, not a percent; the default 4 is shown as (4 + 1) * 10 = 50%.
		int toneVolume = this.getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getInt("tonevolume", 4) + 1;
		volumePref.setSummary(new StringBuilder(String.valueOf(toneVolume * 10))
				.append("%").toString());
		
		// This flag is read from the preference manager's default preferences, not "sticky_prefs".
		// If it is true, or unset, the tone chooser is disabled.
		SharedPreferences appPrefs = getPreferenceManager().getSharedPreferences();
		boolean useDefaultTone = appPrefs.getBoolean("prefs_default_tone", true);
		if (useDefaultTone) {
			tonePref.setEnabled(false);
		}
	}

	OnPreferenceClickListener volumeClickListener = new VolumePreferenceListener(this);

	MediaPlayer player;

	/**
	 * Prepare the player object.
	 */
	void preparePreviewPlayer() {
		// Any earlier preview is released first, so only one player exists at a time. An
		// IOException from loading or prepare is only printed.
		try {
			if (player != null) {
				player.release();
			}

			player = null;
			player = new MediaPlayer();

			// This flag comes from "sticky_prefs" and defaults to true, so with nothing stored the
			// bundled fallbackring resource plays.
			boolean usingDefaultTone = this.getSharedPreferences(
					"sticky_prefs", Activity.MODE_PRIVATE).getBoolean(
					"usedefaulttone", true);
			if (usingDefaultTone) {
				playRawResource(getResources(), player, R.raw.fallbackring);
			} else {
				String uriString = this.getSharedPreferences(
						"sticky_prefs", Activity.MODE_PRIVATE)
						.getString("tone", null);
				Uri soundUri = null;
				// An empty stored URI means the default alarm. If setting the data source fails,
				// the bundled tone is loaded into the same player instead.
				try {
					if (!TextUtils.isEmpty(uriString)) {
						soundUri = Uri.parse(uriString);
					} else {
						soundUri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_ALARM);
					}
					player.setDataSource(getApplicationContext(), soundUri);
				} catch (Exception e) {
					playRawResource(getResources(), player,
							R.raw.fallbackring);
				}
			}

			configurePlayer(player);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void playRawResource(final Resources res,
			final MediaPlayer mediaPlayer, final int resid) throws IOException {
		// Put the file descriptor and data length into mediaPlayer
		AssetFileDescriptor afd = res.openRawResourceFd(resid);
		// Only the resource's slice of the package file is given to the player, by its offset and
		// length. The descriptor is closed once the data source is set.
		if (afd != null) {
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}


	/**
	 * Set parameters and begin playback.
	 *
	 * @param player The player to be configured.
	 * @throws IOException
	 */
	private void configurePlayer(MediaPlayer player) throws IOException {
		// The preview uses the alarm stream and plays once. Volume is (step + 1) / 10, so steps
		// 0–9 map to 0.1–1.0; with nothing stored, the default 5 gives 0.6. prepare is synchronous
		// and must come before start.
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		float volume = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getInt("tonevolume", 5) + 1.0f;

		player.setVolume(volume / 10.0f, volume / 10.0f);
		player.setLooping(false);
		player.prepare();
		player.start();
	}

	void releasePlayer() {
		if (player != null) {
			player.release();
		}
		// Clearing the field makes onProgressChanged build a new player instead of using a
		// released one.
		player = null;
	}

	OnPreferenceClickListener toneClickListener = new TonePreferenceListener(this);

	/**
	 * Handle results from started activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 0 is handled. A resolvable URI is saved and
		// its title shown. A null URI saves an empty string, which the other methods treat as the
		// default alarm.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				Ringtone rt = RingtoneManager.getRingtone(this, uri);
				if (rt != null) {
					tonePref.setSummary(rt.getTitle(this));
					SharedPreferences prefs = this.getSharedPreferences(
							"sticky_prefs", Activity.MODE_PRIVATE);
					prefs.edit().putString("tone", uri.toString())
							.commit();
				} else {
					Toast.makeText(this, getString(R.string.invalid_rt),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				SharedPreferences prefs = this.getSharedPreferences(
						"sticky_prefs", Activity.MODE_PRIVATE);
				prefs.edit().putString("tone", "").commit();
				tonePref.setSummary(R.string.alarm_tone_default);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 101: {
			// This dialog sets the volumeValueText and volumeSeekBar fields that onProgressChanged
			// relies on.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alarm_volume).setPositiveButton(
					R.string.ok, new VolumeDialogOkListener(this));

			int defaultVolume = this.getSharedPreferences(
					"sticky_prefs", MODE_PRIVATE).getInt(
					"tonevolume", 4);
			View sliderView = getLayoutInflater().inflate(
					R.layout.volume_slider, null);
			volumeValueText = (TextView) sliderView
					.findViewById(R.id.volume_value);
			volumeSeekBar = (SeekBar) sliderView.findViewById(R.id.volume_slider);
			volumeValueText.setText(new StringBuilder(String.valueOf(
					(defaultVolume + 1) * 10)).append("%").toString());
			// The listener is attached only after setProgress, so setting the starting step
			// neither saves it nor plays a preview. For example, a stored 4 starts at "50%".
			volumeSeekBar.setProgress(defaultVolume);
			volumeSeekBar.setOnSeekBarChangeListener(this);
			builder.setView(sliderView);

			dialog = builder.create();
			dialog.setOnDismissListener(new VolumeDialogDismissListener(this));
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// This stops any preview that is still playing once the screen is destroyed.
		releasePlayer();
		super.onDestroy();
	}
	
	OnPreferenceClickListener backupClickListener = new BackupPreferenceListener(this);
	OnPreferenceClickListener defaultToneClickListener = new DefaultTonePreferenceListener(this);

	TextView volumeValueText;
	SeekBar volumeSeekBar;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each move updates the dialog label and the summary with the same percent and commits the
		// step at once; for example, progress 7 shows "80%" and stores 7.
		volumeValueText.setText(new StringBuilder(String.valueOf(
				(progress + 1) * 10)).append("%").toString());
		volumePref.setSummary(new StringBuilder(String.valueOf(
				(progress + 1) * 10)).append("%").toString());

		SharedPreferences prefs = getSharedPreferences(
				"sticky_prefs", MODE_PRIVATE);
		prefs.edit().putInt("tonevolume", progress).commit();

		// A new preview starts only when none is playing, so dragging while a tone plays just
		// changes its volume instead of restarting it.
		if (player == null || !player.isPlaying()) {
			preparePreviewPlayer();
		}
		if (player != null && player.isPlaying()) {
			float volume = progress + 1.0f;
			player.setVolume(volume / 10.0f, volume / 10.0f);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// not needed
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// not needed
	}
}
