/*
 * Walks the first start and the main screen's everyday controls: the terms page, the storage
 * prompt, the sample notes, the labels drawer, sort order and the theme change. Tests launch
 * NoteItActivity through the base class, hand the results of started pages back by hand, and call
 * settle before reading the grid. A launch after freshProcess checks what is kept across restarts.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.gs.stickit.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** Job 1: the terms, the storage prompt, the sample notes, the labels drawer, sorting, themes. */
public class StartTest extends AppTestCase {

    /** Taps a link of the terms page the main screen opened, and hands its result back. */
    private static void answerTerms(ActivityController<NoteItActivity> main, String link) {
        // The WebView is reached by position, as the second child of the content view's first
        // child, so a change to the page layout breaks this lookup. The client must handle the
        // link (returning true) and finish the page; only its result code goes back to the main
        // screen, with no data.
        Intent terms = nextStarted(main.get());
        assertTrue(isTermsPage(terms));
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, terms).setup();
        WebView web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) page.get()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertTrue(page.get().isFinishing());
        shadowOf(main.get()).receiveResult(terms, shadowOf(page.get()).getResultCode(), null);
    }

    @Test
    public void declinedTermsCloseTheApp() {
        ActivityController<NoteItActivity> main = launch();
        answerTerms(main, "tos:decline");
        // Declining must finish the main screen and leave the terms unaccepted.
        assertTrue(main.get().isFinishing());
        assertFalse(WebViewActivity.isTOSAccepted(main.get()));
    }

    @Test
    public void acceptedTermsLeadToThePromptOnceThenTheSamples() throws Exception {
        ActivityController<NoteItActivity> main = launch();
        answerTerms(main, "tos:accept");
        // After resuming and settling, the main screen must still be open and showing the storage
        // prompt.
        main.resume();
        settle();
        assertFalse(main.get().isFinishing());
        AlertDialog prompt = shownDialog();
        assertNotNull(prompt);
        // Proceed asks the system, whose answer (denied) still brings the samples
        press(AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The system's answer is delivered by hand with request code 106 and both entries denied;
        // the samples must appear anyway, in the order sample then features.
        main.get().onRequestPermissionsResult(106, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(Arrays.asList(main.get().getString(R.string.sample_sticky_sample),
                main.get().getString(R.string.sample_sticky_features)), grid(main.get()));

        main.pause().stop().destroy();
        freshProcess();
        ActivityController<NoteItActivity> again = launch();
        // After a restart, neither the terms page nor the prompt comes back, and the two samples
        // remain.
        assertNull(nextStarted(again.get()));
        assertNull(shownDialog());
        assertEquals(2, grid(again.get()).size());
    }

    @Test
    public void drawerCountsAndFiltersByLabel() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        ListView labels = main.get().findViewById(R.id.tags_list);
        StringBuilder drawer = new StringBuilder();
        int work = -1;
        for (int i = 0; i < labels.getAdapter().getCount(); i++) {
            Label label = (Label) labels.getAdapter().getItem(i);
            drawer.append(label.name).append(' ').append(label.notecount).append(',');
            if (label.name.equals("Work")) work = i;
        }
        // Each label prints as name and count. The samples give All 2, Personal 1 and Work 1, and
        // the other labels 0.
        assertEquals("All 2,Inspiration 0,Personal 1,ToDo 0,Work 1,", drawer.toString());

        // Tapping Work narrows the grid to the features note, shows "Work - 1" as the subtitle,
        // and stores that row's item id under label.
        labels.performItemClick(null, work, 0);
        settle();
        assertEquals(Arrays.asList(main.get().getString(R.string.sample_sticky_features)), grid(main.get()));
        assertEquals("Work - 1", main.get().getSupportActionBar().getSubtitle());
        assertEquals(labels.getAdapter().getItemId(work), prefs().getInt("label", 0));
    }

    @Test
    public void sortOrdersTheGridAndIsKept() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        Note old = new Note();
        old.content = "Apple";
        old.colorid = 7;
        // Apple has created time 1000 and color 7. Sort option 3 must put it first and option 0
        // last, and option 3 is stored under sort_option.
        old.created = 1000L;
        DBManager.getIntance(main.get()).addNote(old);
        main.get().findViewById(R.id.sort_note).performClick();
        AlertDialog sort = shownDialog();
        sort.getListView().performItemClick(null, 3, 3);
        settle();
        String features = main.get().getString(R.string.sample_sticky_features);
        String sample = main.get().getString(R.string.sample_sticky_sample);
        assertEquals(Arrays.asList("Apple", sample, features), grid(main.get()));
        assertEquals(3, prefs().getInt("sort_option", 1));

        main.get().findViewById(R.id.sort_note).performClick();
        shownDialog().getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals(Arrays.asList(sample, features, "Apple"), grid(main.get()));

        main.pause().stop().destroy();
        freshProcess();
        // The last chosen order is expected back after a restart.
        assertEquals(Arrays.asList(sample, features, "Apple"), grid(launch().get()));
    }

    @Test
    public void changeThemeRestartsInTheNextTheme() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_change_theme));
        // Changing the theme finishes the screen, stores theme 1 in place of the default 0, and
        // restarts NoteItActivity with ad set to false.
        assertTrue(main.get().isFinishing());
        assertEquals(1, prefs().getInt("theme", 0));
        Intent restart = nextStarted(main.get());
        assertEquals(NoteItActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.getBooleanExtra("ad", true));
        NoteItActivity next = Robolectric.buildActivity(NoteItActivity.class, restart).setup().get();
        android.util.TypedValue primary = new android.util.TypedValue();
        next.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // The restarted activity's colorPrimary must resolve to 0xFF42A5F5.
        assertEquals(0xFF42A5F5, primary.data);
    }
}
