/*
 * Drives the export and QR screens under Robolectric and checks what they produce. It covers a
 * note rendered to a PNG that is shared through a content URI and saved, and a note's QR code that
 * ZXing decodes back to the same text. It also covers camera frames built from QR payloads, whose
 * scanned results are classified and acted on. scan feeds a synthetic NV21 frame from frame into
 * the scanner's camera callback, follows the intent it starts and returns the set-up result
 * screen, so each scan test begins there. decode turns an on-screen bitmap back into text.
 */
package com.gs.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.gs.stickit.activity.ExportStickyToImageActivity;
import com.gs.stickit.activity.NewNoteActivity;
import com.gs.stickit.activity.QrScanResultActivity;
import com.gs.stickit.activity.QrScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** Jobs 9 and 10: a note as an image; QR codes made from notes and read by the camera. */
public class ExportQrTest extends AppTestCase {

    @Test
    public void noteExportedAsAPngAndSharedAsAContentUri() throws Exception {
        // The export screen is built straight from an intent carrying the note text and colour id,
        // without going through the grid. The shown text is trimmed before comparison, so
        // surrounding whitespace in the layout does not matter.
        Intent export = new Intent(RuntimeEnvironment.getApplication(), ExportStickyToImageActivity.class)
                .putExtra("data", "Picnic at noon").putExtra("colorid", 2);
        ExportStickyToImageActivity screen = Robolectric.buildActivity(ExportStickyToImageActivity.class, export).setup().get();
        assertEquals("Picnic at noon", ((TextView) screen.findViewById(R.id.note_content)).getText().toString().trim());

        // Share wraps the real SEND intent in a chooser, so the inner intent is unwrapped from
        // EXTRA_INTENT and the image URI from its EXTRA_STREAM.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent chooser = nextStarted(screen);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.gs.stickit", image.getAuthority());
        // The file is found under files/share by the URI's last path segment, so this relies on
        // the content URI naming the file by that segment. A non-empty file that BitmapFactory can
        // decode shows a real image was written.
        File file = new File(new File(screen.getFilesDir(), "share"), image.getLastPathSegment());
        assertTrue(file.length() > 0);
        Bitmap png = android.graphics.BitmapFactory.decodeFile(file.getPath());
        assertNotNull(png);

        // Save reports its destination in a toast, and only the path suffix is checked, so the
        // storage root in front of it may vary.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith("Pictures/Sticky Notes"));
    }

    /**
     * Reads every pixel row by row, with the stride equal to the width, into ARGB ints and wraps
     * them as a luminance source for MultiFormatReader. If no barcode is found, decode throws,
     * which fails the calling test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void noteConvertedToAQrCodeThatReadsBack() throws Exception {
        ActivityController<NoteItActivity> main = launchWithSamples();
        Note note = new Note();
        // The text mixes Cyrillic, an em dash, a curly apostrophe, an accented letter and an
        // emoji, so the round trip shows non-ASCII characters survive QR encoding and decoding.
        note.content = "Купить хлеб и молоко — 2 л, Zoë’s café ☕";
        DBManager.getIntance(main.get()).addNote(note);
        // The note was written to the database behind the running screen, so a pause/resume cycle
        // and settle come before its cell is looked up in the grid.
        main.pause().resume();
        settle();
        NotesTest.cell(main.get(), note.content).performLongClick();
        shownDialog().findViewById(R.id.convert_qr).performClick();
        // Searching for an ImageView whose drawable is a BitmapDrawable picks the rendered QR
        // image out of the dialog's other views.
        ImageView qr = findView(shownDialog().getWindow().getDecorView(), ImageView.class,
                image -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(note.content, decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    /** The camera's next preview frame (NV21) shows this code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is a square of height by height in the frame's leftmost columns, and columns at
        // or beyond height stay white. A 640x480 preview, for example, gets a 480x480 code in
        // columns 0 to 479.
        BitMatrix code = new com.google.zxing.MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 holds a full-size Y plane followed by interleaved V/U samples at quarter
        // resolution, so it needs width*height*3/2 bytes: 640x480 gives 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the V/U half carries no colour and the picture is
        // pure luminance.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the Y plane is written, with dark modules at 0 and everything else at 255,
                // the strongest contrast the binarizer can get.
                boolean dark = x < height && code.get(x, y);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    private static QrScanResultActivity scan(String text) throws Exception {
        // CAMERA is granted before setup so the scanner can open its camera while it is being
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrScannerActivity> scanner = Robolectric.buildActivity(QrScannerActivity.class).setup();
        // The camera sits in the private mCamera field and is read by reflection, because its
        // preview callback must be fired on that exact instance.
        java.lang.reflect.Field opened = QrScannerActivity.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(scanner.get());
        // The frame is sized from the camera's configured preview size, so its byte count matches
        // what the callback receives.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        // The scanner keeps its decode in the static mResult and starts the result screen with the
        // text in the "result" extra. Both are checked before that screen is built from the same
        // intent.
        assertEquals(text, QrScannerActivity.mResult.getText());
        Intent show = nextStarted(scanner.get());
        assertEquals(text, show.getStringExtra("result"));
        return Robolectric.buildActivity(QrScanResultActivity.class, show).setup().get();
    }

    @Test
    public void scannedVCardIsShownAsAContactAndMakesASticky() throws Exception {
        // Terms acceptance is stored first, because the editor opened later from this result
        // otherwise shows the terms dialog and closes, as the terms test in NotesTest checks.
        prefs().edit().putBoolean("tos_accepted", true).commit();
        QrScanResultActivity result = scan("BEGIN:VCARD\nVERSION:3.0\nN:Doe;Jane\nTEL:+15550100\nEND:VCARD");
        assertEquals(result.getString(R.string.contact), ((TextView) result.findViewById(R.id.result_type_text)).getText().toString());
        String shown = ((TextView) result.findViewById(R.id.result_txt)).getText().toString();
        // For a version 3.0 card with a structured N field, the shown text must contain the two N
        // parts in their stored order, joined by a space, plus the phone number.
        assertTrue(shown, shown.contains("Doe Jane") && shown.contains("+15550100"));

        // Create sticky must start NewNoteActivity, and the editor must open with exactly the
        // shown text.
        result.findViewById(R.id.create_sticky).performClick();
        Intent create = nextStarted(result);
        assertEquals(NewNoteActivity.class.getName(), create.getComponent().getClassName());
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, create).setup().get();
        StickyView sticky = editor.findViewById(R.id.note_view);
        assertEquals(shown, sticky.mNoteEditContent.getText().toString());
        editor.findViewById(R.id.save).performClick();
        settle();
        // The editor's result is handed back by hand, since Robolectric does not deliver results
        // between built activities. The result screen must then finish with RESULT_OK, and exactly
        // one stored note may hold the text.
        shadowOf(result).receiveResult(create, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(result.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals(1, DBManager.getIntance(editor).getAllNotes().stream().filter(n -> n.content.equals(shown)).count());
    }

    @Test
    public void scannedVCardWithOnlyAFullNameAddsItsEmail() throws Exception {
        // With no N field, the name must come from FN. Tapping the open area starts a
        // contact-insert intent whose first DATA row carries the email address.
        QrScanResultActivity result = scan("BEGIN:VCARD\nVERSION:4.0\nFN:Jane Doe\nEMAIL:jane@example.org\nEND:VCARD");
        String shown = ((TextView) result.findViewById(R.id.result_txt)).getText().toString();
        assertTrue(shown, shown.contains("Jane Doe") && shown.contains("jane@example.org"));
        result.findViewById(R.id.open_layout).performClick();
        java.util.ArrayList<android.content.ContentValues> rows = nextStarted(result)
                .getParcelableArrayListExtra(android.provider.ContactsContract.Intents.Insert.DATA);
        assertEquals("jane@example.org", rows.get(0).getAsString(android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS));
    }

    @Test
    public void scannedMailAndTextMessageOpenWithTheirFields() throws Exception {
        // A MATMSG payload becomes a mail intent with TO as the first EXTRA_EMAIL entry and SUB as
        // the subject.
        QrScanResultActivity mail = scan("MATMSG:TO:ann@example.org;SUB:Lunch;BODY:At noon;;");
        mail.findViewById(R.id.open_layout).performClick();
        Intent send = nextStarted(mail);
        assertEquals("ann@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Lunch", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // An SMSTO payload becomes an sms: URI holding the number, with the message text in the
        // sms_body extra.
        QrScanResultActivity sms = scan("SMSTO:5550100:Running late");
        sms.findViewById(R.id.open_layout).performClick();
        Intent text = nextStarted(sms);
        assertEquals("sms:5550100", text.getDataString());
        assertEquals("Running late", text.getStringExtra("sms_body"));
    }

    @Test
    public void scannedLinkIsShownAsAWebLink() throws Exception {
        QrScanResultActivity result = scan("https://example.org/menu");
        // An https URL is labelled with the literal text Web link rather than a string resource,
        // and the open area is shown.
        assertEquals("Web link", ((TextView) result.findViewById(R.id.result_type_text)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.open_layout).getVisibility());
    }
}
