/*
 * Runs the app's first start headless and narrates it. It launches the main activity with a
 * launcher intent, lets background work settle, then loops, printing each screen as text. When the
 * main screen has opened a WebViewActivity page, or an alert dialog is up, the next queued answer
 * is applied and the loop goes on; when answers run out, it saves a PNG of the current window and
 * stops. NATIVE graphics mode lets draw paint real pixels into the bitmap.
 */
package com.gs.stickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gs.stickit.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start (README): launches NoteItActivity as the launcher does, on a fresh app data folder,
 * and prints what the screen shows, writing a picture of it to target/start.png. It answers
 * nothing itself: the user's answers, if any, come in order from -Dstart.answers (the label of a
 * button or link, e.g. Accept,Cancel).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Answers still to give, taken from the head one at a time; start fills it before anything
     * launches.
     */
    private final Deque<String> mAnswers = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // start.answers is split on commas and blank entries are dropped, so "Accept, ,Cancel"
        // queues Accept then Cancel; an unset property queues nothing.
        for (String answer : System.getProperty("start.answers", "").split(",")) {
            if (!answer.trim().isEmpty()) mAnswers.add(answer.trim());
        }
        // the device: its shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<NoteItActivity> main = Robolectric.buildActivity(NoteItActivity.class, launch).setup();
        settle();
        Activity shown = main.get();
        while (true) {
            // Only a started WebViewActivity counts as a page to answer; any other started intent
            // is left alone, and the loop falls through to the dialog check.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(WebViewActivity.class.getName())) {
                ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, next).setup();
                settle();
                report(page.get());
                String answer = mAnswers.poll();
                // With no answer left, the page itself is pictured and the run ends.
                if (answer == null) {
                    draw(page.get());
                    return;
                }
                WebView web = AppTestCase.findView(page.get().getWindow().getDecorView(), WebView.class);
                // An answer label becomes a tos: link handed to the page's WebViewClient, so
                // Accept becomes tos:accept. The page's result code and data then go back to the
                // main activity, which is resumed before settling.
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tos:" + answer.toLowerCase());
                shadowOf(main.get()).receiveResult(next, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
                main.resume();
                settle();
                // A main activity that finishes here ends the run with nothing to picture.
                if (main.get().isFinishing()) {
                    System.out.println("The app closed.");
                    return;
                }
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing alert dialog is answered only while answers remain; with none left, the
            // loop ends below and pictures the dialog instead.
            if (dialog instanceof AlertDialog && dialog.isShowing() && !mAnswers.isEmpty()) {
                report(main.get());
                String answer = mAnswers.poll();
                press((AlertDialog) dialog, answer);
                settle();
                continue;
            }
            report(main.get());
            // Passing null makes draw picture the dialog's window, which sits in front of the
            // activity.
            draw(dialog != null && dialog.isShowing() ? null : main.get());
            return;
        }
    }

    /**
     * Clicks the first button whose text matches the label, ignoring case, trying positive, then
     * negative, then neutral. A label that matches no button throws, which ends the run with that
     * label in the message.
     */
    private static void press(AlertDialog dialog, String label) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().equalsIgnoreCase(label)) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    /** Lets the loading thread finish and the main thread catch up. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling the main looper with a 25 ms sleep give other threads about one
        // second to post work; the last idle runs whatever arrived during the final sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(Activity activity) {
        StringBuilder out = new StringBuilder("\n== " + activity.getClass().getSimpleName() + " ==\n");
        // Title and subtitle come from the support action bar, and only when one exists; a null
        // subtitle is left out.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            out.append("title: ").append(bar.getTitle()).append('\n');
            if (bar.getSubtitle() != null) out.append("subtitle: ").append(bar.getSubtitle()).append('\n');
        }
        if (activity instanceof WebViewActivity) {
            WebView web = AppTestCase.findView(activity.getWindow().getDecorView(), WebView.class);
            String url = shadowOf(web).getLastLoadedUrl();
            out.append("page: ").append(url).append('\n');
            // The page text is read from the asset named by the last segment of the loaded URL, so
            // a/b/page.html reads page.html. The \A delimiter reads the whole stream as one token,
            // and then the head, the tags and &nbsp; are stripped and blank lines collapsed.
            try (java.util.Scanner page = new java.util.Scanner(activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1)))) {
                out.append(page.useDelimiter("\\A").next().replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "")
                        .replaceAll("&nbsp;", " ").replaceAll("\n\\s*\n+", "\n").trim()).append('\n');
            } catch (java.io.IOException e) {
                out.append("(page not found)\n");
            }
        }
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        if (grid != null && grid.getAdapter() != null) {
            // The count comes from the adapter, but only the child views that were laid out are
            // listed, so the count can exceed the lines printed below it.
            out.append("notes in the grid: ").append(grid.getAdapter().getItemCount()).append('\n');
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView text = grid.getChildAt(i).findViewById(R.id.note_snippet);
                out.append("  - ").append(text.getText()).append('\n');
            }
        }
        ListView labels = activity.findViewById(R.id.tags_list);
        if (labels != null && labels.getAdapter() != null) {
            out.append("drawer labels:");
            for (int i = 0; i < labels.getAdapter().getCount(); i++) {
                // Each drawer entry prints as [name count].
                Label label = (Label) labels.getAdapter().getItem(i);
                out.append(" [").append(label.name).append(" ").append(label.notecount).append(']');
            }
            out.append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Title and message are looked up by the alert layout's ids, and text gives an empty
            // string when a view is absent. Only the positive and negative buttons are listed, and
            // only when visible.
            out.append("dialog: ").append(text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)))
                    .append(" | ").append(text(dialog.findViewById(android.R.id.message)));
            if (dialog instanceof AlertDialog) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) out.append(" [").append(button.getText()).append(']');
                }
            }
            out.append('\n');
        }
        System.out.print(out);
    }

    private static String text(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    /** A picture of the activity's window, or of the dialog in front of it. */
    private static void draw(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a null activity, the picture is taken of the latest dialog's window.
        View window = activity != null ? activity.getWindow().getDecorView() : dialog.getWindow().getDecorView();
        // A window that was never laid out has zero width, and a bitmap of zero width cannot be
        // created, so nothing is written.
        if (window.getWidth() == 0) return;
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The start.png property chooses the output path; PNG is lossless, so the quality value
        // 100 does not change the file.
        String path = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
