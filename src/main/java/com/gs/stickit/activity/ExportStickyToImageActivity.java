/*
 * Shows a note's text on a sticky-note background and exports that view as a PNG image, either
 * saved to shared storage or handed to a share chooser. onCreate applies the theme, fills the
 * TextView from the "data" extra and copies the general font style and size preferences into
 * image-only keys. The font, size and alignment controls then change those keys without touching
 * the note's own settings. A registered preference listener picks up size changes made in another
 * activity. Saving writes a file under external storage on Android 9 and below after a permission
 * check, and goes through MediaStore from Android 10 on; sharing writes a temporary file in app
 * storage that onDestroy clears.
 */
package com.gs.stickit.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.Constants;
import com.gs.stickit.FontSizeSelectionActivity;
import com.gs.stickit.FontStyleAdapter;
import com.gs.stickit.R;
import com.gs.stickit.Utils;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ExportStickyToImageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog; DIALOG_UPGRADE and DIALOG_SD_CARD
     * below share the same scheme.
     */
    private static final int DIALOG_FONT_STYLE = 102;
    private static final int DIALOG_TEXT_ALIGN = 103;
    /**
     * Image-only preference keys, kept apart from "fontstyle" and "fontsizevalue" so styling the
     * export does not change how the note itself is shown.
     */
    static final String FONT_STYLE_IMAGE = "fontstyle_image";
    static final String FONT_SIZE_IMAGE = "fontsizevalue_image";
    TextView mNoteContent;
    View mNoteRoot;
    /**
     * Held in a field so onDestroy can unregister the same instance; SharedPreferences keeps
     * listeners only weakly, so the field also keeps this one alive.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
    private static final int DIALOG_UPGRADE = 104;
    private static final int ACTIVITY_IAP = 0x01;
    private static final int DIALOG_SD_CARD = 105;
    private static final int PERMISSION_STORAGE = 0x02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the chosen theme applies to the
        // inflated layout.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticky_to_image);
        setupViews();
        setupSharedPrefsListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sticky_to_image, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_save:
                // Android 9 and below write straight to external storage and need the storage
                // permission; when it is missing, this tap only sends the request and saves
                // nothing. Later versions insert through MediaStore without it.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (hasStoragePermission(this)) {
                        saveImage(false);
                    } else {
                        requestPermission(PERMISSION_STORAGE);
                    }
                } else {
                    saveImageNew();
                }
                break;
            case R.id.menu_share:
                startSharing();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSharedPrefsListener() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        // Size changes arrive this way because the size picker is a separate activity; the "pref"
        // key it is given in onClick is the same key checked here.
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (FONT_SIZE_IMAGE.equals(key)) {
                    mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sharedPreferences.getInt(key, 18));
                }
            }
        });
    }

    private void setTheme() {
        SharedPreferences sp = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        // Each matching call replaces the previous theme, and the final Utils.getTheme call runs
        // for every value, so its result is the theme that applies.
        int theme = sp.getInt("theme", 0);
        if (theme == 3)
            setTheme(R.style.NewAppTheme4);
        if (theme == 0) {
            setTheme(R.style.NewAppTheme1);
        }
        if (theme == 1) {
            setTheme(R.style.NewAppTheme2);
        }
        if (theme == 2) {
            setTheme(R.style.NewAppTheme3);
        }
        if (theme == 4) {
            setTheme(R.style.NewAppTheme5);
        }
        setTheme(Utils.getTheme(theme));
    }

    /**
     * Sets up the views and intialize the variables
     */
    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }

            @Override
            public void onMediaScannerConnected() {

            }
        };
        mMediaScannerConnection = new MediaScannerConnection(this, mScannerConnectionClient);
        mMediaScannerConnection.connect();

        mNoteContent = (TextView) findViewById(R.id.note_content);
        String value = getIntent().getStringExtra("data");
        mNoteContent.setText(value + "\n");
        // Passing null keys reads the note's general font settings and copies them into the image
        // keys, so every time the screen opens, any earlier export styling is reset.
        calculateFontPrefs(null, null);
        setAdHolder((ViewGroup) findViewById(R.id.ad_holder));
    }

    private void calculateFontPrefs(String stylePrefKey, String sizePrefKey) {
        SharedPreferences sp = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        // Style indexes above 7 fall back to 1; for example, a stored 9 shows font 1.
        int fontStyle = sp.getInt(stylePrefKey == null ? "fontstyle" : stylePrefKey, 0);
        if (fontStyle > 7)
            fontStyle = 1;
        int fontSize = sp.getInt(sizePrefKey == null ? "fontsizevalue" : sizePrefKey, 18);
        if (stylePrefKey == null)
            sp.edit().putInt(FONT_STYLE_IMAGE, fontStyle).commit();
        if (sizePrefKey == null)
            sp.edit().putInt(FONT_SIZE_IMAGE, fontSize).commit();
        mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // A "colorid" extra takes precedence; -1 means it is absent, and the stored colour is used
        // instead.
        int colorId = getIntent().getIntExtra("colorid", -1);
        if (colorId == -1)
            colorId = sp.getInt("colorid", 0);
        // A null FONTS entry means the default typeface, so setTypeface(null) is used rather than
        // loading an asset.
        if (Constants.FONTS[fontStyle] != null)
            mNoteContent.setTypeface(Typeface.createFromAsset(getAssets(), Constants.FONTS[fontStyle]));
        else
            mNoteContent.setTypeface(null);
        // Ids 0 to 7 pick a background; any other id leaves the layout's background unchanged.
        if (colorId == 0)
            mNoteContent.setBackgroundResource(R.drawable.sticky);
        else if (colorId == 1)
            mNoteContent.setBackgroundResource(R.drawable.sticky_green);
        else if (colorId == 2)
            mNoteContent.setBackgroundResource(R.drawable.sticky_blue);
        else if (colorId == 3)
            mNoteContent.setBackgroundResource(R.drawable.sticky_pink);
        else if (colorId == 4)
            mNoteContent.setBackgroundResource(R.drawable.sticky_5);
        else if (colorId == 5)
            mNoteContent.setBackgroundResource(R.drawable.sticky_6);
        else if (colorId == 6)
            mNoteContent.setBackgroundResource(R.drawable.sticky_7);
        else if (colorId == 7)
            mNoteContent.setBackgroundResource(R.drawable.sticky_8);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.font:
                showDialog(DIALOG_FONT_STYLE);
                break;
            case R.id.text_size:
                // The size picker gets the image size key, so what it stores reaches this screen
                // through the preference listener.
                Intent intent = new Intent(this, FontSizeSelectionActivity.class);
                intent.putExtra("pref", FONT_SIZE_IMAGE);
                safedkStartActivity(this, intent);
                break;
            case R.id.gravity:
                showDialog(DIALOG_TEXT_ALIGN);
                break;
        }
    }

    void startSharing() {
        // Writes a temporary copy into files/share; null means saving failed and nothing is
        // shared.
        String tempImagePath = saveImage(true);
        Utils.Log("temp image path : " + tempImagePath);
        if (tempImagePath != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tempImagePath));
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName(), new File(tempImagePath));

            // Lets the receiving app read the content URI without its own storage access.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                safedkStartActivity(this,
                        Intent.createChooser(share, getText(R.string.share_using)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the instance registered in setupSharedPrefsListener and closes the scanner
        // connection opened in setupViews.
        getSharedPreferences("sticky_prefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(
                mOnSharedPreferenceChangeListener);
        mMediaScannerConnection.disconnect();
        new Thread() {

            @Override
            public void run() {
                // Empties files/share on a background thread, removing the temporary share images
                // and the .nomedia marker; the folder itself stays.
                File share = new File(getFilesDir().getAbsolutePath(), "share");
                if (share.exists()) {
                    File shareCache[] = share.listFiles();
                    if (shareCache != null) {
                        for (File cache : shareCache) {
                            cache.delete();
                        }
                    }
                }
                super.run();
            }
        }.start();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // showDialog calls this once per id and reuses the dialog after that, so a dialog's
        // initial checked item reflects the values at the moment it was first built.
        switch (id) {
            case DIALOG_FONT_STYLE:
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                // The preselected row comes from the note's general "fontstyle", clamped like
                // calculateFontPrefs, not from the image key.
                int fontStyle = getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("fontstyle",
                        0);
                if (fontStyle > 7)
                    fontStyle = 1;
                builder.setTitle(R.string.font_style);
                FontStyleAdapter adapter = new FontStyleAdapter(getApplicationContext());
                adapter.mPaid = mIapComplete;
                builder.setSingleChoiceItems(adapter, fontStyle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit()
                                .putInt(FONT_STYLE_IMAGE, which).commit();
                        // Passing both image keys makes calculateFontPrefs read the new choice and
                        // skip copying the general values over it.
                        calculateFontPrefs(FONT_STYLE_IMAGE, FONT_SIZE_IMAGE);
                    }

                });
                // The "enable all fonts" button, which opens the upgrade dialog, appears only when
                // Utils.isStoreValid returns true.
                if (Utils.isStoreValid(this))
                    builder.setPositiveButton(R.string.enable_all_fonts, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(DIALOG_UPGRADE);
                        }
                    });
                return builder.create();
            case DIALOG_TEXT_ALIGN:
                builder = new MaterialAlertDialogBuilder(this);
                String array[] = new String[]{getString(R.string.text_align_left), getString(R.string.text_align_center),
                        getString(R.string.text_align_right),};
                // Rows map by index: 0 left, 1 centre, 2 right; row 0 is preselected whatever the
                // current gravity is.
                builder.setTitle(R.string.text_align).setSingleChoiceItems(array, 0,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0)
                                    mNoteContent.setGravity(Gravity.LEFT);
                                else if (which == 1)
                                    mNoteContent.setGravity(Gravity.CENTER_HORIZONTAL);
                                else if (which == 2)
                                    mNoteContent.setGravity(Gravity.RIGHT);
                                dialog.dismiss();
                            }

                        });
                return builder.create();
            case DIALOG_UPGRADE:
                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.upgrade).setIcon(android.R.drawable.ic_dialog_info).setMessage(
                        R.string.upgrae_msg).setPositiveButton(R.string.purchase,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchIap();
                            }
                        }).setNegativeButton(R.string.i_love_ads, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing

                    }
                });
                return builder.create();
            case DIALOG_SD_CARD:
                builder = new MaterialAlertDialogBuilder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.insert_sd_card)
                        .setPositiveButton(R.string.ok, null);
                return builder.create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Saves the views as image. 
     * 
     * @param tempShare
     *            pass true to save a temporary copy for sharing, false to
     *            save it to the StickyNotes folder. If null is returned,
     *            then the saving had failed
     * @return path of the saved image or the path of shared image (for
     *         sharing), or null
     */
    private String saveImage(boolean tempShare) {
        // Both modes first require mounted external storage; otherwise the SD-card dialog is shown
        // and null is returned.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showDialog(DIALOG_SD_CARD);
            return null;
        }
        // The StickyNotes folder is created even when sharing, before appDir is switched to the
        // private share folder.
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StickyNotes");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        if (tempShare)
            appDir = new File(getFilesDir().getAbsolutePath(), "share");
        if (!appDir.exists())
            appDir.mkdir();
        // The next file number starts at the folder's entry count plus one. For example, 3 entries
        // give StickyNote_4.png. In the share folder, .nomedia counts as an entry. A number whose
        // file still exists, as after an earlier image was deleted, is skipped.
        int number = 1;
        if (appDir.listFiles() != null && appDir.list().length > 0) {
            number = appDir.list().length + 1;
        }
        while (new File(appDir, "StickyNote_" + number + ".png").exists()) {
            number++;
        }
        View view = findViewById(R.id.final_sticky);
        // Turning the cache off and on again discards any earlier capture, so getDrawingCache
        // renders the view as it looks now.
        view.setDrawingCacheEnabled(false);
        view.setDrawingCacheEnabled(true);
        Bitmap drawingCache = view.getDrawingCache();
        if (drawingCache == null) {
            Toast.makeText(this, getString(R.string.image_failed), Toast.LENGTH_SHORT).show();
            return null;
        }
        File image = new File(appDir.getAbsolutePath() + "/StickyNote_" + number + ".png");
        if (tempShare) {
            // An empty .nomedia file in the share folder tells the media scanner to leave the
            // temporary images out of galleries.
            File noMedia = new File(appDir.getAbsolutePath() + "/.nomedia");
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Any file with the chosen name is deleted and recreated so the write starts from an
            // empty file.
            if (image.exists()) {
                image.delete();
            }
            image.createNewFile();
        } catch (IOException e1) {
        	e1.printStackTrace();
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        drawingCache.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(image);
            fos.write(bitmapdata);
            fos.close();
            // Only a permanent save shows the path and asks the scanner to index the file, and
            // only when the connection is already up; temporary share files are not indexed.
            if (!tempShare) {
                Toast.makeText(this, image.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                if (mMediaScannerConnection.isConnected())
                    mMediaScannerConnection.scanFile(image.getAbsolutePath(), null);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e1) {
        	e1.printStackTrace();
            return null;
        }
        if (!tempShare) {
            Toast.makeText(this, String.format(getString(R.string.image_path), image.getAbsolutePath()),
                    Toast.LENGTH_SHORT).show();
        }
        // A failed write returned null above.
        return image.getAbsolutePath();
    }

    /**
     * Android 10+ save: it inserts a pending MediaStore row, writes the PNG through the content
     * resolver, then clears the pending flag so other apps can see the image.
     */
    void saveImageNew() {
        View view = findViewById(R.id.final_sticky);
        view.setDrawingCacheEnabled(false);
        view.setDrawingCacheEnabled(true);
        Bitmap drawingCache = view.getDrawingCache();
        if (drawingCache == null) {
            Toast.makeText(this, getString(R.string.image_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Relative folder under Pictures named after the app; for example, "Pictures/<app name>/"
        // becomes RELATIVE_PATH below.
        File file = new File(Environment.DIRECTORY_PICTURES, getString(R.string.app_name));
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The display name uses the current time in milliseconds, so repeated saves get distinct
        // names.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Sticky_" + time);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, time);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time);
        values.put(MediaStore.Images.Media.SIZE, drawingCache.getByteCount());
        values.put(MediaStore.Images.Media.WIDTH, drawingCache.getWidth());
        values.put(MediaStore.Images.Media.HEIGHT, drawingCache.getHeight());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, file + "/");
        // IS_PENDING 1 hides the row from other apps while the bytes are being written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(collection, values);

        try {
            OutputStream outputStream = getContentResolver().openOutputStream(uri, "w");
            drawingCache.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            Toast.makeText(this, String.format(getString(R.string.image_path), file.getAbsolutePath()),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.image_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // The pending flag is cleared whether or not the write succeeded.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        getContentResolver().update(uri, values, null, null);
    }

    /**
     * launches the android market. if the market app not installed launches the
     * browser
     */
    private void launchMarketForUpgrade() {
        // The store link is the string resource followed by the paid package name; a toast appears
        // when no app can open it.
        String packageName = "com.gs.stickitpaid";
        Uri uri = Uri.parse(getString(R.string.market_link_upgrade) + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            safedkStartActivity(this, marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    private void launchIap() {
        // Starts IAPActivity for a result under request code ACTIVITY_IAP, which is 1.
        safedkStartActivityForResult(this,
                new Intent(this, IAPActivity.class), ACTIVITY_IAP);
    }


    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both write and read storage when either is missing; returns true only when a
     * request was sent.
     */
    private boolean requestPermission(int requestCode) {

        boolean request = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
             ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},requestCode);
            request = true;
        }
        return request;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean denied = false;

        // Stops at the first permission not granted, then hands the result to the superclass
        // unchanged.
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Logs the call, returns silently on a null intent, otherwise starts the activity for a
     * result.
     */
    public static void safedkStartActivityForResult(ExportStickyToImageActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/gs/stickit/activity/ExportStickyToImageActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as above for plain startActivity; a missing handler still throws
     * ActivityNotFoundException to the caller.
     */
    public static void safedkStartActivity(ExportStickyToImageActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/gs/stickit/activity/ExportStickyToImageActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Opened in setupViews and closed in onDestroy; saveImage scans through it only while it is
     * connected, and the client's callbacks do nothing.
     */
    MediaScannerConnection mMediaScannerConnection;
    MediaScannerConnection.MediaScannerConnectionClient mScannerConnectionClient;

}
