/*
 * Static helpers shared by the screens: logging gated by LOG_ENABLED, theme lookup and cycling
 * over the five styles in THEMES, grid sizing from the display width, network and store checks,
 * widget refreshes, and the endpoints used by the Drive and Dropbox clients. The JSON half turns
 * DBManager's notes, trash and labels into files through convertDataToJson and reads them back
 * with readJsonStream and readJsonStreamFolders. Writers and readers share their key names, so a
 * change on one side must be mirrored on the other. The one static field that changes is
 * LOG_ENABLED, which BaseActivity.onCreate loads from sticky_prefs.
 */
package com.gs.stickit;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dropbox.core.http.OkHttp3Requestor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class Utils {

    /** Debug logging, switched by five taps on the Drive logo ("log_enabled"). */
    public static boolean LOG_ENABLED = false;
    /**
     * One tag for both Log and cLog, so debug and always-on messages can be filtered together in
     * logcat.
     */
    private static final String TAG = "StickyNotes";
    /**
     * The "theme" value in sticky_prefs is an index into this array; its length bounds both
     * getTheme and the wrap in moveNextTheme, so a style added here is reached by both.
     */
    private static final int[] THEMES = {R.style.NewAppTheme1, R.style.NewAppTheme2, R.style.NewAppTheme3,
            R.style.NewAppTheme4, R.style.NewAppTheme5};

    public static void Log(String message) {
        // Written at debug level and dropped unless LOG_ENABLED is set.
        if (LOG_ENABLED) android.util.Log.d(TAG, message);
    }

    /** Logs that always go out: results of backups, purchases and alarms. */
    public static void cLog(String message) {
        android.util.Log.i(TAG, message);
    }

    /** The style of theme index 0-4 ("theme" in sticky_prefs). */
    public static int getTheme(int themeIndex) {
        // Out-of-range indexes such as -1 or 5 fall back to the first style instead of throwing
        // ArrayIndexOutOfBoundsException.
        return THEMES[themeIndex >= 0 && themeIndex < THEMES.length ? themeIndex : 0];
    }

    /** Stores and returns the theme after the current one, back to the first after the last. */
    public static int moveNextTheme(SharedPreferences prefs) {
        // Wraps with modulo: a stored 4 becomes (4 + 1) % 5 = 0. commit writes synchronously, so a
        // screen recreated right afterwards already reads the new index.
        int theme = (prefs.getInt("theme", 0) + 1) % THEMES.length;
        prefs.edit().putInt("theme", theme).commit();
        return theme;
    }

    /** How many cells of itemSizePx fit across the screen, at least one. */
    public static int calculateColumnCount(Context context, int itemSizePx) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Integer division drops the remainder: a 1080px-wide screen with 300px cells gives 3
        // columns; max keeps one column when a cell is wider than the screen. An itemSizePx of 0
        // throws ArithmeticException.
        return Math.max(1, width / itemSizePx);
    }

    /** The cell width that shares the screen's width among those columns. */
    public static float calculateItemsWidth(Context context, int itemSizePx) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Spreads the leftover width over the columns: with the numbers above, 1080 / 3 = 360.0 px
        // per cell, so the row is filled instead of leaving 180px unused.
        return (float) width / calculateColumnCount(context, itemSizePx);
    }

    /** The note drawable scaled to a dialog icon of 32dp. */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        // 32dp in pixels: at density 2.0 this is a 64px square; the cast truncates any fraction.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        // setBounds changes the passed drawable itself, so the caller's drawable keeps these 32dp
        // bounds after the call.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), thumb);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give null, which
        // isConnectedToNetwork treats as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedToNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isDatabasePresent(Context context, String dbName) {
        // Checks only that the database file exists at the app's database path, not that it opens.
        return context.getDatabasePath(dbName).exists();
    }

    /** Whether an app store is there to sell the upgrade: something opens the market link. */
    public static boolean isStoreValid(Context context) {
        Intent market = new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.market_link) + context.getPackageName()));
        // resolveActivity gives null when no installed app handles the market URI, so false means
        // there is nowhere to send the user to buy.
        return market.resolveActivity(context.getPackageManager()) != null;
    }

    /** Asks this app's home-screen widgets, if it has any, to redraw their notes. */
    public static void reloadWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (android.appwidget.AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            ComponentName provider = info.provider;
            // getInstalledProviders lists the widget providers of every app; only those in this
            // package are sent an update.
            if (!context.getPackageName().equals(provider.getPackageName())) continue;
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
            // The broadcast carries every widget id placed for that provider, so all its instances
            // redraw; with none placed the array is empty.
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(provider));
            context.sendBroadcast(update);
        }
    }

    /** Drive's root URL: the service's own, unless the "stickit.drive.url" setting names another server. */
    public static String driveRootUrl() {
        return System.getProperty("stickit.drive.url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
    }

    /**
     * The HTTP requestor of the Dropbox clients: to Dropbox's own hosts, unless the
     * "stickit.dropbox.url" setting names another server for every request.
     */
    public static OkHttp3Requestor dropboxRequestor() {
        OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
        String server = System.getProperty("stickit.dropbox.url");
        if (server != null) {
            // HttpUrl.get throws IllegalArgumentException when the property is not a valid http or
            // https URL.
            final HttpUrl base = HttpUrl.get(server);
            // Each request keeps its path and query but takes its scheme, host and port from the
            // configured server, so calls meant for any of Dropbox's hosts all reach that one
            // server under their original paths.
            client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
                    .build())).build();
        }
        return new OkHttp3Requestor(client);
    }

    public static void copyFile(String fromPath, String toPath) throws IOException {
        File to = new File(toPath);
        // Missing parent directories of the target are created; the result of mkdirs is not
        // checked, so a failure surfaces as the FileOutputStream exception below.
        if (to.getParentFile() != null) to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(fromPath); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies 8 KB at a time until read returns -1 at end of file; both streams are closed
            // by try-with-resources even when a read or write throws.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Writes notes.json (notes, locked ones too), trash.json, folder.json and time.json (when the
     * export was made) into dir, in the form readJsonStream and readJsonStreamFolders read.
     */
    public static void convertDataToJson(Context context, File dir) throws IOException {
        // Each of the four files is opened with FileOutputStream, so earlier exports in dir are
        // overwritten; time.json is written last, after the three lists.
        DBManager db = DBManager.getIntance(context);
        writeNotes(new File(dir, "notes.json"), db.getAllNotes());
        writeNotes(new File(dir, "trash.json"), db.loadTrash());
        writeLabels(new File(dir, "folder.json"), db.getFolders());
        // time.json is a single object, {"time": millis}, unlike the three array files.
        try (JsonWriter writer = writer(new File(dir, "time.json"))) {
            writer.beginObject().name("time").value(System.currentTimeMillis()).endObject();
        }
    }

    private static JsonWriter writer(File file) throws IOException {
        // Explicit UTF-8, matching the readers' InputStreamReader, so note text outside ASCII
        // survives the round trip.
        return new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    static void writeLabels(File file, ArrayList<Label> labels) throws IOException {
        try (JsonWriter writer = writer(file)) {
            writer.beginArray();
            for (Label label : labels) {
                // Each label becomes an object with "id" and "name"; readJsonStreamFolders reads
                // exactly these two keys and skips any others.
                writer.beginObject().name("id").value(label.id).name("name").value(label.name).endObject();
            }
            writer.endArray();
        }
    }

    static void writeNotes(File file, ArrayList<Note> notes) throws IOException {
        try (JsonWriter writer = writer(file)) {
            writer.beginArray();
            for (Note note : notes) {
                // The key names must match the branches in readJsonStream; "repeat" is written as
                // the string from getReminderRepeatString and read back through
                // loadReminderRepeat.
                writer.beginObject()
                        .name("id").value(note.noteid)
                        .name("content").value(note.content)
                        .name("folderid").value(note.folderid)
                        .name("lastmodified").value(note.lastmodified)
                        .name("created").value(note.created)
                        .name("remindertime").value(note.remindertime)
                        .name("reminderenabled").value(note.reminderenabled)
                        .name("repeat").value(note.getReminderRepeatString())
                        .name("colorid").value(note.colorid)
                        .name("locked").value(note.locked)
                        .name("folders").beginArray();
                for (Integer folder : note.folders) {
                    writer.value(folder);
                }
                writer.endArray().endObject();
            }
            writer.endArray();
        }
    }

    public static ArrayList<Note> readJsonStream(InputStream in) throws IOException {
        ArrayList<Note> notes = new ArrayList<Note>();
        // Closing the JsonReader also closes the InputStreamReader and the caller's stream, so
        // DropboxBackupActivity can pass a fresh FileInputStream without closing it itself.
        try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginArray();
            while (reader.hasNext()) {
                Note note = new Note();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // A null value is skipped before any key is matched, so a field written as
                    // null keeps the value new Note() gave it instead of making nextInt or
                    // nextString throw.
                    if (reader.peek() == android.util.JsonToken.NULL) {
                        reader.skipValue();
                    } else if (name.equals("id")) {
                        note.noteid = reader.nextInt();
                    } else if (name.equals("content")) {
                        note.content = reader.nextString();
                    } else if (name.equals("folderid")) {
                        note.folderid = reader.nextInt();
                    } else if (name.equals("lastmodified")) {
                        note.lastmodified = reader.nextLong();
                    } else if (name.equals("created")) {
                        note.created = reader.nextLong();
                    } else if (name.equals("remindertime")) {
                        note.remindertime = reader.nextLong();
                    } else if (name.equals("reminderenabled")) {
                        note.reminderenabled = reader.nextInt();
                    } else if (name.equals("repeat")) {
                        note.loadReminderRepeat(reader.nextString());
                    } else if (name.equals("colorid")) {
                        note.colorid = reader.nextInt();
                    } else if (name.equals("locked")) {
                        note.locked = reader.nextBoolean();
                    } else if (name.equals("folders")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            note.folders.add(reader.nextInt());
                        }
                        reader.endArray();
                    } else {
                        // Unknown keys are skipped, so files carrying extra fields still load.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // A note is added even when keys were missing; those fields keep whatever new
                // Note() sets.
                notes.add(note);
            }
            reader.endArray();
        }
        return notes;
    }

    public static ArrayList<Label> readJsonStreamFolders(InputStream in) throws IOException {
        ArrayList<Label> labels = new ArrayList<Label>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.beginArray();
            while (reader.hasNext()) {
                // Defaults for missing keys: a label without "id" gets 0 and one without "name"
                // gets null.
                int id = 0;
                String name = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("id")) {
                        id = reader.nextInt();
                    } else if (key.equals("name")) {
                        name = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                labels.add(new Label(id, name));
            }
            reader.endArray();
        }
        return labels;
    }
}
