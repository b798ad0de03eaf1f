/*
 * Tests DocumentPreviewEditActivity, which re-edits a stored page passed whole under
 * "key_doc_page". open() stores a grey-scale page turned 90 degrees, its raw image 120x160, with
 * or without four crop points, and waits until the screen shows it at that angle. On save the
 * screen must rewrite the page row with the new filter, angle, points and image file, post a
 * DocumentChangedEvent and count a scan. The test class subscribes itself to EventBus only around
 * the save, to count those events.
 */
package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import app.bootstrap.reserved.DocumentChangedEvent;
import app.bootstrap.scan.ColorMode;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentPreviewEditActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanPreviewEditTest {
    /**
     * volatile so that an increment made on the posting thread is seen by waitFor's check on the
     * test thread.
     */
    private volatile int changes;

    @Subscribe
    public void onEvent(DocumentChangedEvent event) {
        changes++;
    }

    /** A stored grey page turned 90 degrees, with or without crop points. */
    private static DocumentPreviewEditActivity open(DocPageModel page, boolean withPoints) throws Exception {
        page.rawFile = pageImage("scan/raw_2.jpg", 120, 160).getAbsolutePath();
        // The page's image starts as its raw file, so after the save a different file shows that a
        // new image was written.
        page.file = page.rawFile;
        page.colorFilter = ColorMode.GRAY_SCALE.value;
        page.rotateDegree = 90;
        if (withPoints) {
            page.point1 = "{\"width\":10,\"height\":20}";
            page.point2 = "{\"width\":110,\"height\":20}";
            page.point3 = "{\"width\":110,\"height\":140}";
            page.point4 = "{\"width\":10,\"height\":140}";
        }
        page.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentPreviewEditActivity.class)
                .putExtra("key_doc_page", page);
        DocumentPreviewEditActivity activity =
                Robolectric.buildActivity(DocumentPreviewEditActivity.class, intent).setup().get();
        waitFor(() -> activity.cropImageView.getDrawable() != null && activity.rotation == 90f);
        return activity;
    }

    @Test
    public void recropWithAnotherFilterUpdatesThePage() throws Exception {
        DocPageModel page = new DocPageModel();
        DocumentPreviewEditActivity activity = open(page, true);
        String oldFile = page.rawFile;
        assertTrue(activity.tvGrayScale.isSelected() && activity.ibnGrayScale.isSelected());
        assertEquals(ColorMode.GRAY_SCALE, activity.filterType);
        // The first crop point comes back from point1, (10, 20).
        assertEquals(new Point(10, 20), activity.cropImageView.getCropPoints()[0]);

        click(activity.findViewById(R.id.ibn_color));
        click(activity.findViewById(R.id.tab_doc_rotate));
        // One rotation tap takes the stored 90 degrees to 0.
        waitFor(() -> activity.rotation == 0f);
        // Registering only around the save makes changes count just the event from that save.
        EventBus.getDefault().register(this);
        click(activity.findViewById(R.id.btn_save));
        waitFor(() -> activity.isFinishing() && changes == 1);
        EventBus.getDefault().unregister(this);

        DocPageModel stored = LitePal.find(DocPageModel.class, page.id);
        assertEquals(ColorMode.COLOR.value, stored.colorFilter);
        assertEquals(0f, stored.rotateDegree, 0f);
        assertEquals("{\"width\":110,\"height\":140}", stored.point3);
        assertNotEquals(oldFile, stored.file);
        Bitmap saved = BitmapFactory.decodeFile(stored.file);
        assertEquals(100, saved.getWidth());
        // The crop spans 10 to 110 by 20 to 140, which is 100x120, and at 0 degrees it is saved
        // unturned.
        assertEquals(120, saved.getHeight());
        // Re-editing counts a scan too: the count rises from none to 1.
        assertEquals(1, AppUtils.getPrefInt("key_document_scan_used"));
    }

    @Test
    public void pageWithoutCropPointsOpensWithTheImageCorners() throws Exception {
        DocumentPreviewEditActivity activity = open(new DocPageModel(), false);
        // The turned page is fitted to the view by the size it is shown at: its shown height
        // (160 pixels at the image matrix's scale) becomes the view's width.
        float[] matrix = new float[9];
        activity.cropImageView.getImageMatrix().getValues(matrix);
        assertEquals(activity.cropImageView.getWidth(), 160 * matrix[0] * activity.cropImageView.getScaleX(), 1f);
        Point[] points = activity.cropImageView.getCropPoints();
        assertEquals(new Point(0, 0), points[0]);
        // With no stored points, the crop starts at the image corners (0,0) and (120,160).
        assertEquals(new Point(120, 160), points[2]);
    }
}
