package com.gs.stickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gs.stickit.activity.WebViewActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user would on a fresh device with mounted storage: the singletons and caches
 * of an earlier test are dropped, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field local = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        // FileProvider keeps the paths of the first data folder it served
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        DBManager.mDBManager = null;
        NoteItActivity.mDbManager = null;
        NoteItActivity.sUnlocked = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_FILE, 0);
    }

    /** Lets DBManager's loading thread finish and the main thread deliver what it posted. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<NoteItActivity> launch() {
        ActivityController<NoteItActivity> main = Robolectric.buildActivity(NoteItActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return main;
    }

    /** The first start: terms accepted (as the user taps Accept) and the storage prompt cancelled. */
    static ActivityController<NoteItActivity> launchWithSamples() {
        prefs().edit().putBoolean("tos_accepted", true).commit();
        ActivityController<NoteItActivity> main = launch();
        press(AlertDialog.BUTTON_NEGATIVE);
        settle();
        return main;
    }

    static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void press(int button) {
        Button b = shownDialog().getButton(button);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the grid's notes, in order. */
    static List<String> grid(Activity main) {
        RecyclerView grid = main.findViewById(R.id.recyclerview);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 10000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((android.widget.TextView) grid.getChildAt(i).findViewById(R.id.note_snippet)).getText().toString());
        }
        return texts;
    }

    /** Whether a view is shown with its whole width on the screen. */
    static boolean onScreen(android.view.View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.isShown() && view.getWidth() > 0 && at[0] >= 0
                && at[0] + view.getWidth() <= view.getResources().getDisplayMetrics().widthPixels;
    }

    /** The first view under root, depth first, of the given type. */
    static <T extends android.view.View> T findView(android.view.View root, Class<T> type) {
        return findView(root, type, view -> true);
    }

    /** The first view under root, depth first, of the given type that passes the test. */
    static <T extends android.view.View> T findView(android.view.View root, Class<T> type,
            java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static boolean isTermsPage(Intent intent) {
        return intent != null && intent.getComponent().getClassName().equals(WebViewActivity.class.getName())
                && intent.getBooleanExtra("tos", false);
    }
}
