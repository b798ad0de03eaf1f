/*
 * Exercises DocumentResultActivity on pages stored through ResultKit. The activity reads these
 * rows on an executor and hands them to its list on the UI thread. Each test starts from open(),
 * which waits until all three pages are loaded and bound. It then drives the list, the export
 * sheet, printing and the back button, and checks the PDFs, zips and intents that come out. Image
 * widths act as page fingerprints, since the widths in an output PDF show which pages were written
 * and in what order. EventBus posts stand in for other screens that change pages or listen for
 * saved history.
 */
package com.sysafen.scan.ui.result;

import static com.sysafen.scan.ui.result.ResultKit.click;
import static com.sysafen.scan.ui.result.ResultKit.clickInSheet;
import static com.sysafen.scan.ui.result.ResultKit.imageWidths;
import static com.sysafen.scan.ui.result.ResultKit.page;
import static com.sysafen.scan.ui.result.ResultKit.started;
import static com.sysafen.scan.ui.result.ResultKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.bootstrap.reserved.DocumentChangedEvent;
import app.files.util.FileUtils;
import app.scan.core.event.HistoryChangedEvent;
import app.scan.core.event.PageRemovedEvent;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentPreviewActivity;
import com.sysafen.scan.ui.DocumentResultActivity;
import com.sysafen.scan.ui.PdfScan2Activity;
import com.sysafen.scan.ui.print.PrintDialogActivity;

import c.scan.app.print.PdfPrintAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ResultDocumentTest {
    /**
     * Kept so the leaving test can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<DocumentResultActivity> controller;

    /** Three pages stored out of order; their images are 100, 200 and 300 pixels wide. */
    private DocumentResultActivity open() throws Exception {
        ResultKit.freshFileProvider();
        // Stored with page ids 2, 3, 1, so the tests can tell that the activity sorts by page id
        // and not by storage order.
        page(2, 200, 100);
        page(3, 300, 300);
        page(1, 100, 200);
        controller = Robolectric.buildActivity(DocumentResultActivity.class).setup();
        DocumentResultActivity activity = controller.get();
        // Both conditions are needed: the list must be full and the RecyclerView must have laid
        // out rows, since tests read children right away.
        waitFor(() -> activity.pages.size() == 3 && rv(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView rv(DocumentResultActivity activity) {
        return activity.findViewById(R.id.rv_document);
    }

    private static List<Integer> pageIds(List<DocPageModel> pages) {
        List<Integer> ids = new ArrayList<>();
        // Turns a page list into its page ids, for example [1, 2, 3] right after open().
        for (DocPageModel page : pages) ids.add(page.pageId);
        return ids;
    }

    @Test
    public void pagesShowInPageIdOrderAndFollowChanges() throws Exception {
        DocumentResultActivity activity = open();
        assertEquals(List.of(1, 2, 3), pageIds(activity.pages));
        View first = rv(activity).getChildAt(0);
        assertEquals("+01", ((TextView) first.findViewById(R.id.tv_page_number)).getText().toString());
        // The inner card fits inside the card's padding, so its corner label is not cut off.
        View card = first.findViewById(R.id.card), inner = first.findViewById(R.id.cardView);
        assertTrue(inner.getLeft() >= card.getPaddingLeft() && inner.getRight() <= card.getWidth() - card.getPaddingRight());
        ImageView image = first.findViewById(R.id.iv_doc);
        waitFor(() -> image.getDrawable() != null);

        // Re-reads the first page from LitePal, points it at the third page's image and saves,
        // then posts DocumentChangedEvent. The list must reload with the new file and still hold
        // three pages.
        DocPageModel edited = LitePal.find(DocPageModel.class, activity.pages.get(0).id);
        edited.file = activity.pages.get(2).file;
        edited.save();
        EventBus.getDefault().post(new DocumentChangedEvent());
        waitFor(() -> activity.pages.size() == 3 && activity.pages.get(0).file.equals(edited.file));

        // Deleting the middle row and posting PageRemovedEvent must shrink both the list and the
        // bound rows to two.
        LitePal.delete(DocPageModel.class, activity.pages.get(1).id);
        EventBus.getDefault().post(new PageRemovedEvent());
        waitFor(() -> activity.pages.size() == 2 && rv(activity).getChildCount() == 2);
    }

    @Test
    public void longPressDragReordersPagesForExport() throws Exception {
        DocumentResultActivity activity = open();
        RecyclerView rv = rv(activity);
        View first = rv.getChildAt(0);
        View third = rv.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // The DOWN gives the RecyclerView a touch position before the long click starts the drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertTrue(first.performLongClick());
        // Distance from the first row to the third; five moves of dy / 4 end at 5/4 dy, past the
        // third row's top, so the first page travels to the end.
        float dy = third.getTop() - first.getTop();
        // Past the page below, so the drag swaps with it; no looper idling while the drag is live.
        for (int i = 1; i <= 5; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy * 5 / 4, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 has moved below 2 and 3, and the printed PDF follows the new order: widths 200,
        // 300 and 100 belong to pages 2, 3 and 1.
        assertEquals(List.of(2, 3, 1), pageIds(activity.pages));

        click(activity.findViewById(R.id.btn_print));
        assertArrayEquals(new int[]{200, 300, 100}, imageWidths(new File(activity.pdfPath)));
    }

    @Test
    public void pageTapOpensPreviewThereAndContinueOpensScanner() throws Exception {
        DocumentResultActivity activity = open();
        // Tapping the second row sends extra_default_page_id 1 to the preview.
        assertTrue(rv(activity).getChildAt(1).performClick());
        Intent preview = started(activity);
        assertEquals(DocumentPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("extra_default_page_id", -1));

        click(activity.findViewById(R.id.btn_continue));
        assertEquals(PdfScan2Activity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void exportSharesImagesAsZipOrPdfAndCancelCloses() throws Exception {
        DocumentResultActivity activity = open();
        clickInSheet(activity, R.id.btn_png);
        Uri zipUri = started(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // Takes the zip folder's first file as this export; the shared URI's last segment must
        // name that file.
        File zip = FileUtils.getZipDir().listFiles()[0];
        assertEquals(zip.getName(), zipUri.getLastPathSegment());
        try (ZipFile zipFile = new ZipFile(zip)) {
            // One entry per page, three in all.
            assertEquals(3, zipFile.size());
        }
        assertTrue(activity.exported);

        clickInSheet(activity, R.id.btn_pdf);
        Uri pdfUri = started(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(activity.pdfPath).getName(), pdfUri.getLastPathSegment());
        // Nothing was reordered here, so the PDF keeps page id order: widths 100, 200, 300.
        assertArrayEquals(new int[]{100, 200, 300}, imageWidths(new File(activity.pdfPath)));

        // Cancel dismisses the sheet and starts no further activity.
        DialogFragment sheet = clickInSheet(activity, R.id.cancel);
        assertFalse(sheet.isAdded());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exportThatCannotBeWrittenClosesTheLoadingAndIsNotMarkedDone() throws Exception {
        DocumentResultActivity activity = open();
        // exported must stay false after a share that could not be written.
        ResultKit.failedShares(activity);
        assertFalse(activity.exported);
    }

    @Test
    public void reloadRefillsThePageListOnlyOnTheUiThread() throws Exception {
        DocumentResultActivity activity = open();
        EventBus.getDefault().post(new DocumentChangedEvent());
        // The post from the test thread reaches the activity at once, and the activity empties the
        // list before reloading.
        assertEquals(0, activity.pages.size());
        // the rows are read on the executor; the list the adapter shows stays as it is until the
        // UI thread runs
        Thread.sleep(500);
        // Still 0 after the sleep, because the loaded rows wait as a main-looper task, which runs
        // only when the main looper is run.
        assertEquals(0, activity.pages.size());
        waitFor(() -> activity.pages.size() == 3);
        assertEquals(List.of(1, 2, 3), pageIds(activity.pages));
    }

    @Test
    public void backAsksToExportFirstThenOnlyToConfirmLeaving() throws Exception {
        DocumentResultActivity activity = open();
        // Not yet exported: the positive button opens the share sheet tagged tag_share, and the
        // activity stays open.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tag_share"));
        assertFalse(activity.isFinishing());

        // Once exported, back only asks for confirmation: negative keeps the screen and positive
        // finishes it.
        activity.exported = true;
        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printBuildsPdfThatTheAdapterWritesAndOldPathShowsIt() throws Exception {
        DocumentResultActivity activity = open();
        click(activity.findViewById(R.id.btn_print));
        File pdf = new File(activity.pdfPath);
        File out = new File(activity.getCacheDir(), "printed.pdf");
        // A one-element array, so the anonymous callback can hand back the page ranges it
        // receives.
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // Called directly, outside any print job, with ALL_PAGES; the adapter must report
            // ALL_PAGES and write the file byte for byte.
            new PdfPrintAdapter(pdf).onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = pages;
                }
            });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));

        // Opening the built PDF in PrintDialogActivity must show one page view per page, three
        // here.
        Intent old = new Intent(activity, PrintDialogActivity.class).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, old).setup().get();
        assertEquals(3, dialog.pagesView.getChildCount());
    }

    /**
     * Counts HistoryChangedEvent posts while registered, so the leaving test can check that
     * exactly one arrives.
     */
    public static class HistoryListener {
        int events;

        @Subscribe
        public void onEvent(HistoryChangedEvent event) {
            events++;
        }
    }

    @Test
    public void leavingSavesPdfToHistoryClearsTempAndTellsHome() throws Exception {
        DocumentResultActivity activity = open();
        // An unreadable page image is skipped; the other pages are still written.
        try (FileOutputStream out = new FileOutputStream(activity.pages.get(1).file)) {
            out.write("not an image".getBytes());
        }
        HistoryListener listener = new HistoryListener();
        EventBus.getDefault().register(listener);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The system then pauses, stops and destroys the screen (with Glide's fragment in it).
        controller.pause().stop().destroy();
        File[] saved = FileUtils.getHistoryDir(activity).listFiles();
        assertEquals(1, saved.length);
        // The name is doc_ followed by digit groups of four, two, two and six.
        assertTrue(saved[0].getName().matches("doc_\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.pdf"));
        // Only pages 1 and 3 remain, with widths 100 and 300, in page id order.
        assertArrayEquals(new int[]{100, 300}, imageWidths(saved[0]));
        // The temporary PDF folder is left empty.
        assertEquals(0, FileUtils.getPdfDir().listFiles().length);
        assertEquals(1, listener.events);
        EventBus.getDefault().unregister(listener);
    }

    @Test
    public void leavingWithNoPagesSavesNothing() throws Exception {
        // No pages are stored before this build, so the activity starts with an empty list.
        DocumentResultActivity activity = Robolectric.buildActivity(DocumentResultActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        // Finishing with nothing to write leaves the history folder empty.
        assertEquals(0, FileUtils.getHistoryDir(activity).listFiles().length);
    }
}
