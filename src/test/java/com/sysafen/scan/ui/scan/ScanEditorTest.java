package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.click;
import static com.sysafen.scan.ui.scan.ScanTestKit.pageImage;
import static com.sysafen.scan.ui.scan.ScanTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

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
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File raw;

    @Before
    public void setUp() throws Exception {
        raw = pageImage(new File(app.getFilesDir(), "scan/raw_1.jpg"), 120, 160);
    }

    private DocumentEditActivity open() throws Exception {
        Intent intent = new Intent(app, DocumentEditActivity.class).putExtra("key_raw_path", raw.getAbsolutePath());
        final DocumentEditActivity activity = Robolectric.buildActivity(DocumentEditActivity.class, intent).setup().get();
        waitFor(() -> activity.cropView.getDrawable() != null && activity.imageWidth > 0);
        return activity;
    }

    private static Bitmap filter(final DocumentEditActivity activity, int button) throws Exception {
        final Bitmap before = shown(activity);
        click(activity.findViewById(button));
        waitFor(() -> shown(activity) != before);
        return shown(activity);
    }

    private static Bitmap shown(DocumentEditActivity activity) {
        return ((BitmapDrawable) activity.cropView.getDrawable()).getBitmap();
    }

    private static List<DocPageModel> pages() {
        return LitePal.order("pageId asc").find(DocPageModel.class);
    }

    @Test
    public void filtersAreComputedFromThePixels() throws Exception {
        DocumentEditActivity activity = open();
        Bitmap original = BitmapFactory.decodeFile(raw.getAbsolutePath());
        assertTrue(shown(activity).sameAs(original));
        assertTrue(activity.colorLabel.isSelected());
        assertEquals(4, activity.cropView.getCropPoints().length);

        Bitmap gray = filter(activity, R.id.ibn_gray_scale);
        Bitmap blackWhite = filter(activity, R.id.ibn_black_white);
        assertTrue(activity.blackWhiteLabel.isSelected() && activity.blackWhiteButton.isSelected());
        for (TextView other : new TextView[]{activity.colorLabel, activity.grayScaleLabel, activity.photoLabel}) {
            assertFalse(other.isSelected());
        }
        Bitmap color = filter(activity, R.id.ibn_color);
        Bitmap photo = filter(activity, R.id.ibn_photo);
        assertEquals(ColorMode.PHOTOGRAPH, activity.filterType);

        assertTrue(photo.sameAs(original));
        assertFalse(color.sameAs(original));
        boolean grayIsGray = true, colored = false;
        int blacks = 0, whites = 0;
        for (int x = 0; x < 120; x += 3) {
            for (int y = 0; y < 160; y += 3) {
                int g = gray.getPixel(x, y), b = blackWhite.getPixel(x, y), c = color.getPixel(x, y);
                grayIsGray &= Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g);
                colored |= Color.red(c) != Color.blue(c);
                if (b == Color.BLACK) blacks++;
                else if (b == Color.WHITE) whites++;
                else throw new AssertionError("not black or white: " + Integer.toHexString(b));
            }
        }
        assertTrue(grayIsGray && colored && blacks > 0 && whites > 0);
        // grey levels taken from the image: the desk (luma 81) turns near black, the page (210) near white
        assertTrue(Color.red(gray.getPixel(2, 2)) < 40 && Color.red(gray.getPixel(30, 30)) > 230);
    }

    @Test
    public void rotateAndSaveStoresTheNextPageAndCountsAScan() throws Exception {
        DocPageModel earlier = new DocPageModel();
        earlier.pageId = 3;
        earlier.save();
        AppUtils.putPref("key_document_scan_used", 1);
        final DocumentEditActivity activity = open();

        click(activity.findViewById(R.id.tab_doc_rotate));
        waitFor(() -> activity.rotateDegree == 270f);
        assertEquals(270f, activity.cropView.getRotation(), 0f);

        click(activity.findViewById(R.id.btn_save));
        waitFor(() -> pages().size() == 2 && AppUtils.getPrefInt("key_document_scan_used") == 2);
        DocPageModel page = pages().get(1);
        assertEquals(4, page.pageId);
        assertEquals(raw.getAbsolutePath(), page.rawFile);
        assertEquals(ColorMode.COLOR.value, page.colorFilter);
        assertEquals(270f, page.rotateDegree, 0f);
        assertEquals("{\"width\":0,\"height\":0}", page.point1);
        assertEquals("{\"width\":120,\"height\":160}", page.point3);
        assertTrue(new File(page.file).getName().matches("page_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(page.file);
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        assertEquals(DocumentResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeScansUsedUpOpenTheStore() throws Exception {
        AppUtils.putPref("key_document_scan_used", 1000);
        DocumentEditActivity activity = open();
        assertEquals(VipStoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blackAndWhiteWithoutVipOpensTheStoreAndSavesNothing() throws Exception {
        DocumentEditActivity activity = open();
        filter(activity, R.id.ibn_black_white);
        click(activity.findViewById(R.id.btn_save));
        assertEquals(VipStoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pages().isEmpty());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
