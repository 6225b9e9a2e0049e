/*
 * Robolectric tests for the search suggestions, importing notes from the older app's content
 * provider, the remove-ads purchase, the rate-us prompt and which export fonts are free.
 * Suggestions are read by querying the app's search provider straight through the content
 * resolver. Import tests register the older app's StickyProvider, or leave it unregistered, and
 * follow the dialogs opened from the menu. Purchase tests add owned purchases to
 * BillingClient.sOwnedPurchases, which is cleared after every test, then restart the app with
 * freshProcess to check what persists in preferences.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.gs.stickit.activity.IAPActivity;
import com.gs.stickit.activity.ManageLabelsActivity;
import com.gs.stickit.oldapp.StickyProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** Jobs 14-16: remove ads, search, and the import from the older app. */
public class SearchImportIapTest extends AppTestCase {

    @After
    public void storeForgetsPurchases() {
        // The owned purchases list is static, so it is emptied after every test and no purchase
        // carries over into the next one.
        BillingClient.sOwnedPurchases.clear();
    }

    private static Cursor suggest(String typed) {
        // The path is SearchManager.SUGGEST_URI_PATH_QUERY under the app's search authority; the
        // typed text is passed as the single selection argument.
        Uri uri = Uri.parse("content://com.gs.stickit.search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{typed}, null);
    }

    @Test
    public void aSuggestionOpensItsNote() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        String sample = main.get().getString(R.string.sample_sticky_sample);
        Cursor found = suggest("sample note");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals(sample, found.getString(found.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The suggestion's intent data is the value the search system would hand to
        // SearchResultsActivity.
        String id = found.getString(found.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

        Intent chosen = new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(id));
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, chosen).setup().get();
        Intent open = nextStarted(results);
        NoteViewActivity pager = Robolectric.buildActivity(NoteViewActivity.class, open).setup().get();
        assertEquals(sample, pager.currentNote.text);
    }

    @Test
    public void lockedNotesAreSuggestedOnlyWhileShown() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        Note secret = new Note();
        secret.content = "secret plan";
        secret.locked = true;
        DBManager.getIntance(main.get()).addNote(secret);
        assertEquals(0, suggest("secret").getCount());
        // Once the main screen counts as unlocked, the locked note is suggested as well.
        NoteItActivity.sUnlocked = true;
        assertEquals(1, suggest("secret").getCount());
    }

    /**
     * Chooses import from the menu, presses the positive button of the first dialog and returns
     * the dialog shown next.
     */
    private static AlertDialog importFromMenu(ActivityController<NoteItActivity> main) {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
        press(AlertDialog.BUTTON_POSITIVE); // continue
        return shownDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importReplacesTheNotesWithTheOlderAppsOnes() {
        // Registers the older app's provider under its authority, so the import can find it.
        StickyProvider old = Robolectric.setupContentProvider(StickyProvider.class, "com.gs.stickit.stickyprovider");
        for (String text : new String[]{"old one", "old two", "old three"}) oldNote(old, text);
        ActivityController<NoteItActivity> main = launchWithSamples();
        AlertDialog found = importFromMenu(main);
        assertTrue(message(found).startsWith("Found 3 stickies"));
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(main.get().getString(R.string.import_successful), message(shownDialog()));
        // Three notes after import: the samples on the main screen were replaced, not kept next to
        // the imported ones.
        assertEquals(3, DBManager.getIntance(main.get()).getAllNotes().size());
        assertTrue(grid(main.get()).containsAll(Arrays.asList("old one", "old two", "old three")));

        // a second import counts the older app's notes anew
        press(AlertDialog.BUTTON_POSITIVE);
        oldNote(old, "old four");
        assertTrue(message(importFromMenu(main)).startsWith("Found 4 stickies"));
    }

    /**
     * Inserts one row straight into the older app's provider, with colour 2, no reminder and fixed
     * times.
     */
    private static void oldNote(StickyProvider old, String text) {
        ContentValues row = new ContentValues();
        row.put("content", text);
        row.put("customiconfilename", 0);
        row.put("lastmodified", 1000L);
        row.put("remindertime", -1L);
        row.put("reminderenabled", 0);
        row.put("colorid", 2);
        row.put("createdtime", 1000L);
        old.insert(Uri.parse("content://com.gs.stickit.stickyprovider/notes"), row);
    }

    @Test
    public void importSaysWhatIsMissing() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        // With no provider registered, the import asks for the older app to be upgraded.
        assertEquals(main.get().getString(R.string.upgrade_old_sticky), message(importFromMenu(main)));
        press(AlertDialog.BUTTON_POSITIVE);
        Robolectric.setupContentProvider(StickyProvider.class, "com.gs.stickit.stickyprovider");
        assertEquals(main.get().getString(R.string.no_stickies_found), message(importFromMenu(main)));
        // Neither failed import changes the two sample notes.
        assertEquals(2, grid(main.get()).size());
    }

    private static IAPActivity iap(ActivityController<NoteItActivity> main) {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove_ads));
        // The purchase screen is built from the intent the main screen started.
        IAPActivity screen = Robolectric.buildActivity(IAPActivity.class, nextStarted(main.get())).setup().get();
        settle();
        return screen;
    }

    @Test
    public void buyingEndsUnpaidAndRestoreFindsNoPurchase() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        IAPActivity screen = iap(main);
        assertEquals("Price: US$1.99", ((TextView) screen.findViewById(R.id.price)).getText().toString());
        screen.findViewById(R.id.buy).performClick();
        settle();
        // With no owned purchase, buying leaves iap_complete false and the screen stays open.
        assertFalse(prefs().getBoolean("iap_complete", false));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.restore).performClick();
        settle();
        assertEquals(screen.getString(R.string.purchase_verify_failed), message(shownDialog()));
        // The banner is still shown in the first ad holder.
        assertTrue(hasBanner(main.get().findViewById(R.id.ad_holder_1)));
    }

    /**
     * Looks only at direct children of the holder for an AdView.
     */
    private static boolean hasBanner(ViewGroup holder) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    @Test
    public void aCompletedPurchaseRemovesTheAds() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        IAPActivity screen = iap(main);
        // the store has granted this user the upgrade (set by the test alone)
        Purchase bought = new Purchase("remove_ads_upgrade", "token-1", Purchase.PurchaseState.PURCHASED);
        // This purchase is in the owned list when buy is pressed.
        BillingClient.sOwnedPurchases.add(bought);
        screen.findViewById(R.id.buy).performClick();
        settle();
        assertTrue(prefs().getBoolean("iap_complete", false));
        assertTrue(bought.isAcknowledged());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The purchase screen's result is handed to the main screen, which then finishes.
        shadowOf(main.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        assertTrue(main.get().isFinishing());

        // the next start keeps the purchase and shows no banner; export offers every font
        main.pause().stop().destroy();
        // Simulates a new process start; a reflection failure fails the test as an AssertionError.
        freshProcessQuietly();
        ActivityController<NoteItActivity> again = launch();
        assertTrue(prefs().getBoolean("iap_complete", false));
        ManageLabelsActivity labels = Robolectric.buildActivity(ManageLabelsActivity.class).setup().get();
        assertFalse(hasBanner(labels.findViewById(R.id.label_ad_holder)));
        FontStyleAdapter fonts = new FontStyleAdapter(again.get());
        // The adapter's paid flag is set from the stored preference, as it stays true across the
        // restart.
        fonts.mPaid = prefs().getBoolean("iap_complete", false);
        // With the purchase, the last font is enabled too.
        assertTrue(fonts.isEnabled(Constants.FONTS.length - 1));
    }

    private void freshProcessQuietly() {
        try {
            freshProcess();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rateUsOpensTheStoreAndTheRatingIsAskedAtMostEvery48Hours() {
        ActivityController<NoteItActivity> main = launchWithSamples();
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_rateus));
        Intent store = nextStarted(main.get());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gs.stickit", store.getDataString());

        // from the next start on, the rating is asked for, then not again within 48 hours
        main.pause().stop().destroy();
        freshProcessQuietly();
        // The first start after the rate-us prompt stores when the rating was asked for.
        launch().pause().stop().destroy();
        long asked = prefs().getLong("rating_reminder", -1);
        assertTrue(asked > 0);
        freshProcessQuietly();
        launch().pause().stop().destroy();
        // A start within 48 hours leaves the stored time unchanged.
        assertEquals(asked, prefs().getLong("rating_reminder", -1));
        // 172800000 ms is 48 hours; moving the stored time back 48 hours and 1 ms makes the next
        // start ask again.
        prefs().edit().putLong("rating_reminder", asked - 172800001L).commit();
        freshProcessQuietly();
        launch();
        assertTrue(prefs().getLong("rating_reminder", -1) >= asked);
    }

    @Test
    public void unpaidExportOffersTheFirstFontsOnly() {
        FontStyleAdapter fonts = new FontStyleAdapter(RuntimeEnvironment.getApplication());
        fonts.mPaid = false;
        // Font indices start at 0, so indices 0 to FREE_FONTS - 1 are enabled unpaid and
        // FREE_FONTS is the first disabled one.
        assertTrue(fonts.isEnabled(FontStyleAdapter.FREE_FONTS - 1));
        assertFalse(fonts.isEnabled(FontStyleAdapter.FREE_FONTS));
    }
}
