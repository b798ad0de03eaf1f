/*
 * Exercises ResultActivity opened with a fixed recognised text: sharing, round trips through
 * EditActivity, and saving through the save dialog and a CREATE_DOCUMENT request. The save helper
 * answers that request with a file in the cache folder and waits until the background write has
 * finished, so the tests can read back what was written. The format chosen in one save is expected
 * to be preselected in the next dialog.
 */
package com.sysafen.scan.ocr;

import static com.sysafen.scan.ocr.OcrRecognitionTest.await;
import static com.sysafen.scan.ocr.OcrRecognitionTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.idevsze.office.scanner.R;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sysafen.scan.ui.ocr.EditActivity;
import com.sysafen.scan.ui.ocr.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Result screen: share, edit and save as .txt or .pdf. */
@RunWith(RobolectricTestRunner.class)
public class OcrResultTest {
    private static final String TEXT = "Invoice 2024\ntotal 42";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Supplies the text through extra_result, the same extra the OCR screen fills when it opens
     * this screen.
     */
    private ResultActivity open() {
        Intent intent = new Intent(app, ResultActivity.class).putExtra("extra_result", TEXT);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String shown(ResultActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_result)).getText().toString();
    }

    @Test
    public void shareSendsTextAndEditChangesShownText() {
        ResultActivity result = open();
        assertEquals(TEXT, shown(result));

        click(result, R.id.btn_share);
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(TEXT, share.getStringExtra(Intent.EXTRA_TEXT));

        click(result, R.id.btn_edit);
        Intent edit = shadowOf(result).getNextStartedActivity();
        // The editor is built from the intent the result screen fired, so its save reaches the
        // live result screen.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        assertEquals(TEXT, editor.editText.getText().toString());
        editor.editText.setText("Invoice 2025");
        click(editor, R.id.btn_save);
        assertEquals("Invoice 2025", shown(result));
        assertTrue(editor.isFinishing());

        // an emptied text posts nothing
        editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.editText.setText("");
        click(editor, R.id.btn_save);
        assertEquals("Invoice 2025", shown(result));
        assertTrue(editor.isFinishing());
    }

    private Dialog openSaveDialog(ResultActivity activity) {
        click(activity, R.id.btn_save);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks save and expects a CREATE_DOCUMENT request of the given MIME type, then answers it
     * with a cache file URI. It waits until the progress view is hidden and the file is non-empty,
     * since the write happens off the main thread; the confirmation toast uses the save string.
     */
    private File save(ResultActivity activity, Dialog dialog, String name, String type) throws Exception {
        dialog.findViewById(R.id.button_save).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(type, create.getType());
        final File file = new File(app.getCacheDir(), name);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> activity.saveProgress.getVisibility() == View.INVISIBLE && file.length() > 0);
        assertEquals(app.getString(R.string.save), ShadowToast.getTextOfLatestToast());
        return file;
    }

    @Test
    public void saveWritesPdfThenTxtAndRemembersFormat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity activity = open();

        Dialog dialog = openSaveDialog(activity);
        dialog.findViewById(R.id.radioButtonPdf).performClick();
        File pdf = save(activity, dialog, "out.pdf", "application/pdf");
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        // The two-line text fits on one page, and the extractor finds both lines there.
        assertEquals(1, reader.getNumberOfPages());
        String pageText = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(pageText, pageText.contains("Invoice 2024") && pageText.contains("total 42"));

        dialog = openSaveDialog(activity);
        // PDF is still checked on reopening, so the dialog remembers the last format chosen.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonPdf)).isChecked());
        dialog.findViewById(R.id.radioButtonTxt).performClick();
        File txt = save(activity, dialog, "out.txt", "text/plain");
        // The text file holds exactly the shown text in UTF-8, with nothing added.
        assertEquals(TEXT, new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveRefusesNameWithRejectedCharacter() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity activity = open();
        Dialog dialog = openSaveDialog(activity);
        ((TextView) dialog.findViewById(R.id.editTextName)).setText("notes:1");
        dialog.findViewById(R.id.button_save).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isShowing());
    }
}
