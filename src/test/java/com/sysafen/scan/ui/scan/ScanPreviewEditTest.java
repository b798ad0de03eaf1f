package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.click;
import static com.sysafen.scan.ui.scan.ScanTestKit.pageImage;
import static com.sysafen.scan.ui.scan.ScanTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import org.robolectric.RuntimeEnvironment;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanPreviewEditTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private volatile int changes;

    @Subscribe
    public void onEvent(DocumentChangedEvent event) {
        changes++;
    }

    private DocPageModel page(boolean withPoints) throws Exception {
        DocPageModel page = new DocPageModel();
        page.pageId = 1;
        page.rawFile = pageImage(new File(app.getFilesDir(), "scan/raw_2.jpg"), 120, 160).getAbsolutePath();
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
        return page;
    }

    private DocumentPreviewEditActivity open(DocPageModel page) throws Exception {
        Intent intent = new Intent(app, DocumentPreviewEditActivity.class).putExtra("key_doc_page", page);
        final DocumentPreviewEditActivity activity =
                Robolectric.buildActivity(DocumentPreviewEditActivity.class, intent).setup().get();
        waitFor(() -> activity.cropImageView.getDrawable() != null && activity.rotation == 90f);
        return activity;
    }

    @Test
    public void recropWithAnotherFilterUpdatesThePage() throws Exception {
        DocPageModel page = page(true);
        String oldFile = page.file;
        final DocumentPreviewEditActivity activity = open(page);
        assertTrue(activity.tvGrayScale.isSelected() && activity.ibnGrayScale.isSelected());
        assertEquals(ColorMode.GRAY_SCALE, activity.filterType);
        Point[] points = activity.cropImageView.getCropPoints();
        assertEquals(new Point(10, 20), points[0]);
        assertEquals(new Point(110, 140), points[2]);

        click(activity.findViewById(R.id.ibn_color));
        click(activity.findViewById(R.id.tab_doc_rotate));
        waitFor(() -> activity.rotation == 0f);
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
        assertEquals(120, saved.getHeight());
        assertEquals(1, AppUtils.getPrefInt("key_document_scan_used"));
    }

    @Test
    public void pageWithoutCropPointsOpensWithTheImageCorners() throws Exception {
        DocumentPreviewEditActivity activity = open(page(false));
        Point[] points = activity.cropImageView.getCropPoints();
        assertEquals(new Point(0, 0), points[0]);
        assertEquals(new Point(120, 160), points[2]);
    }
}
