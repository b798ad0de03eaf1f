/*
 * Tests DocumentEditActivity, which opens on a 120x160 raw image passed as "key_raw_path". The
 * filter buttons replace the shown bitmap, which a helper detects by object identity. Saving
 * writes a filtered, turned page, stores it as the next page and raises "key_document_scan_used"
 * by one. The screen starts either DocumentResultActivity or, once the free scans are used up or
 * black-and-white is chosen without VIP, VipStoreActivity. The pixel checks rely on the known
 * layout of the desk, page, bar and dot that ScanTestKit.pageImage draws.
 */
package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import app.bootstrap.scan.ColorMode;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentEditActivity;
import com.sysafen.scan.ui.DocumentResultActivity;
import com.sysafen.scan.ui.iap.VipStoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.storage.util.ClickTimer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanEditorTest {
    /**
     * A new raw image is written for every test, so a test that moves folders does not affect the
     * next one.
     */
    private File raw;

    @Before
    public void setUp() throws Exception {
        raw = pageImage("scan/raw_1.jpg", 120, 160);
        // A shared static value, set before every test so the outcome does not depend on test
        // order.
        ClickTimer.maxFreeUseCount = 0;
    }

    private DocumentEditActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentEditActivity.class)
                .putExtra("key_raw_path", raw.getAbsolutePath());
        DocumentEditActivity activity = Robolectric.buildActivity(DocumentEditActivity.class, intent).setup().get();
        // The image and its size are loaded asynchronously; without this wait, the filter and crop
        // calls would see no drawable.
        waitFor(() -> activity.cropView.getDrawable() != null && activity.imageWidth > 0);
        return activity;
    }

    private static Bitmap shown(DocumentEditActivity activity) {
        return ((BitmapDrawable) activity.cropView.getDrawable()).getBitmap();
    }

    private static Bitmap filter(DocumentEditActivity activity, int button) throws Exception {
        Bitmap before = shown(activity);
        click(activity.findViewById(button));
        // The wait compares references, so each filter must install a new Bitmap object; a filter
        // that reused the same object would time out here.
        waitFor(() -> shown(activity) != before);
        return shown(activity);
    }

    private static String nextScreen(DocumentEditActivity activity) {
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void filtersAreComputedFromThePixels() throws Exception {
        DocumentEditActivity activity = open();
        Bitmap original = BitmapFactory.decodeFile(raw.getAbsolutePath());
        // Colour is preselected, and its image is the one shown.
        assertTrue(shown(activity).sameAs(ClickTimer.adjustBitmap(original, 1, 1)));
        // Four crop points exist as soon as the image is shown.
        assertEquals(4, activity.cropView.getCropPoints().length);

        Bitmap gray = filter(activity, R.id.ibn_gray_scale);
        Bitmap blackWhite = filter(activity, R.id.ibn_black_white);
        // Selection is exclusive: only the black-and-white button and its label are selected.
        assertTrue(activity.blackWhiteButton.isSelected() && activity.blackWhiteLabel.isSelected());
        assertFalse(activity.colorLabel.isSelected() || activity.grayScaleLabel.isSelected()
                || activity.photoLabel.isSelected() || activity.grayScaleButton.isSelected());
        Bitmap color = filter(activity, R.id.ibn_color);
        Bitmap photo = filter(activity, R.id.ibn_photo);
        assertEquals(ColorMode.PHOTOGRAPH, activity.filterType);
        // Photo shows the decoded image unchanged, while Colour changes it.
        assertTrue(photo.sameAs(original));
        assertFalse(color.sameAs(original));

        // desk (2,2) luma 81, page (30,30) luma 210, text bar (60,55), blue dot (60,107)
        int dot = gray.getPixel(60, 107);
        // The dot is centred at (60, 106.7) with radius 12 in a 120-pixel-wide image, and grey
        // scale must make its three channels equal.
        assertTrue(Color.red(dot) == Color.green(dot) && Color.green(dot) == Color.blue(dot));
        // grey levels are taken from the image: desk near black, page near white
        assertTrue(Color.red(gray.getPixel(2, 2)) < 40 && Color.red(gray.getPixel(30, 30)) > 230);
        // Black and white gives pure white for the page at (30, 30), and pure black for the desk
        // at (2, 2) and for the bar, which spans y 53.3 to 59.3.
        assertEquals(Color.WHITE, blackWhite.getPixel(30, 30));
        assertEquals(Color.BLACK, blackWhite.getPixel(2, 2));
        assertEquals(Color.BLACK, blackWhite.getPixel(60, 55));
        int before = original.getPixel(60, 107), after = color.getPixel(60, 107);
        // Colour must widen the dot's blue-minus-red gap, which is about 170 in the drawn rgb(30,
        // 90, 200).
        assertTrue(Color.blue(after) - Color.red(after) > Color.blue(before) - Color.red(before));
    }

    @Test
    public void rotateAndSaveStoresTheNextPageAndCountsAScan() throws Exception {
        DocPageModel earlier = new DocPageModel();
        earlier.pageId = 3;
        earlier.save();
        // One free scan is already used, so the save below must raise the count to 2.
        AppUtils.putPref("key_document_scan_used", 1);
        DocumentEditActivity activity = open();

        click(activity.findViewById(R.id.tab_doc_rotate));
        // One tap turns the image from 0 to 270 degrees.
        waitFor(() -> activity.rotateDegree == 270f);
        assertEquals(270f, activity.cropView.getRotation(), 0f);

        click(activity.findViewById(R.id.btn_save));
        waitFor(() -> pages().size() == 2 && AppUtils.getPrefInt("key_document_scan_used") == 2);
        DocPageModel page = pages().get(1);
        // The new page gets the pageId that follows the stored page 3.
        assertEquals(4, page.pageId);
        assertEquals(raw.getAbsolutePath(), page.rawFile);
        assertEquals(ColorMode.COLOR.value, page.colorFilter);
        assertEquals(270f, page.rotateDegree, 0f);
        // The stored crop points are the image corners, (0,0) to (120,160), in the raw image's own
        // orientation.
        assertEquals("{\"width\":0,\"height\":0}", page.point1);
        assertEquals("{\"width\":120,\"height\":160}", page.point3);
        assertTrue(new File(page.file).getName().matches("page_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(page.file);
        assertEquals(160, saved.getWidth());
        // The saved image is 160x120, so the 270-degree turn is applied to the pixels.
        assertEquals(120, saved.getHeight());
        // Saved without a filter tap: the paper at the centre has the Colour filter's pixels, not the raw ones.
        int paper = saved.getPixel(80, 60);
        // The centre stays the centre under a quarter turn, so saved (80, 60) matches (60, 80) in
        // the unturned Colour image. The tolerance of 8 per channel allows for JPEG loss.
        int colour = ClickTimer.adjustBitmap(BitmapFactory.decodeFile(raw.getAbsolutePath()), 1, 1).getPixel(60, 80);
        assertTrue(Math.abs(Color.red(paper) - Color.red(colour)) < 8 && Math.abs(Color.green(paper) - Color.green(colour)) < 8
                && Math.abs(Color.blue(paper) - Color.blue(colour)) < 8);
        assertEquals(DocumentResultActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageThatCannotBeWrittenIsNotSavedOrCounted() throws Exception {
        DocumentEditActivity activity = open();
        // a file where the page folder goes, so the page cannot be written
        File dir = ClickTimer.getOutputDir();
        // Moves the real page folder away and puts an ordinary file at its path, so the page image
        // cannot be written.
        assertTrue(dir.renameTo(new File(dir.getParent(), "moved")) && dir.createNewFile());
        click(activity.findViewById(R.id.btn_save));
        // The save runs in the background, so the test sleeps and then idles to let it fail before
        // checking that nothing changed.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(pages().isEmpty());
        assertEquals(0, AppUtils.getPrefInt("key_document_scan_used"));
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void freeScansUsedUpOpenTheStore() throws Exception {
        AppUtils.putPref("key_document_scan_used", 5);
        // With 5 scans already counted, merely opening the editor starts the store.
        assertEquals(VipStoreActivity.class.getName(), nextScreen(open()));
    }

    @Test
    public void blackAndWhiteWithoutVipOpensTheStoreAndSavesNothing() throws Exception {
        DocumentEditActivity activity = open();
        filter(activity, R.id.ibn_black_white);
        click(activity.findViewById(R.id.btn_save));
        // Black and white needs VIP, so the save goes to the store instead and stores no page.
        assertEquals(VipStoreActivity.class.getName(), nextScreen(activity));
        waitFor(() -> true);
        assertTrue(pages().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
