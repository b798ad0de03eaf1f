/*
 * Drives DocumentPreviewActivity under Robolectric. Each test stores pages through ResultKit, then
 * opens the preview on a pager position passed as "extra_default_page_id". The tests then check
 * the pager and its "n/count" indicator, reloading on DocumentChangedEvent, the share sheet, page
 * removal and the crop and add buttons. Two tests also open DocumentResultActivity at the same
 * time to see a removal reach that screen. Because page widths are 100, 200, 300 pixels and so on,
 * the width of a drawable shows which page it holds.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.reserved.DocumentChangedEvent;
import app.files.util.FileUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentPreviewActivity;
import com.sysafen.scan.ui.DocumentPreviewEditActivity;
import com.sysafen.scan.ui.DocumentResultActivity;
import com.sysafen.scan.ui.PdfScan2Activity;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * Each test starts from an empty page table; counts such as the two rows left after one removal
 * depend on that.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultPreviewTest {
    /** Pages 1..count, page n's image n x 100 pixels wide, previewed from pager position at. */
    private DocumentPreviewActivity open(int count, int at) throws Exception {
        // This must run before any share, or FileProvider may still point at an earlier test's
        // folders.
        ResultKit.freshFileProvider();
        // Page n is 100·n pixels wide, so with three pages the pager's second view should show a
        // 200-pixel image.
        for (int i = 1; i <= count; i++) page(i, 100 * i, 150);
        // The value is used as a pager position: open(3, 1) lands on item 1, which is the second
        // page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentPreviewActivity.class)
                .putExtra("extra_default_page_id", at);
        DocumentPreviewActivity activity = Robolectric.buildActivity(DocumentPreviewActivity.class, intent).setup().get();
        // Lets posted pager and indicator updates run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The indicator reads "position + 1/count", so position 1 of 3 pages reads "2/3".
     */
    private static String indicator(DocumentPreviewActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_page_id)).getText().toString();
    }

    @Test
    public void pagerStartsAtOpenedPageIndicatorFollowsAndEditedPageReloads() throws Exception {
        DocumentPreviewActivity activity = open(3, 1);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", indicator(activity));
        // Relies on the adapter tagging each page view with its position.
        CropImageView shown = (CropImageView) pager.findViewWithTag(1);
        assertEquals(200, shown.getDrawable().getIntrinsicWidth());

        // activity.pages.get(1).page.id is the database id of the page being shown; its row is
        // pointed at page 3's 300-pixel image.
        DocPageModel edited = LitePal.find(DocPageModel.class, activity.pages.get(1).page.id);
        edited.file = activity.pages.get(2).page.file;
        edited.save();
        // The assert that follows comes with no idle, so the reload must happen while post()
        // delivers the event.
        EventBus.getDefault().post(new DocumentChangedEvent());
        assertEquals(300, shown.getDrawable().getIntrinsicWidth());

        // Moving to the last item must update the indicator to "3/3".
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3", indicator(activity));
    }

    @Test
    public void exportSharesSinglePageImageOrPdf() throws Exception {
        DocumentPreviewActivity activity = open(1, 0);
        clickInSheet(activity, R.id.btn_png);
        Intent image = started(activity);
        assertEquals("image/*", image.getType());
        // The single page is shared as its own stored file through a content URI, not as a copy
        // under another name.
        assertEquals("page_1.jpg", ((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        clickInSheet(activity, R.id.btn_pdf);
        Uri pdfUri = started(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // Taking the first entry assumes the PDF folder holds only the file just exported.
        File pdf = FileUtils.getPdfDir().listFiles()[0];
        assertEquals(pdf.getName(), pdfUri.getLastPathSegment());
        // One entry of width 100 means the PDF has exactly page 1, embedded at its original pixel
        // width.
        assertArrayEquals(new int[]{100}, imageWidths(pdf));
    }

    @Test
    public void exportThatCannotBeWrittenClosesTheLoadingAndSharesNothing() throws Exception {
        // Two pages ensure that the first image share fails only because its folder cannot be
        // made; failedShares then removes the rows itself.
        DocumentPreviewActivity activity = open(2, 0);
        ResultKit.failedShares(activity);
    }

    @Test
    public void removeDropsShownPageFromPagerRowsAndResultScreen() throws Exception {
        DocumentPreviewActivity activity = open(3, 1);
        DocumentResultActivity result = Robolectric.buildActivity(DocumentResultActivity.class).setup().get();
        // The result screen loads its pages in the background, so its count is awaited before the
        // removal.
        waitFor(() -> result.pages.size() == 3);
        click(activity.findViewById(R.id.btn_remove));
        assertEquals(2, activity.adapter.getCount());
        // Removing position 1 of three leaves the pager on position 1 of two, which is the former
        // third page: "2/2".
        assertEquals("2/2", indicator(activity));
        List<DocPageModel> rows = LitePal.order("pageId asc").find(DocPageModel.class);
        // The highest remaining pageId is still 3, so the removed page was page 2 and the other
        // pages keep their ids.
        assertEquals(3, rows.get(rows.size() - 1).pageId);
        assertEquals(2, rows.size());
        // The result screen learns of the removal asynchronously, hence the wait.
        waitFor(() -> result.pages.size() == 2);
    }

    @Test
    public void removingLastPageAsksFirstThenClosesDocumentScreens() throws Exception {
        DocumentPreviewActivity activity = open(1, 0);
        DocumentResultActivity result = Robolectric.buildActivity(DocumentResultActivity.class).setup().get();
        waitFor(() -> result.pages.size() == 1);
        click(activity.findViewById(R.id.btn_remove));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the only page asks first, through a dialog tagged "tag_del".
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_del");
        click(confirm.getDialog().findViewById(R.id.cancel));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LitePal.order("pageId asc").find(DocPageModel.class).size());
        // Cancel keeps the row and the screen.
        assertFalse(activity.isFinishing());

        click(activity.findViewById(R.id.btn_remove));
        shadowOf(Looper.getMainLooper()).idle();
        confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_del");
        click(confirm.getDialog().findViewById(R.id.btn_delete));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LitePal.order("pageId asc").find(DocPageModel.class).size());
        assertTrue(activity.isFinishing());
        // Confirming empties the table and finishes both the preview and the result screen.
        assertTrue(result.isFinishing());
        // the removed page is not saved as a document
        assertEquals(0, FileUtils.getHistoryDir(result).listFiles().length);
    }

    @Test
    public void addOpensScannerAndClosesCropOpensPageEditor() throws Exception {
        // Opens two pages on position 1, so the crop should edit the page with pageId 2.
        DocumentPreviewActivity activity = open(2, 1);
        click(activity.findViewById(R.id.btn_crop));
        Intent crop = started(activity);
        assertEquals(DocumentPreviewEditActivity.class.getName(), crop.getComponent().getClassName());
        // The page goes to the editor whole, as a Serializable extra under "key_doc_page".
        assertEquals(2, ((DocPageModel) crop.getSerializableExtra("key_doc_page")).pageId);

        click(activity.findViewById(R.id.btn_add));
        // started() already consumed the editor intent above, so this call sees the scanner opened
        // by the add button.
        assertEquals(PdfScan2Activity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
