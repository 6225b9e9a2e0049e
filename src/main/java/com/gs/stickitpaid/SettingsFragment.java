/*
 * Builds the app's settings screen from a preferences XML resource. setUpViews finds each
 * preference by key and attaches click handlers that open the backup and restore screens, the
 * system ringtone picker, the help and terms web pages, or a volume dialog. The chosen tone URI,
 * the use-default-tone flag and the volume index are stored in the private "sticky_prefs" file.
 * The check box's own checked state is read from the fragment's preference manager. ToneDialog
 * makes this fragment its slider's listener; each slider move saves the volume and plays or
 * re-volumes one sample MediaPlayer, which is released when the dialog closes.
 */
package com.gs.stickitpaid;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.BackupRestoreActivity;
import com.gs.stickit.CreditsActivity;
import com.gs.stickit.R;
import com.gs.stickit.activity.DropboxBackupActivity;
import com.gs.stickit.activity.WebViewActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Preference keys.
	 */
	public static final String PREFERENCES_TTS = "prefs_tts";
	public static final String PREFERENCES_BACKUP_KEY = "prefs_backup";
	public static final String PREFERENCES_TONE_KEY = "prefs_tone";
	public static final String PREFERENCES_VOLUME_KEY = "prefs_volume";
	public static final String PREFERENCES_DEFAULT_TONE = "prefs_default_tone";
	public static final String PREFERENCES_HELP = "prefs_help";
	public static final String PREFERENCES_CREDITS = "prefs_credits";
	public static final String PREFERENCES_USAGE_STATS = "prefs_usage_stats";
	public static final String PREFERENCES_TOS = "prefs_tos";
	public static final String PREFERENCES_SD_CARD_RESTORE = "prefs_sd_card_backup";

	public static final int DIALOG_OPTION = 101;

	/** 
	 * Control buttons on the Preference Screen. 
	 */
	Preference mBackup, mTone, mUseDefault, mVolume, mUsageStas, mSDRestore;

	/** 
	 * Application context used for reading preferences.
	 */
	Context mContext;

	/** Views for use with the alarm volume slider */
	TextView mVolumeIndicator;
	/**
	 * Both slider views are assigned by ToneDialog.onCreateDialog from the inflated volume layout,
	 * so they stay null until that dialog has been built at least once; onProgressChanged uses
	 * mVolumeIndicator without a null check.
	 */
	SeekBar mVolumeSlider;


	/* Use this media player to play the sample tone */
	MediaPlayer mMediaPlayer;


	/**
	 * Proceed to Backup Files screen.
	 */
	android.preference.Preference.OnPreferenceClickListener backupPreferenceClick = new android.preference.Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Request code 1 is matched in onActivityResult, where a RESULT_OK reply finishes the
			// hosting activity.
			Intent intent = new Intent(getActivity(), DropboxBackupActivity.class);
			startActivityForResult(intent , 1);
			return false;
		}
	};

	android.preference.Preference.OnPreferenceClickListener sdRestoreClick = new android.preference.Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), BackupRestoreActivity.class);
			// Request code 2 shares the same RESULT_OK handling in onActivityResult as the backup
			// screen's code 1.
			startActivityForResult(intent , 2);
			return false;

		}
	};

	/**
	 * Proceed to Tone chooser dialog.
	 */
	android.preference.Preference.OnPreferenceClickListener tonePreferenceClick = new android.preference.Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// Allow user to select all ringtone
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			// Don't show 'Silent' as one of the options
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

			// The stored tone URI preselects the current choice in the picker; a missing or empty
			// value, which onActivityResult writes when the picker returns no URI, leaves the
			// picker without a preselection.
			SharedPreferences sp = mContext.getSharedPreferences("sticky_prefs",
					Context.MODE_PRIVATE);
			String toneName = sp.getString("tone", null);

			if (!TextUtils.isEmpty(toneName)) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Uri.parse(toneName));
			}

			// Set the custom title to get displayed in ringtone picker
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
					getString(R.string.alarm_tone));
			// Start Ringtone picker
			startActivityForResult(intent, 0);
			return true;
		}
	};

	/**
	 * Use the default Tone.
	 */
	android.preference.Preference.OnPreferenceClickListener defaultToneVolumePreferenceClick = new android.preference.Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;

			// The flag is copied into "sticky_prefs" because playSample reads it from there, while
			// the check box keeps its own state under its preference key; commit writes
			// synchronously before playback code can read it.
			mContext.getSharedPreferences("sticky_prefs",
					Context.MODE_PRIVATE).edit()
					.putBoolean("usedefaulttone", chk.isChecked()).commit();

			// The custom tone chooser is disabled while the default tone is on, because playSample
			// then ignores the stored custom tone and plays the bundled resource.
			if(chk.isChecked())
				mTone.setEnabled(false);
			else
				mTone.setEnabled(true);

			return true;
		}
	};

	/**
	 * Set the alarm volume.
	 */
	android.preference.Preference.OnPreferenceClickListener toneVolumePreferenceClick = new android.preference.Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			ToneDialog dialog = new ToneDialog();
			// A weak reference lets the dialog reach this fragment without holding it alive;
			// ToneDialog.onCreateDialog falls back to a plain Dialog when the reference is missing
			// or cleared.
			dialog.mRListReference = new WeakReference<SettingsFragment>(SettingsFragment.this);
			dialog.show(getActivity().getFragmentManager(),"");

			return true;
		}
	};




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before setUpViews, since every findPreference call
		// there is dereferenced without a null check.
		addPreferencesFromResource(R.xml.preferences);

		setUpViews();
	}

	@Override
	public void onDetach() {

		// Cleared on detach, so the tone and default-tone click handlers, which use mContext,
		// depend on the fragment still being attached.
		mContext = null;
		super.onDetach();
	}




	/**
	 * Sets up the controls on the Preference screen.
	 */
	void setUpViews() {


		mBackup = findPreference("prefs_backup");
		mBackup.setOnPreferenceClickListener(backupPreferenceClick);

		mTone = findPreference("prefs_tone");
		mTone.setOnPreferenceClickListener(tonePreferenceClick);

		mVolume = findPreference("prefs_volume");
		mVolume.setOnPreferenceClickListener(toneVolumePreferenceClick);

		mUseDefault = findPreference("prefs_default_tone");
		mUseDefault.setOnPreferenceClickListener(defaultToneVolumePreferenceClick);

		mSDRestore = findPreference("prefs_sd_card_backup");
		mSDRestore.setOnPreferenceClickListener(sdRestoreClick);

		// Start Activity to show FAQ page. 
		Preference pref = findPreference("prefs_help");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("loadad", true);
				intent.putExtra("url","file:///android_asset/faq_sticky.html"); 
				intent.putExtra("title", getString(R.string.help_faq));
				startActivity(intent);
				return false;
			}
		});

		// Start Activity to show Terms of Service.
		pref = findPreference("prefs_tos");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", "file:///android_asset/tos_sticky.html");
				intent.putExtra("title",getString(R.string.tos_title));
				intent.putExtra("tos", true);
				startActivity(intent);
				return false;
			}
		});

		// Start Activity to show the Credits screen.
		Intent intent = new Intent(getActivity(), CreditsActivity.class);
		Preference p = findPreference("prefs_credits");
		p.setIntent(intent);

		// The application context is kept rather than the activity, so the field is not tied to
		// one activity instance's lifetime.
		mContext = getActivity().getApplicationContext();

		SharedPreferences pp = mContext.getSharedPreferences("sticky_prefs",  Context.MODE_PRIVATE);
		Uri ringtoneUri = null;

		String tone = pp.getString("tone", null);
		Ringtone ringtone = null;
		

		if (!TextUtils.isEmpty(tone)) {
			ringtoneUri = Uri.parse(tone);
			ringtone = RingtoneManager.getRingtone(mContext,
					ringtoneUri);
		}

		// Summary order: title of the stored tone if it resolves, otherwise the title of the
		// system default alarm tone; if neither exists the summary from the XML stays.
		if (ringtone != null) {
			mTone.setSummary(ringtone.getTitle(mContext));
		} else {

			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (alert != null) {
				Ringtone ring = RingtoneManager.getRingtone(mContext,
						alert);

				mTone.setSummary(ring.getTitle(mContext));
			}
		}

		// The stored value is the slider progress, shown as (progress + 1) * 10 percent; with
		// nothing stored the default 4 becomes 5 and the summary reads "50%".
		int defaultVolume = mContext.getSharedPreferences("sticky_prefs",
				Context.MODE_PRIVATE).getInt("tonevolume", 4) + 1;
		mVolume.setSummary(defaultVolume*10+"%");

		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// The default true here means a fresh install starts with the tone picker disabled,
		// matching the true default that playSample uses for "usedefaulttone".
		if(preferences.getBoolean("prefs_default_tone", true)) {
			mTone.setEnabled(false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress maps to a percentage as (progress + 1) * 10; for example progress 7 shows
		// "80%". The value is committed on every change, so startAlarm below reads the new value.
		mVolumeIndicator.setText(((progress+1)*10) + "%");
		mVolume.setSummary(((progress+1)*10) + "%");
		getActivity().getSharedPreferences("sticky_prefs",  Activity.MODE_PRIVATE).edit().putInt("tonevolume", progress).commit();
		// A sample is started only when none is playing; playSample builds a fresh player whose
		// volume startAlarm takes from the value just saved.
		if(null == mMediaPlayer || !mMediaPlayer.isPlaying())
			playSample() ;

		// An already playing sample is turned up or down in place; progress 2 gives (2 + 1) / 10 =
		// 0.3 on both channels.
		if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
			float vol = (float) (progress+1.0f)/10.0f;
			mMediaPlayer.setVolume(vol, vol);
			Log.d("Sticky", "Vol: " + vol);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Activity activity = getActivity();
		// Request code 0 is the ringtone picker started by the tone preference handler.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri toneUri = intent
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A tone that cannot be resolved keeps the old stored value and only shows a toast; a
			// null picked URI stores an empty string, which later reads treat as no custom tone.
			if (toneUri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(activity,
						toneUri);
				if (ringtone != null) {

					mTone.setSummary(ringtone.getTitle(activity));

					activity.getSharedPreferences("sticky_prefs",
							Activity.MODE_PRIVATE).edit()
							.putString("tone", toneUri.toString()).commit();
				} else
					Toast.makeText(activity, getString(R.string.invalid_rt),
							Toast.LENGTH_SHORT).show();
			} else {
				activity.getSharedPreferences("sticky_prefs",
						Activity.MODE_PRIVATE).edit().putString("tone", "")
						.commit();

				mTone.setSummary(R.string.alarm_tone_default);
			}
		}
		else if((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
			activity.finish();
		}
		
        super.onActivityResult(requestCode, resultCode, intent);
        
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}




	/** 
	 * Play a sample of the Alarm Tone.
	 */
	void playSample() {

		try {

			// Any previous player is released first so at most one sample plays at a time.
			if (mMediaPlayer != null)
				mMediaPlayer.release();

			Activity activity = getActivity(); 
			AudioManager am = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			// Stream 4 is set to that stream's maximum index with flags 0, so loudness of the
			// sample is then governed by the per-player volume set in startAlarm.
			am.setStreamVolume(4, am.getStreamMaxVolume(4), 0);

			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

			// Check if user wants to use default tone or custom tone.
			if(activity.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getBoolean("usedefaulttone", true))
			{
				// The flag defaults to true when never written, so the bundled fallback tone plays
				// until the check box has been unchecked.
				setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
			}
			else
			{
				String tone= activity.getSharedPreferences("sticky_prefs",  Context.MODE_PRIVATE).getString("tone", null);


				try
				{
					// An empty or missing stored tone falls back to the system default alarm URI.
					final Uri toneUri = !TextUtils.isEmpty(tone) ? Uri.parse(tone)
							: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					mMediaPlayer.setDataSource(activity.getApplicationContext(), toneUri);        	
				}
				catch(Exception e)
				{
					// Any failure setting the chosen URI, including a null default URI, falls back
					// to the bundled resource on the same player.
					setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
				}

			}

			// Applies the saved volume, then prepares and starts the player.
			startAlarm(mMediaPlayer);


		} catch (IOException e1) {
			e1.printStackTrace();
			// On an I/O failure the player is released and nulled, so the next slider move tries
			// again with a new player.
			stopPlayBack();
		}

	}

	/**
	 *
	 * Set the DataSource of the Player from a raw resource.
	 */
	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);

		if (afd != null) {
			// The start offset and length restrict playback to the resource's slice of the package
			// file that the descriptor points into.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
		}
	}

	/**
	 * Apply the saved volume and start playback on the given player.
	 */
	private void startAlarm(MediaPlayer player)
			throws IOException, IllegalArgumentException, IllegalStateException {

		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Volume is (index + 1) / 10, so index 9 gives 1.0; playSample is only reached from
		// onProgressChanged after the index is committed, so the default 5 does not apply on that
		// path.
		float vol = (float) (getActivity().getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getInt("tonevolume", 5)+1.0f)/10.0f;
		player.setVolume(vol, vol);
		player.setLooping(false);
		// prepare blocks until the player is ready and must come before start, or start fails with
		// IllegalStateException.
		player.prepare();
		player.start();
	}

	/**
	 * Stop playback of the sample tone. 
	 */
	void stopPlayBack() {
		if (mMediaPlayer != null)
			mMediaPlayer.release();

		// Nulling the field lets onProgressChanged see that no sample is playing and start a new
		// one.
		mMediaPlayer = null;
	}


	/** A dialog fragment for use with the volume slider. */
	public static class ToneDialog extends DialogFragment {

		/**
		 * Set by the volume click handler right after construction; it is null when the system
		 * re-creates the dialog itself.
		 */
		WeakReference<SettingsFragment> mRListReference;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// get the list reference
			// The reference is null when the system recreated this dialog, as after a rotation;
			// without a live activity a plain Dialog is returned.
			SettingsFragment settingsFragment = mRListReference == null ? null : mRListReference.get();
			Activity activity = null;

			if(settingsFragment != null) {
				activity = settingsFragment.getActivity();
			}
			if(activity == null) {
				return super.onCreateDialog(savedInstanceState);
			}

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
			builder.setTitle(R.string.alarm_volume)
			.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				// The button only dismisses the dialog, which runs onDismiss and stops the sample.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
					);



			// The default 4 matches setUpViews, so with nothing stored both the summary and the
			// slider start at 50%.
			int volumeProgress = activity.getSharedPreferences("sticky_prefs",
					Activity.MODE_PRIVATE).getInt("tonevolume", 4);

			LayoutInflater inflater = activity.getLayoutInflater();

			View view = inflater.inflate(R.layout.volume_slider, null);

			// The views are written into the fragment's fields so its onProgressChanged can update
			// the percentage label.
			settingsFragment.mVolumeIndicator = (TextView) view.findViewById(R.id.volume_value);
			settingsFragment.mVolumeSlider = (SeekBar) view.findViewById(R.id.volume_slider);

			settingsFragment.mVolumeIndicator.setText(((volumeProgress+1)*10) + "%");

			// Progress is set before the listener is attached, so opening the dialog does not save
			// a value or play a sample.
			settingsFragment.mVolumeSlider.setProgress(volumeProgress);
			settingsFragment.mVolumeSlider.setOnSeekBarChangeListener(settingsFragment);

			builder.setView(view);
			return builder.create();
		}


		@Override
		public void onDismiss(DialogInterface dialog) {
			// Closing by button, back key or outside tap all stop and release the sample player.
			SettingsFragment settingsFragment = mRListReference.get();
			if(settingsFragment != null) {
				settingsFragment.stopPlayBack();
			}

			super.onDismiss(dialog);
		}

	};
}
