/*
 * Drives the note editor, the note pager and the grid's long-press options on the main screen
 * under Robolectric, checking each step against DBManager and the grid's texts. Helpers open the
 * editor from the add button, fetch a screen's StickyView, relay a finished screen's result to the
 * main screen by hand and find a grid cell by its text. request posts the colour or labels message
 * to a StickyView's handler, as its taps do. Finished screens report the note they touched through
 * the addednoteid, updatednoteid and deletednoteid extras, which the tests use to load the stored
 * note.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gs.stickit.activity.NewNoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

/** Jobs 2-4: a new note, the note pager, and the grid's long-press options. */
public class NotesTest extends AppTestCase {

    /**
     * Taps the main screen's add button and builds whatever activity it started, failing unless
     * that is NewNoteActivity.
     */
    private static NewNoteActivity newNote(ActivityController<NoteItActivity> main) {
        main.get().findViewById(R.id.add_note).performClick();
        Intent intent = nextStarted(main.get());
        assertEquals(NewNoteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewNoteActivity.class, intent).setup().get();
    }

    private static StickyView sticky(Activity activity) {
        return activity.findViewById(R.id.note_view);
    }

    /**
     * Hands the finished screen's result code and data to the main screen, using the screen's own
     * start intent as the request, then settles so the main screen can reload.
     */
    private static void back(ActivityController<NoteItActivity> main, Activity from) {
        shadowOf(main.get()).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    @Test
    public void newNoteIsStoredAndShownFirst() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        NewNoteActivity editor = newNote(main);
        sticky(editor).mNoteEditContent.setText("Buy milk");
        editor.findViewById(R.id.save).performClick();
        settle();
        assertTrue(editor.isFinishing());
        // The new id comes from the addednoteid extra. Once the result reaches the main screen,
        // the new note must be first in the grid.
        int id = shadowOf(editor).getResultIntent().getIntExtra("addednoteid", -1);
        assertEquals("Buy milk", DBManager.getIntance(editor).getNote(id).content);
        back(main, editor);
        assertEquals("Buy milk", grid(main.get()).get(0));
    }

    @Test
    public void emptyNoteIsDiscarded() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        NewNoteActivity editor = newNote(main);
        // Saving an empty editor must finish with RESULT_CANCELED and a toast, leaving the two
        // sample notes as the only stored ones.
        editor.findViewById(R.id.save).performClick();
        settle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.empty_note_discarded), ShadowToast.getTextOfLatestToast());
        assertEquals(2, DBManager.getIntance(editor).getAllNotes().size());
    }

    @Test
    public void backWithTextAsksWhetherToSave() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        NewNoteActivity kept = newNote(main);
        sticky(kept).mNoteEditContent.setText("Keep me");
        // Back with unsaved text opens a save dialog: positive stores the note, negative drops it,
        // and both finish the editor.
        kept.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertTrue(kept.isFinishing());
        NewNoteActivity dropped = newNote(main);
        sticky(dropped).mNoteEditContent.setText("Drop me");
        dropped.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dropped.isFinishing());
        java.util.List<String> stored = new java.util.ArrayList<>();
        for (Note note : DBManager.getIntance(kept).getAllNotes()) stored.add(note.content);
        assertTrue(stored.contains("Keep me"));
        assertFalse(stored.contains("Drop me"));
    }

    @Test
    public void theFontSizeScreenResizesTheEditorAtOnce() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        NewNoteActivity editor = newNote(main);
        FontSizeSelectionActivity sizes = Robolectric.buildActivity(FontSizeSelectionActivity.class,
                new Intent(editor, FontSizeSelectionActivity.class)).setup().get();
        android.widget.SeekBar slider = findView(sizes.getWindow().getDecorView(), android.widget.SeekBar.class);
        // Progress counts up from MIN_SIZE, so progress 30 - MIN_SIZE stores 30 under
        // fontsizevalue and must resize the already-open editor. getTextSize is in pixels, so 30
        // becomes 60 px at density 2, within a 0.5 px tolerance.
        slider.setProgress(30 - FontSizeSelectionActivity.MIN_SIZE);
        assertEquals(30, prefs().getInt("fontsizevalue", 0));
        float density = editor.getResources().getDisplayMetrics().density;
        assertEquals(30 * density, sticky(editor).mNoteEditContent.getTextSize(), 0.5f);
    }

    @Test
    public void sharedTextPrefillsTheEditor() {
        prefs().edit().putBoolean("tos_accepted", true).commit();
        // The SEND intent addressed by class name must resolve through the package manager, and
        // its EXTRA_TEXT becomes the editor content. Terms are accepted first so the editor stays
        // open.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from the web");
        share.setClassName("com.gs.stickit", NewNoteActivity.class.getName());
        assertNotNull(share.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()));
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, share).setup().get();
        assertEquals("from the web", sticky(editor).mNoteEditContent.getText().toString());
    }

    @Test
    public void withoutTermsTheEditorExplainsAndCloses() {
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        // Without tos_accepted the dialog appears only once the main looper runs, and it must show
        // the accept_tos_main message. Confirming it finishes the editor.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.accept_tos_main),
                ((android.widget.TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void colourAndLabelsOfANewNote() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        // The selected label is reset to 0 before the editor opens. The saved note is then
        // expected to carry just the label chosen in the dialog.
        prefs().edit().putInt("label", 0).commit();
        NewNoteActivity editor = newNote(main);
        StickyView view = sticky(editor);
        // Message 6 opens the colour picker. The third swatch stores colorid 2, and color6 stores
        // 5 in the long-press test, so swatch n maps to id n-1.
        request(view, 6);
        shownColorPicker().findViewById(R.id.color3).performClick();
        assertEquals(2, prefs().getInt("colorid", 0));

        // labels: check Work and Personal, uncheck Work again
        request(view, 10);
        ListView labels = shownDialog().getListView();
        int work = labelIndex(labels, "Work"), personal = labelIndex(labels, "Personal");
        // Each item click toggles one row: Work on, Personal on, Work off. That leaves the tag
        // line as #Personal followed by a space.
        labels.performItemClick(labels, work, work);
        labels.performItemClick(labels, personal, personal);
        labels.performItemClick(labels, work, work);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("#Personal ", view.mTags.getText().toString());

        view.mNoteEditContent.setText("Call Ann");
        editor.findViewById(R.id.save).performClick();
        settle();
        Note saved = DBManager.getIntance(editor).getNote(shadowOf(editor).getResultIntent().getIntExtra("addednoteid", -1));
        // The stored note must keep colour 2 and exactly one folder, Personal's id.
        assertEquals(2, saved.colorid);
        assertEquals(1, saved.folders.size());
        assertEquals(labelId("Personal"), (int) saved.folders.get(0));
    }

    /**
     * Compares each adapter item's string form to the name exactly and returns its position,
     * failing if none matches.
     */
    private static int labelIndex(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) return i;
        }
        throw new AssertionError(name);
    }

    /**
     * Reads the static label list on the main screen's DBManager, so only labels loaded there can
     * be found.
     */
    private static int labelId(String name) {
        for (Label label : NoteItActivity.mDbManager.mTagsList) {
            if (label.name.equals(name)) return label.id;
        }
        throw new AssertionError(name);
    }

    /**
     * Returns the root view that holds the color1 swatch, so the other swatches can be looked up
     * from it.
     */
    private static android.view.View shownColorPicker() {
        return shownDialog().findViewById(R.id.color1).getRootView();
    }

    /** A note's cell in the grid, by its text. */
    static android.view.View cell(NoteItActivity main, String text) {
        // grid is called for its effect only, and its list is ignored.
        grid(main);
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        // Only the RecyclerView's laid-out children are searched, so a note scrolled out of view
        // is not found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.view.View cell = grid.getChildAt(i);
            if (text.equals(((android.widget.TextView) cell.findViewById(R.id.note_snippet)).getText().toString())) return cell;
        }
        throw new AssertionError(text);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void noteEditedInThePagerIsSaved() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);
        grid(main.get());
        cell(main.get(), sample).performClick();
        Intent open = nextStarted(main.get());
        NoteViewActivity pager = Robolectric.buildActivity(NoteViewActivity.class, open).setup().get();
        settle();
        assertEquals(sample, pager.currentNote.text);
        StickyView page = currentPage(pager);
        assertEquals(sample, page.mNoteEditContent.getText().toString());
        assertTrue(page.getHeight() > page.getResources().getDisplayMetrics().heightPixels / 2);
        assertTrue(onScreen(page.findViewById(R.id.save)));
        page.mNoteEditContent.setText("Edited sample");
        page.findViewById(R.id.save).performClick();
        settle();
        // The pager reports the edited note as updatednoteid, which must equal the id it was
        // opened with.
        int id = shadowOf(pager).getResultIntent().getIntExtra("updatednoteid", -1);
        assertEquals(open.getIntExtra("id", 0), id);
        // The database write is awaited with waitFor rather than read at once.
        waitFor(() -> "Edited sample".equals(DBManager.getIntance(pager).getNote(id).content));
        back(main, pager);
        assertTrue(grid(main.get()).contains("Edited sample"));
    }

    @Test
    public void noteDeletedInThePagerGoesToTheTrash() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String features = main.get().getString(R.string.sample_sticky_features);
        grid(main.get());
        cell(main.get(), features).performClick();
        NoteViewActivity pager = Robolectric.buildActivity(NoteViewActivity.class, nextStarted(main.get())).setup().get();
        settle();
        // Delete confirms through a framework AlertDialog rather than the AppCompat one used
        // elsewhere, so its button is taken from ShadowDialog's latest dialog.
        pager.findViewById(R.id.delete).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(pager.isFinishing());
        int id = shadowOf(pager).getResultIntent().getIntExtra("deletednoteid", -1);
        back(main, pager);
        assertFalse(grid(main.get()).contains(features));
        // The deletednoteid must appear among the trashed notes.
        assertTrue(DBManager.getIntance(pager).loadTrash().stream().anyMatch(n -> Objects.equals(n.noteid, id)));
    }

    @Test
    public void aNewNoteInThePagerExportsAndKeepsItsReminder() {
        launchWithSamples();
        // The pager is built with no intent extras, which gives a blank new note, so exporting
        // must send empty data.
        NoteViewActivity pager = Robolectric.buildActivity(NoteViewActivity.class).setup().get();
        settle();
        pager.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.export_image));
        assertEquals("", shadowOf(pager).getNextStartedActivityForResult().intent.getStringExtra("data"));

        java.util.ArrayList<android.view.View> reminder = new java.util.ArrayList<>();
        pager.findViewById(R.id.note_list).findViewsWithText(reminder, pager.getString(R.string.reminder),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        reminder.get(0).performClick();
        settle();
        Intent editor = shadowOf(pager).getNextStartedActivityForResult().intent;
        // The reminder editor's reply is faked with a time 3600000 ms (one hour) ahead and
        // reminderenabled set to 1. The saved note must carry that exact time.
        long at = System.currentTimeMillis() + 3600000L;
        shadowOf(pager).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("reminder", at).putExtra("reminderenabled", 1));
        settle();
        StickyView page = (StickyView) ((android.view.ViewGroup) pager.findViewById(R.id.note_list)).getChildAt(0);
        page.mNoteEditContent.setText("Call back");
        page.findViewById(R.id.save).performClick();
        settle();
        assertTrue(DBManager.getIntance(pager).getAllNotes().stream()
                .anyMatch(n -> "Call back".equals(n.content) && n.remindertime == at));
    }

    /**
     * ViewPager keeps neighbouring pages as children too, so the page whose text equals the
     * pager's current note is picked, failing if none does.
     */
    private static StickyView currentPage(NoteViewActivity pager) {
        android.support.v4.view.ViewPager list = pager.findViewById(R.id.note_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            StickyView page = (StickyView) list.getChildAt(i);
            if (page.mNoteEditContent.getText().toString().equals(pager.currentNote.text)) return page;
        }
        throw new AssertionError("no page");
    }

    @Test
    public void longPressColourCopyAndDelete() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);
        String features = main.get().getString(R.string.sample_sticky_features);
        grid(main.get());
        cell(main.get(), sample).performLongClick();
        shownDialog().findViewById(R.id.color).performClick();
        shownColorPicker().findViewById(R.id.color6).performClick();
        // The note is found in the main screen's cached list by its text, so its id can be used to
        // read the stored colour.
        Note note = NoteItActivity.mDbManager.mNotesList.stream().filter(n -> n.content.equals(sample)).findFirst().get();
        assertEquals(5, DBManager.getIntance(main.get()).getNote(note.noteid).colorid);

        cell(main.get(), sample).performLongClick();
        shownDialog().findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(sample, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting the second sample must show the moved-to-trash toast, leave only the first
        // sample in the grid and add one trash entry.
        cell(main.get(), features).performLongClick();
        shownDialog().findViewById(R.id.delete).performClick();
        settle();
        assertEquals(main.get().getString(R.string.notes_moved_to_trash), ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList(sample), grid(main.get()));
        assertEquals(1, DBManager.getIntance(main.get()).loadTrash().size());
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, draining the main looper each time, so it waits
     * about 10000 ms at most. The final assert turns a timeout into a test failure.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A request of the note view to its screen, as its colour (6) and labels (10) taps send. */
    static void request(StickyView view, int what) {
        // The message carries the current text as its obj and goes to the view's own handler.
        // Idling the main looper delivers it before the test continues.
        android.os.Message.obtain(view.mHandler, what, view.mNoteEditContent.getText().toString()).sendToTarget();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
