/*
 * Gives the result-screen tests their shared moves on top of Robolectric and the LitePal database.
 * Pages are made as real JPEG files in ClickTimer's output folder, each with a matching
 * DocPageModel row, so the screens load them as they would scanned pages. Every click first resets
 * ClickTimer.lastClickTime, so taps made back to back are not dropped. Background work is awaited
 * by a loop that idles the main looper and polls a condition, and the share-sheet, chooser and
 * failed-share steps are built on that loop. FileProvider's cached roots must be cleared before a
 * screen shares, because the cache outlives each test's app folders.
 */
package com.sysafen.scan.ui.result;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.ui.base.BaseActivity;

import com.idevsze.office.scanner.R;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.sysafen.scan.model.DocPageModel;

import org.litepal.LitePal;

import shared.storage.util.ClickTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Steps shared by the result tests: made pages, undebounced clicks, the share sheet, waiting, reading PDFs. */
final class ResultKit {
    /** Saves a page row whose image is width x height pixels, in the page image folder. */
    static DocPageModel page(int pageId, int width, int height) throws Exception {
        // The image keeps exactly width x height pixels, so a test can tell which page is shown or
        // embedded by reading the width back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The green channel grows with pageId, so pages differ in colour; page 2, for example, is
        // rgb(200, 80, 90).
        bitmap.eraseColor(Color.rgb(200, 40 * pageId, 90));
        // The name depends only on pageId, so a second page with the same id overwrites the image;
        // the preview test expects page 1 to be shared as "page_1.jpg".
        File file = new File(ClickTimer.getOutputDir(), "page_" + pageId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DocPageModel page = new DocPageModel();
        page.pageId = pageId;
        page.file = file.getAbsolutePath();
        // The screens read their pages from the database, so a page only appears in them once this
        // row is stored.
        page.save();
        return page;
    }

    /** FileProvider caches its roots per authority for the JVM; each test has new app folders. */
    static void freshFileProvider() throws Exception {
        // Reaches the private static field by reflection; if FileProvider has no field of that
        // name, this throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Once the map is emptied, the next URI lookup reads its roots again from the current
        // test's folders instead of reusing paths from an earlier test.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Zeroing lastClickTime makes ClickTimer see a long gap since the last tap; the assert fails
     * when the view has no click listener, since performClick then returns false.
     */
    static void click(View view) {
        ClickTimer.lastClickTime = 0;
        assertTrue(view.performClick());
    }

    /**
     * Runs at most 300 rounds of idle, check and a 20 ms sleep, which is about 6 seconds plus the
     * work itself. The sleep gives background threads time to post their results, and the next
     * idle runs them. Passing a condition that is always true just drains the looper once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The next started activity, waited for; a chooser is unwrapped to the intent it offers. */
    static Intent started(Activity activity) throws Exception {
        // peek leaves the intent in place; the get call below removes it, so the next call sees
        // the activity started after this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A share through a chooser carries the real intent in EXTRA_INTENT; unwrapping it lets
        // the tests check its type and stream directly.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return intent;
    }

    /**
     * Image and PDF shares that cannot be written (files stand where their folders go), then an
     * image share with no pages: each only closes the loading dialog, and nothing is started.
     */
    static void failedShares(BaseActivity activity) throws Exception {
        new File(activity.getCacheDir(), "zip").createNewFile();
        new File(activity.getCacheDir(), "pdf").createNewFile();
        clickInSheet(activity, R.id.btn_png);
        // The closing of the loading dialog is the only sign that the share has ended; if a
        // failure leaves the dialog open, the wait times out.
        waitFor(() -> !activity.loadingDialog.isShowing());
        clickInSheet(activity, R.id.btn_pdf);
        waitFor(() -> !activity.loadingDialog.isShowing());
        // With every row gone, the third share has no pages to write.
        LitePal.deleteAll(DocPageModel.class);
        clickInSheet(activity, R.id.btn_png);
        waitFor(() -> !activity.loadingDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the screen's share sheet and clicks the button id in it. */
    static DialogFragment clickInSheet(BaseActivity activity, int id) {
        click(activity.findViewById(R.id.btn_export));
        // Idling lets the sheet's fragment transaction commit; without it, the lookup by
        // "tag_share" would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_share");
        // The sheet's dialog exists only after the sheet has been shown, which the idle above
        // ensures.
        click(sheet.getDialog().findViewById(id));
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    /** The pixel width of the image on each page of the PDF, in page order. */
    static int[] imageWidths(File pdf) throws Exception {
        // Each page's first XObject is read as its image, so this assumes one image per page. PDF
        // pages are numbered from 1, hence i + 1. getPdfObject resolves the indirect reference to
        // the image dictionary. Pages made 100 and 200 pixels wide give {100, 200} when the PDF
        // embeds each image at its own pixel size.
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        int[] widths = new int[reader.getNumberOfPages()];
        for (int i = 0; i < widths.length; i++) {
            PdfDictionary xObjects = reader.getPageN(i + 1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xObjects.get(xObjects.getKeys().iterator().next()));
            widths[i] = ((PdfNumber) image.get(PdfName.WIDTH)).intValue();
        }
        reader.close();
        return widths;
    }
}
