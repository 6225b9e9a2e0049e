/*
 * Exercises label management, the trash and PIN locking through the running screens. Label steps
 * open ManageLabelsActivity from the main screen, type names into the shown dialog through enter
 * and read the outcome back from both the on-screen rows and DBManager. The main screen then
 * receives a cancelled result, and its drawer and grid are checked. Trash steps move notes to the
 * trash from the grid, open each entry from TrashActivity and press a button on
 * TrashNoteViewActivity by its position, relaying every result by hand. Lock steps set a PIN
 * through EmailSetupActivity, lock and unlock notes, and read NoteItActivity.sUnlocked after each
 * authentication.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gs.stickit.activity.AuthenticationActivity;
import com.gs.stickit.activity.EmailSetupActivity;
import com.gs.stickit.activity.ManageLabelsActivity;
import com.gs.stickit.activity.TrashActivity;
import com.gs.stickit.activity.TrashNoteViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6-8: labels, the trash and locked notes. */
public class LabelsTrashLockTest extends AppTestCase {

    /**
     * Collects the label names in on-screen order from each row's label_name view. The exact list
     * checked after the rename shows these rows are expected in sorted order.
     */
    private static List<String> rows(ManageLabelsActivity screen) {
        LinearLayout list = screen.findViewById(R.id.tags_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.label_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the requested button inside the first row whose name matches exactly, case included.
     * It fails the test with the name if no row matches.
     */
    private static View row(ManageLabelsActivity screen, String name, int button) {
        LinearLayout list = screen.findViewById(R.id.tags_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.label_name)).getText().toString())) return row.findViewById(button);
        }
        throw new AssertionError(name);
    }

    /**
     * Types into the first EditText of the current dialog and confirms it. An empty string goes
     * through unchanged, so the screen's own empty-name check is what runs.
     */
    private static void enter(String text) {
        findView(shownDialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void labelsAreAddedRenamedRefusedAndDeleted() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        // Work's id is read before Work is deleted and stored as the selected label. The later
        // checks can then see both that notes lose it and that the selection resets.
        int work = labelId("Work");
        prefs().edit().putInt("label", work).commit();
        main.get().findViewById(R.id.manage_tags).performClick();
        Intent manage = nextStarted(main.get());
        ManageLabelsActivity screen = Robolectric.buildActivity(ManageLabelsActivity.class, manage).setup().get();

        screen.findViewById(R.id.add_note).performClick();
        enter("Shopping");
        assertTrue(rows(screen).contains("Shopping"));

        // The duplicate check ignores case, so lower-case shopping is refused after Shopping was
        // added.
        screen.findViewById(R.id.add_note).performClick();
        enter("shopping");
        assertEquals(screen.getString(R.string.label_duplicate), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.add_note).performClick();
        enter("");
        assertEquals(screen.getString(R.string.empty_label), ShadowToast.getTextOfLatestToast());
        assertEquals(5, DBManager.getIntance(screen).getFolders().size());

        row(screen, "Shopping", R.id.label_edit).performClick();
        enter("Groceries");
        // The rows stay sorted after a rename, so Groceries moves ahead of the other four.
        assertEquals(Arrays.asList("Groceries", "Inspiration", "Personal", "ToDo", "Work"), rows(screen));
        assertTrue(DBManager.getIntance(screen).getFolders().stream().anyMatch(l -> l.name.equals("Groceries")));
        row(screen, "Groceries", R.id.label_edit).performClick();
        // Renaming to work is then refused as a duplicate of Work, whatever the case.
        enter("work");
        assertEquals(screen.getString(R.string.label_duplicate), ShadowToast.getTextOfLatestToast());

        // Deleting asks for confirmation first. Afterwards no stored note may still list Work's id
        // among its folders.
        row(screen, "Work", R.id.label_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DBManager.getIntance(screen).getFolders().stream().anyMatch(l -> l.name.equals("Work")));
        for (Note note : DBManager.getIntance(screen).getAllNotes()) {
            assertFalse(note.folders.contains(work));
        }

        // The management screen returns RESULT_CANCELED with no data, yet the main screen must
        // still reload. The selected label falls back to 0, the grid shows both sample notes, and
        // the drawer lists All followed by the four remaining labels.
        shadowOf(main.get()).receiveResult(manage, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(0, prefs().getInt("label", -1));
        assertEquals(2, grid(main.get()).size());
        android.widget.ListView drawer = main.get().findViewById(R.id.tags_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) labels.add(((Label) drawer.getAdapter().getItem(i)).name);
        assertEquals(Arrays.asList("All", "Groceries", "Inspiration", "Personal", "ToDo"), labels);
    }

    /**
     * Looks the id up in the static DBManager label list held by the main screen, so it sees only
     * labels already loaded there.
     */
    private static int labelId(String name) {
        for (Label label : NoteItActivity.mDbManager.mTagsList) {
            if (label.name.equals(name)) return label.id;
        }
        throw new AssertionError(name);
    }

    /**
     * Opens the trash through the main menu and builds the screen that was started. settle lets
     * its grid load before callers count items.
     */
    private static TrashActivity openTrash(ActivityController<NoteItActivity> main) {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_trash));
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class, nextStarted(main.get())).setup().get();
        settle();
        return trash;
    }

    /**
     * Clicks the trash grid item at position to open TrashNoteViewActivity. It then presses a
     * child, picked by index, of the second child of the content root's first child, so this
     * follows that screen's layout nesting. Callers use index 0 to restore and 1 to delete for
     * good.
     */
    private static void openInTrash(TrashActivity trash, int position, int button) {
        GridView grid = trash.findViewById(R.id.grid);
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, 0);
        Intent view = nextStarted(trash);
        TrashNoteViewActivity note = Robolectric.buildActivity(TrashNoteViewActivity.class, view).setup().get();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) note.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1))
                .getChildAt(button).performClick();
        assertTrue(note.isFinishing());
        // Only the result code is relayed back, with no data, and settle lets the trash grid
        // reload before its count is read.
        shadowOf(trash).receiveResult(view, shadowOf(note).getResultCode(), null);
        settle();
    }

    @Test
    public void trashedNotesAreRestoredOrDeletedForGood() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);
        String features = main.get().getString(R.string.sample_sticky_features);
        // Deleting both samples from the grid leaves it empty and the trash with two entries.
        for (String text : new String[]{sample, features}) {
            NotesTest.cell(main.get(), text).performLongClick();
            shownDialog().findViewById(R.id.delete).performClick();
            settle();
        }
        assertTrue(grid(main.get()).isEmpty());
        // deleted eleven days ago: still in the trash
        android.content.ContentValues aged = new android.content.ContentValues();
        // Every trash row's modified time moves back 11 × 86400000 = 950400000 ms, and the test
        // expects both rows to stay listed.
        aged.put(DBManager.COLUMN_NOTE_MODIFIED, System.currentTimeMillis() - 11 * 86400000L);
        DBManager.getIntance(main.get()).getWritableDatabase().update(DBManager.TABLE_TRASH, aged, null, null);

        TrashActivity trash = openTrash(main);
        GridView list = trash.findViewById(R.id.grid);
        // Position 0 is restored first, leaving one entry, and the remaining entry is then deleted
        // for good.
        assertEquals(2, list.getAdapter().getCount());
        openInTrash(trash, 0, 0); // restore the newest
        assertEquals(1, ((GridView) trash.findViewById(R.id.grid)).getAdapter().getCount());
        openInTrash(trash, 0, 1); // delete the other for good
        assertEquals(0, ((GridView) trash.findViewById(R.id.grid)).getAdapter().getCount());
        // loadTrash coming back empty shows the permanent delete removed the row, not just the
        // grid entry.
        assertTrue(DBManager.getIntance(trash).loadTrash().isEmpty());

        main.pause().resume();
        settle();
        // After the main screen resumes, its grid holds only the restored note.
        assertEquals(1, grid(main.get()).size());
    }

    @Test
    public void aPinLocksNotesAndShowsThemOnlyAfterTheRightPin() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);

        // no PIN yet: the lock item offers to set one up
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_lock_note));
        // The positive button of the offer dialog must start EmailSetupActivity to set up a PIN.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent setup = nextStarted(main.get());
        assertEquals(EmailSetupActivity.class.getName(), setup.getComponent().getClassName());
        EmailSetupActivity pinScreen = Robolectric.buildActivity(EmailSetupActivity.class, setup).setup().get();
        // The confirm control is reached through the PIN field's tag. A first tap with the field
        // empty must leave the screen open, and a tap after typing 2468 stores it under pin.
        EditText pin = findView(pinScreen.getWindow().getDecorView(), EditText.class);
        ((View) pin.getTag()).performClick();
        assertFalse(pinScreen.isFinishing());
        pin.setText("2468");
        ((View) pin.getTag()).performClick();
        assertEquals("2468", prefs().getString("pin", null));
        // The main screen is resumed before a note is locked, so it runs its resume path with the
        // PIN already stored.
        main.pause().resume();
        settle();

        // lock a note: its text leaves the grid
        NotesTest.cell(main.get(), sample).performLongClick();
        shownDialog().findViewById(R.id.lock).performClick();
        settle();
        // The locked note keeps a grid cell with empty text rather than disappearing, which is how
        // its cell is found again below.
        assertTrue(grid(main.get()).contains(""));
        assertFalse(grid(main.get()).contains(sample));
        // its options offer delete and unlock, with none of its text
        NotesTest.cell(main.get(), "").performLongClick();
        assertFalse(shownDialog().findViewById(R.id.title_text).isShown());
        shownDialog().dismiss();

        // a wrong PIN shows nothing; the right one shows the locked note
        assertFalse(unlock(main, "1111"));
        // A wrong PIN shows the authentication-failed toast and leaves sUnlocked false, so the
        // note's text stays out of the grid.
        assertEquals(main.get().getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(grid(main.get()).contains(sample));
        assertTrue(unlock(main, "2468"));
        assertTrue(grid(main.get()).contains(sample));

        // unlock the note while shown; the lock item hides locked notes again
        NotesTest.cell(main.get(), sample).performLongClick();
        shownDialog().findViewById(R.id.lock).performClick();
        settle();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_lock_note));
        settle();
        // The sample stays visible after locked notes are hidden again, because it was unlocked
        // first.
        assertTrue(grid(main.get()).contains(sample));
    }

    @Test
    public void aLockedNoteOpenedFromItsReminderAsksForThePin() {
        // The PIN goes straight into preferences and the locked note straight into the database,
        // so the reminder screen is the first screen to load it. The intent passes the generated
        // noteid as an int.
        prefs().edit().putString("pin", "2468").commit();
        Note note = new Note();
        note.content = "bank code";
        note.locked = true;
        DBManager.getIntance(org.robolectric.RuntimeEnvironment.getApplication()).addNote(note);
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.gs.stickit.activity.AlarmNoteActivity.class)
                .putExtra("id", note.noteid.intValue()).putExtra("reminder", true);
        Activity screen = Robolectric.buildActivity(com.gs.stickit.activity.AlarmNoteActivity.class, open).setup().get();
        settle();
        StickyView sticky = screen.findViewById(R.id.note_view);
        // The locked note's text field must be GONE and its lock indicator must begin with the
        // locked-note string. Tapping the indicator must start AuthenticationActivity.
        assertTrue(sticky.mLockIndicator.getText().toString().startsWith(screen.getString(R.string.locked_note)));
        assertEquals(View.GONE, sticky.mNoteEditContent.getVisibility());
        sticky.mLockIndicator.performClick();
        assertEquals(AuthenticationActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /**
     * Opens authentication through the lock menu item, types the PIN and confirms through the
     * field's tag view, then relays only the result code to the main screen. The return value is
     * the static NoteItActivity.sUnlocked, read after settle, so it reflects the state once the
     * main screen has handled that result.
     */
    private static boolean unlock(ActivityController<NoteItActivity> main, String entered) {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_lock_note));
        Intent ask = nextStarted(main.get());
        assertEquals(AuthenticationActivity.class.getName(), ask.getComponent().getClassName());
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, ask).setup().get();
        EditText pin = findView(auth.getWindow().getDecorView(), EditText.class);
        pin.setText(entered);
        ((View) pin.getTag()).performClick();
        shadowOf(main.get()).receiveResult(ask, shadowOf(auth).getResultCode(), null);
        settle();
        return NoteItActivity.sUnlocked;
    }
}
