/*
 * Draws the note text passed in the "data" extra on a sticky-note background styled from the
 * "sticky_prefs" preferences. It then saves that view's drawing cache as a PNG, either to external
 * storage or to a temp folder for sharing through a chooser or the Facebook image screen. onCreate
 * sets up the theme, views, a media scanner connection, a preference listener and a banner ad, and
 * onDestroy releases the listener and the scanner. Font, alignment, upgrade and SD-card prompts
 * are managed dialogs with ids 102–105.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExportStickyToImageActivity extends Activity implements
		View.OnClickListener {
	TextView noteText;
	RelativeLayout adHolder;
	AdView adView;
	/**
	 * Kept in a field so onDestroy can unregister the same instance; SharedPreferences holds
	 * listeners only weakly, so without this reference it could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	MediaScannerConnection.MediaScannerConnectionClient scanClient;
	/**
	 * Connected in initViews, used by saveImage only while connected, and disconnected in
	 * onDestroy.
	 */
	MediaScannerConnection scanner;

	private void registerPrefsListener() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		prefsListener = new StickyPrefsListener(this);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

	}

	private void setDragTouchListener(View view, View background) {
		view.setOnTouchListener(new DragTouchListener(this, background));
	}

	/**
	 * Null keys mean "start from the note's general settings": "fontstyle" and "fontsizevalue" are
	 * read and copied into the "_image" keys this screen edits; non-null keys are read directly.
	 */
	private void applyNoteStyle(String fontStyleKey, String fontSizeKey) {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		int style = prefs.getInt(fontStyleKey == null ? "fontstyle"
				: fontStyleKey, Typeface.NORMAL);
		// Caps the index at 7 for FontFiles.files, e.g. a stored 9 becomes 1.
		if (style > 7)
			style = 1;
		int size = prefs.getInt(fontSizeKey == null ? "fontsizevalue"
				: fontSizeKey, 18);

		// These writes happen in initViews before registerPrefsListener runs, so they do not reach
		// the listener.
		if (fontStyleKey == null)
			prefs.edit().putInt("fontstyle_image", style).commit();
		if (fontSizeKey == null)
			prefs.edit().putInt("fontsizevalue_image", size).commit();

		noteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		// The intent's color wins over the saved one, with 0 (yellow) as the last default; values
		// outside 0–7 leave the background unchanged.
		int colorId = getIntent().getIntExtra("colorid", -1);
		if (colorId == -1)
			colorId = prefs.getInt("colorid", 0);
		// A null entry in FontFiles.files stands for the system default typeface.
		if (FontFiles.files[style] != null)
			noteText.setTypeface(Typeface.createFromAsset(getAssets(),
					FontFiles.files[style]));
		else
			noteText.setTypeface(null);

		if (colorId == 0) {
			noteText.setBackgroundResource(R.drawable.sticky);
		} else if (colorId == 1) {
			noteText.setBackgroundResource(R.drawable.sticky_green);
		} else if (colorId == 2) {
			noteText.setBackgroundResource(R.drawable.sticky_blue);
		} else if (colorId == 3) {
			noteText.setBackgroundResource(R.drawable.sticky_pink);
		} else if (colorId == 4) {
			noteText.setBackgroundResource(R.drawable.sticky_5);
		} else if (colorId == 5) {
			noteText.setBackgroundResource(R.drawable.sticky_6);
		} else if (colorId == 6) {
			noteText.setBackgroundResource(R.drawable.sticky_7);
		} else if (colorId == 7) {
			noteText.setBackgroundResource(R.drawable.sticky_8);
		}
		Button fontBut = (Button) findViewById(R.id.font);
		fontBut.setTypeface(Typeface.createFromAsset(getAssets(),
				"Pacifico.ttf"));
	}

	/**
	 * Returns the written file's absolute path, or null on any failure. With tempDir the file goes
	 * to StickyNotes/temp and gets no toast and no media scan.
	 */
	private String saveImage(boolean tempDir) {
		String dataStr = null;
		if (!Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			// Without mounted storage, dialog 105 asks for an SD card.
			showDialog(105);
			return dataStr;
		}
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/StickyNotes");
		// mkdir creates only one level, so StickyNotes is made before its temp subfolder.
		if (!dir.exists())
			dir.mkdir();
		if (tempDir)
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/StickyNotes/temp");
		if (!dir.exists())
			dir.mkdir();
		// The name starts at the directory entry count plus one, e.g. three entries give
		// StickyNote_4.png. In temp, .nomedia counts as an entry. A number whose file still
		// exists, as after an earlier image was deleted, is skipped.
		int count = 1;
		if (dir.listFiles() != null) {
			if (dir.list().length > 0)
				count = dir.list().length + 1;
		}
		while (new File(dir, "StickyNote_" + count + ".png").exists())
			count++;
		View v = findViewById(R.id.final_sticky);
		// Turning the cache off and on again discards the old bitmap, so the capture reflects the
		// current text and style.
		v.setDrawingCacheEnabled(false);
		v.setDrawingCacheEnabled(true);
		Bitmap b = v.getDrawingCache();
		if (b == null) {
			Toast.makeText(this, getString(R.string.image_failed),
					Toast.LENGTH_SHORT).show();
			return dataStr;
		}
		File f = new File(dir.getAbsolutePath() + "/StickyNote_" + count
				+ ".png");
		if (tempDir) {
			// An empty .nomedia file makes media scanners skip the temp folder, so shared copies
			// stay out of the gallery.
			File nomedia = new File(dir.getAbsolutePath() + "/.nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			if (f.exists())
				f.delete();
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bitmapdata = baos.toByteArray();
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bitmapdata);
			fos.close();
			if (!tempDir) {
				Toast.makeText(this, f.getAbsolutePath(), Toast.LENGTH_SHORT)
						.show();
				// The scan adds the image to the gallery; if the asynchronous connect has not
				// finished yet, the scan is skipped.
				if (scanner.isConnected())
					scanner.scanFile(f.getAbsolutePath(), null);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return f.getAbsolutePath();
	}

	private void applyTheme() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		// The default here is 0, passed through ThemeHelper.themeFor; this must run before
		// setContentView.
		int theme = prefs.getInt("theme", 0);
		setTheme(ThemeHelper.themeFor(theme));
	}

	private void initViews() {
		scanClient = new MediaScanClient(this);
		scanner = new MediaScannerConnection(this, scanClient);
		scanner.connect();
		noteText = (TextView) findViewById(R.id.note_content);
		// A newline is appended to the passed text before display.
		noteText.setText(getIntent().getStringExtra("data") + "\n");
		applyNoteStyle(null, null);
		// Each of the three buttons gets a DragTouchListener tied to its background view.
		setDragTouchListener(findViewById(R.id.save),
				findViewById(R.id.save_button_bg));
		setDragTouchListener(findViewById(R.id.share),
				findViewById(R.id.share_button_bg));
		setDragTouchListener(findViewById(R.id.fb_share),
				findViewById(R.id.fb_button_bg));
		adHolder = (RelativeLayout) findViewById(R.id.ad_holder);
	}

	private void loadAd() {
		adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		// Clears the holder so a reload does not stack banners.
		adHolder.removeAllViews();
		adHolder.addView(adView);
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("color_bg", "33B5E5");
		extras.put("color_bg_top", "33B5E5");
		extras.put("color_border", "33B5E5");
		extras.put("color_link", "33B5E5");
		extras.put("color_text", "33B5E5");
		extras.put("color_url", "33B5E5");

		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdLoadListener(this));
	}

	final void openUpgradeMarket() {
		// The market prefix plus the fixed paid package name opens the upgrade listing rather than
		// this app's.
		Uri uri = Uri.parse(getString(R.string.market_link_upgrade)
				+ "com.gs.stickitpaid");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Always saves to the temp folder first; if that returns null, nothing is shared.
	 */
	void shareImage(boolean fb) {
		String fileName = saveImage(true);
		if (fileName != null) {
			if (fb) {
				Intent i = new Intent(this, FBImageActivity.class);
				i.putExtra("image", fileName);
				startActivity(i);
			} else {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/png");
				sharingIntent
						.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
								+ fileName));
				try {
					startActivity(Intent.createChooser(sharingIntent,
							getText(R.string.share_using)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			saveImage(false);
			break;
		case R.id.text_size:
			Intent i = new Intent(this, FontSizeSelectionActivity.class);
			// Tells the size screen to write the "_image" key, so the note's own size setting is
			// left unchanged.
			i.putExtra("pref", "fontsizevalue_image");
			startActivity(i);
			break;
		case R.id.gravity:
			showDialog(103);
			break;
		case R.id.font:
			showDialog(102);
			break;
		case R.id.share:
			shareImage(false);
			break;
		case R.id.fb_share:
			shareImage(true);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme before layout, initViews before registerPrefsListener, and loadAd last because it
		// needs adHolder from initViews.
		applyTheme();
		setContentView(R.layout.sticky_to_image);
		initViews();
		registerPrefsListener();
		loadAd();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case 102:
			builder = new AlertDialog.Builder(this);
			SharedPreferences prefs = getSharedPreferences(
					"sticky_prefs", MODE_PRIVATE);
			// Reads "fontstyle", not "fontstyle_image", capped at 7 the same way as in
			// applyNoteStyle.
			int currentStyle = prefs.getInt("fontstyle",
					Typeface.NORMAL);
			currentStyle = currentStyle <= 7 ? currentStyle
					: 1;
			builder.setTitle(R.string.font_style);
			FontStyleAdapter fsAdapter = new FontStyleAdapter(
					getApplicationContext());
			fsAdapter.enabledOnly = false;
			builder.setSingleChoiceItems(fsAdapter, currentStyle,
					new FontStyleSelectListener(this));
			// The enable-all-fonts button appears only when ThemeHelper.isUpgraded is true.
			if (ThemeHelper.isUpgraded(this))
				builder.setPositiveButton(R.string.enable_all_fonts,
						new EnableAllFontsListener(this));
			dialog = builder.create();
			break;
		case 104:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upgrade)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.upgrae_msg)
					.setPositiveButton(R.string.purchase,
							new PurchaseClickListener(this))
					.setNegativeButton(R.string.i_love_ads,
							new ContinueWithAdsListener(this));
			dialog = builder.create();
			break;
		case 103:
			builder = new AlertDialog.Builder(this);
			String[] gravities = { getString(R.string.text_align_left),
					getString(R.string.text_align_center),
					getString(R.string.text_align_right) };
			builder.setTitle(R.string.text_align).setSingleChoiceItems(
					gravities, 0, new TextAlignSelectListener(this));
			dialog = builder.create();
			break;
		case 105:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.insert_sd_card)
					.setPositiveButton(R.string.ok, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerPrefsListener and initViews, releasing the listener and the scanner
		// connection made in onCreate.
		getSharedPreferences("sticky_prefs", MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(prefsListener);
		scanner.disconnect();
		super.onDestroy();
	}
}
