/*
 * Builds real PDFs with com.lowagie's PdfWriter and drives the two screens that read them.
 * PDFViewerActivity shows a name, a page counter and a light or dark background;
 * PdfToImageActivity exports each page through an export dialog. Export runs in the background and
 * ends with a toast, so awaitExport spins the main looper until that toast appears before the
 * tests inspect the folder from ClickTimer.getOutputDir. Image checks read only file headers, and
 * icon checks compare centre pixels instead of drawables.
 */
package com.sysafen.scan.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.idevsze.office.scanner.R;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.sysafen.scan.ui.PdfToImageActivity;
import com.sysafen.scan.ui.history.PDFViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import shared.storage.util.ClickTimer;

/**
 * Each test builds its PDFs in the app's cache folder and opens the screens either through their
 * own launch methods or with a hand-made intent carrying the path.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewerShowsNameAndPageCounterAndTogglesBackground() throws Exception {
        File pdf = makePdf("report.pdf", new Rectangle(595, 842), new Rectangle(595, 842), new Rectangle(420, 595));
        // start fires its intent from the application, so the intent is taken from the
        // application's shadow and used to build the activity.
        PDFViewerActivity.start(app, pdf.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        PDFViewerActivity activity = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("report.pdf", text(activity.findViewById(R.id.toolbar_title)));
        // Three pages give a counter of 1/3 while the first page is shown.
        assertEquals("1/3", text(activity.findViewById(R.id.toolbar_pager)));
        ImageView mode = activity.findViewById(R.id.iv_mode);
        mode.performClick();
        assertEquals(activity.getColor(R.color.backgroundDark), background(activity));
        // In dark mode the toggle shows the light-mode icon, checked by comparing centre pixels
        // with that drawable.
        assertEquals(centrePixel(activity, R.drawable.ic_light_mode), centrePixel(mode));
        mode.performClick();
        assertEquals(activity.getColor(R.color.background), background(activity));
        assertEquals(centrePixel(activity, R.drawable.ic_dark_mode), centrePixel(mode));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewerWithMissingFileOrNoPathShowsNoCounter() {
        File gone = new File(app.getCacheDir(), "gone.pdf");
        PDFViewerActivity activity = Robolectric.buildActivity(PDFViewerActivity.class,
                new Intent().putExtra("pdf_path", gone.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gone.pdf", text(activity.findViewById(R.id.toolbar_title)));
        // A path to a file that doesn't exist still gives a title from its name, but the counter
        // stays empty.
        assertEquals("", text(activity.findViewById(R.id.toolbar_pager)));

        PDFViewerActivity bare = Robolectric.buildActivity(PDFViewerActivity.class).setup().get();
        // Without a path the title is empty, yet back still closes the screen.
        assertEquals("", text(bare.findViewById(R.id.toolbar_title)));
        bare.findViewById(R.id.btn_back).performClick();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void exportWritesEveryPageAtItsSizeForTheDpi() throws Exception {
        // Page sizes are in points, 72 per inch, and the expected pixels are 300 per inch, four
        // and a sixth times the points: 72 by 144 gives 300 by 600, and 36 by 36 gives 150 by 150.
        File pdf = makePdf("scan.pdf", new Rectangle(72, 144), new Rectangle(144, 72), new Rectangle(36, 36));
        PdfToImageActivity.launch(app, pdf.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        PdfToImageActivity activity = Robolectric.buildActivity(PdfToImageActivity.class, intent).setup().get();
        assertEquals(pdf.getPath(), text(activity.findViewById(R.id.tv_path)));

        Dialog dialog = openExportDialog(activity);
        // The dialog's hint includes the output folder the files later appear in.
        assertTrue(text(dialog.findViewById(R.id.tv_out_hint)).contains(ClickTimer.getOutputFolder(activity)));
        dialog.findViewById(R.id.ll_jpg).performClick();
        dialog.findViewById(R.id.button_export).performClick();
        // The dialog closes as soon as export starts; the pages are written afterwards in the
        // background.
        assertFalse(dialog.isShowing());
        awaitExport();

        assertEquals(app.getString(R.string.hint_converter_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.loadingDialog.isShowing());
        File dir = ClickTimer.getOutputDir(activity);
        // Files are named after the PDF with a zero-based page index and the format's extension.
        assertArrayEquals(new String[]{"scan_0.jpg", "scan_1.jpg", "scan_2.jpg"}, sortedNames(dir));
        assertImage(new File(dir, "scan_0.jpg"), "image/jpeg", 300, 600);
        assertImage(new File(dir, "scan_1.jpg"), "image/jpeg", 600, 300);
        assertImage(new File(dir, "scan_2.jpg"), "image/jpeg", 150, 150);
    }

    @Test
    public void formatRowsActAsOneChoiceCancelExportsNothingAndWebpIsTheRest() throws Exception {
        File pdf = makePdf("one.pdf", new Rectangle(72, 72));
        PdfToImageActivity activity = Robolectric.buildActivity(PdfToImageActivity.class,
                new Intent().putExtra("uri", pdf.getPath())).setup().get();

        Dialog dialog = openExportDialog(activity);
        CheckBox png = dialog.findViewById(R.id.cb_png);
        CheckBox jpg = dialog.findViewById(R.id.cb_jpg);
        CheckBox webp = dialog.findViewById(R.id.cb_webp);
        dialog.findViewById(R.id.ll_jpg).performClick();
        dialog.findViewById(R.id.ll_webp).performClick();
        // The rows act as one choice: clicking a row checks its box and clears the others.
        assertEquals("[false, false, true]", Arrays.toString(new boolean[]{png.isChecked(), jpg.isChecked(), webp.isChecked()}));
        dialog.findViewById(R.id.ll_png).performClick();
        assertEquals("[true, false, false]", Arrays.toString(new boolean[]{png.isChecked(), jpg.isChecked(), webp.isChecked()}));
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());
        // No loading dialog was ever made, so cancel started no export.
        assertNull(activity.loadingDialog);

        dialog = openExportDialog(activity);
        dialog.findViewById(R.id.ll_webp).performClick();
        dialog.findViewById(R.id.button_export).performClick();
        awaitExport();
        // The WebP choice is recorded in exportFormat as 3.
        assertEquals(3, activity.exportFormat);
        File dir = ClickTimer.getOutputDir(activity);
        assertArrayEquals(new String[]{"one_0.webp"}, sortedNames(dir));
        assertImage(new File(dir, "one_0.webp"), "image/webp", 300, 300);
    }

    @Test
    public void missingPdfWritesNothingAndNoPathClosesTheScreen() throws Exception {
        // Without a uri extra the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(PdfToImageActivity.class).setup().get().isFinishing());

        File gone = new File(app.getCacheDir(), "gone.pdf");
        PdfToImageActivity activity = Robolectric.buildActivity(PdfToImageActivity.class,
                new Intent().putExtra("uri", gone.getPath())).setup().get();
        Dialog dialog = openExportDialog(activity);
        dialog.findViewById(R.id.button_export).performClick();
        awaitExport();
        // No toast shows here, so awaitExport waits out its full five seconds, after which the
        // folder must still be empty.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], sortedNames(ClickTimer.getOutputDir(activity)));
    }

    private static File makePdf(String name, Rectangle... pages) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The first page size goes to the constructor; later sizes are set before newPage because
        // a size applies to the page that starts next.
        Document document = new Document(pages[0]);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                document.setPageSize(pages[i]);
                document.newPage();
            }
            // Marking each page non-empty keeps the writer from dropping it, since the library
            // skips pages with no content.
            writer.setPageEmpty(false);
        }
        document.close();
        return file;
    }

    private static Dialog openExportDialog(PdfToImageActivity activity) {
        activity.findViewById(R.id.btn_export).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Runs what the background export posts until its finish toast shows (5 s at most). */
    private static void awaitExport() throws InterruptedException {
        // Unlike await in the OCR tests, this loop asserts nothing; it just stops after 100 rounds
        // of 50 ms.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int background(PDFViewerActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor();
    }

    private static int centrePixel(ImageView view) {
        return centrePixel((BitmapDrawable) view.getDrawable());
    }

    private static int centrePixel(PDFViewerActivity activity, int drawableId) {
        return centrePixel((BitmapDrawable) activity.getDrawable(drawableId));
    }

    private static int centrePixel(BitmapDrawable drawable) {
        // The middle pixel of each bitmap is what the mode checks compare.
        return drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
    }

    private static String[] sortedNames(File dir) {
        // The listing order is unspecified, so names are sorted; list() gives null for a folder
        // that doesn't exist, so the folder must be there.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    private static void assertImage(File file, String mimeType, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the header for the MIME type and size, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(mimeType, options.outMimeType);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }
}
