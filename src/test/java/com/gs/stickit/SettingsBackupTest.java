/*
 * Drives the settings screen and the backup screen through Robolectric, and checks what each one
 * stores, starts or shows. Most tests launch the main screen through the base class helpers, act
 * on a screen, then read shared preferences or the notes database to confirm the effect. The
 * backup tests also put files into the StickyNotes/backup folder on external storage before
 * launching, so that a first start has something to import. freshProcess comes between launches
 * wherever a test checks what survives a restart of the app.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gs.stickit.activity.SettingsActivity;
import com.gs.stickit.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 11 and 12: the settings, and the backup of the notes on this device. */
public class SettingsBackupTest extends AppTestCase {

    /** The device's alarm tones can be played. */
    @org.junit.Before
    public void tones() {
        // Every media source is reported as a 3000 ms clip with no preparation delay, so the
        // shadow media player has media info for any tone the settings screen plays.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Acts like a tap on the preference with the given key. Calling the click listener directly
     * skips the toggle that a real tap does on a checkbox, so the box is flipped here first and
     * the listener reads the new state. A missing key, or a preference without a listener, ends in
     * a NullPointerException.
     */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
        }
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void toneVolumeAndSwapAreStoredAndActedOn() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent open = nextStarted(main.get());
        // The settings screen is built from the intent the main screen started, so its result can
        // later be handed back to that same main screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        // Turning the default-tone box off stores usedefaulttone as false and enables the tone
        // picker preference.
        click(settings, "prefs_default_tone");
        assertFalse(prefs().getBoolean("usedefaulttone", true));
        assertTrue(settings.findPreference("prefs_tone").isEnabled());

        click(settings, "prefs_tone");
        // Picking a tone goes through the system ringtone picker; the picked URI comes back in the
        // activity result and is stored as the tone string.
        Intent picker = nextStarted(settings);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs().getString("tone", null));

        // the usage statistics tap is kept
        CheckBoxPreference usage = (CheckBoxPreference) settings.findPreference("prefs_usage_stats");
        boolean was = usage.isChecked();
        // This box is toggled through the list's item click rather than the click helper, so the
        // preference's own click handling flips it; comparing adapter items by identity finds its
        // row. The new value must reach both the box and the static NoteItActivity.USAGE_TRACKING.
        android.widget.ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == usage) list.performItemClick(null, i, i);
        }
        assertEquals(!was, usage.isChecked());
        assertEquals(!was, NoteItActivity.USAGE_TRACKING);

        click(settings, "prefs_volume");
        // Slider position 7 must be stored as is under tonevolume and shown in the summary as 80%.
        SeekBar slider = shownDialog().findViewById(R.id.volume_slider);
        slider.setProgress(7);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, prefs().getInt("tonevolume", 4));
        assertEquals("80%", settings.findPreference("prefs_volume").getSummary().toString());

        // The swap preference is written directly, and then the settings screen's cancelled result
        // is delivered to the main screen; after that, the sort button is expected to start the QR
        // scanner instead of sorting.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("prefs_sort_swap", true).commit();
        shadowOf(main.get()).receiveResult(open, Activity.RESULT_CANCELED, null);
        main.get().findViewById(R.id.sort_note).performClick();
        assertEquals(com.gs.stickit.activity.QrScannerActivity.class.getName(),
                nextStarted(main.get()).getComponent().getClassName());
    }

    @Test
    public void helpAndCreditsShowTheirContent() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Help must open as a WebViewActivity whose title is the FAQ string.
        click(settings, "prefs_help");
        Intent help = nextStarted(settings);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        assertEquals(settings.getString(R.string.help_faq), page.getTitle().toString());

        // Credits is launched from the intent attached to its preference. The holder must get one
        // child per entry of credits_list, in order, which is checked here at the second entry.
        Intent creditsIntent = settings.findPreference("prefs_credits").getIntent();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, creditsIntent).setup().get();
        LinearLayout holder = credits.findViewById(R.id.credits_holder);
        String[] list = credits.getResources().getStringArray(R.array.credits_list);
        assertEquals(list.length, holder.getChildCount());
        assertEquals(list[1], ((TextView) holder.getChildAt(1)).getText().toString());
    }

    /**
     * The folder that the backup screen and the first-start import both read from, under external
     * storage.
     */
    private static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "StickyNotes/backup");
    }

    @Test
    public void backupIsMadeFoundSharedAndRestored() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        // With write permission granted, destroying the main screen is expected to leave a backup
        // file named noteit; waitFor polls until it appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.pause().stop().destroy();
        File backup = new File(backupFolder(), "noteit");
        NotesTest.waitFor(backup::exists);

        freshProcess();
        main = launch();
        Note changed = new Note();
        changed.content = "after the backup";
        DBManager.getIntance(main.get()).addNote(changed);
        // After a restart, the two sample notes plus the one just added make three.
        assertEquals(3, DBManager.getIntance(main.get()).getAllNotes().size());

        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        String status = ((TextView) screen.findViewById(R.id.backup_status)).getText().toString();
        // The status may go on past the found text, so only its start is compared; the full status
        // is the failure message.
        assertTrue(status, status.startsWith(screen.getString(R.string.backup_found)));

        assertTrue(screen.findViewById(R.id.share_backup).isShown());
        screen.findViewById(R.id.share_backup).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, and the backup goes out as a
        // content URI rather than as a file path.
        Intent share = nextStarted(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.gs.stickit/share/noteit", shared.toString());

        // a note added just before Back up is there after Restore
        Note last = new Note();
        last.content = "just before the backup";
        DBManager.getIntance(main.get()).addNote(last);
        // Back up and Restore each ask for confirmation. After Restore, the backup screen
        // finishes, and the main screen finishes too once the main thread settles.
        screen.findViewById(R.id.backup_to_sdcard).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.restore_from_sdcard).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        settle();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        freshProcess();
        // The note added just before the second backup must be in the database read after a
        // restart, so that backup captured it before the restore.
        assertTrue(DBManager.getIntance(screen).getAllNotes().stream().anyMatch(n -> n.content.equals(last.content)));
    }

    @Test
    public void aCorruptBackupIsSaid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backupFolder().mkdirs();
        // Plain text under the backup name must make the screen report a corrupt backup and
        // disable Restore.
        java.nio.file.Files.write(new File(backupFolder(), "noteit").toPath(), "not a database".getBytes());
        // These preferences mark the terms as accepted and the permission as already asked.
        prefs().edit().putBoolean("tos_accepted", true).putBoolean("permissionrequested", true).commit();
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        assertEquals(screen.getString(R.string.backup_corrupt),
                ((TextView) screen.findViewById(R.id.backup_status)).getText().toString());
        assertFalse(screen.findViewById(R.id.restore_from_sdcard).isEnabled());
    }

    @Test
    public void withoutPermissionTheScreenAsksForIt() {
        // No permission is granted here, so the status says so, and Restore asks the system for
        // write access instead of restoring.
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        assertEquals(screen.getString(R.string.no_permission),
                ((TextView) screen.findViewById(R.id.backup_status)).getText().toString());
        screen.findViewById(R.id.restore_from_sdcard).performClick();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void aNewDatabaseImportsASqliteBackup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backupFolder().mkdirs();
        // An old-format SQLite backup: notes and trash share one column list, and folders hold the
        // label names.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(backupFolder(), "noteit"), null);
        String columns = "(_id INTEGER PRIMARY KEY, content TEXT, folderid TEXT, lastmodified LONG, createdtime LONG, "
                + "remindertime LONG, reminderenabled INTEGER, alarm_repeat TEXT, colorid INTEGER, locked INTEGER, customiconfilename INTEGER)";
        old.execSQL("create table notes" + columns);
        old.execSQL("create table trash" + columns);
        old.execSQL("create table folders(_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
        ContentValues note = new ContentValues();
        note.put("_id", 41);
        note.put("content", "from the old phone");
        // The folderid text 3| links the note to the label with _id 3, which the import turns into
        // folders [3].
        note.put("folderid", "3|");
        note.put("createdtime", 5000L);
        note.put("lastmodified", 5000L);
        note.put("remindertime", -1L);
        note.put("reminderenabled", 0);
        note.put("colorid", 4);
        note.put("locked", 0);
        note.put("customiconfilename", 0);
        old.insert("notes", null, note);
        ContentValues label = new ContentValues();
        label.put("_id", 3);
        label.put("content", "Garden");
        old.insert("folders", null, label);
        old.close();

        prefs().edit().putBoolean("tos_accepted", true).putBoolean("permissionrequested", true).commit();
        // With the database still empty, launching imports the file. The grid holds only this
        // note, its id 41 and color 4 are kept, and the label keeps its name.
        ActivityController<NoteItActivity> main = launch();
        assertEquals(Arrays.asList("from the old phone"), grid(main.get()));
        Note imported = DBManager.getIntance(main.get()).getNote(41);
        assertEquals(4, imported.colorid);
        assertEquals(new ArrayList<>(Arrays.asList(3)), imported.folders);
        assertEquals("Garden", DBManager.getIntance(main.get()).getFolders().get(0).name);
    }

    @Test
    public void aNewDatabaseImportsAJsonBackup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backupFolder().mkdirs();
        Note note = new Note();
        note.noteid = 77;
        note.content = "exported";
        note.colorid = 3;
        note.folders.add(9);
        note.repeatDays[2] = true;
        Note trashed = new Note();
        trashed.noteid = 78;
        trashed.content = "thrown away";
        // In the JSON export, notes, trash and labels each go in their own file, and all three are
        // read on a first start.
        Utils.writeNotes(new File(backupFolder(), "notes.json"), new ArrayList<>(Arrays.asList(note)));
        Utils.writeNotes(new File(backupFolder(), "trash.json"), new ArrayList<>(Arrays.asList(trashed)));
        Utils.writeLabels(new File(backupFolder(), "folder.json"), new ArrayList<>(Arrays.asList(new Label(9, "Ideas"))));

        prefs().edit().putBoolean("tos_accepted", true).putBoolean("permissionrequested", true).commit();
        ActivityController<NoteItActivity> main = launch();
        assertEquals(Arrays.asList("exported"), grid(main.get()));
        Note imported = DBManager.getIntance(main.get()).getNote(77);
        assertEquals(3, imported.colorid);
        // The repeat day at index 2 must survive the round trip, and the trashed note must land in
        // the trash rather than in the grid.
        assertTrue(imported.repeatDays[2]);
        assertEquals(new ArrayList<>(Arrays.asList(9)), imported.folders);
        assertEquals("thrown away", DBManager.getIntance(main.get()).loadTrash().get(0).content);
        assertEquals("Ideas", DBManager.getIntance(main.get()).getFolders().get(0).name);
    }
}
