package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.click;
import static com.sysafen.scan.ui.scan.ScanTestKit.pageImage;
import static com.sysafen.scan.ui.scan.ScanTestKit.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import billing.support.FlashMode;

import com.idevsze.office.scanner.R;
import com.otaliastudios.cameraview.CameraView;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentEditActivity;
import com.sysafen.scan.ui.PdfScan2Activity;
import com.sysafen.scan.ui.PdfScanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty(CameraView.FRAME_SETTING);
    }

    private static void storedPage() {
        DocPageModel page = new DocPageModel();
        page.pageId = 1;
        page.file = "old.jpg";
        page.save();
    }

    private static String nextEditorPath(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentEditActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("key_raw_path");
    }

    @Test
    public void shutterSavesUprightFrameAndOpensEditorForNewDocument() throws Exception {
        storedPage();
        File frame = pageImage(new File(app.getCacheDir(), "frame.jpg"), 200, 100);
        System.setProperty(CameraView.FRAME_SETTING, frame.getAbsolutePath());
        final PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        assertTrue(LitePal.order("pageId asc").find(DocPageModel.class).isEmpty());

        ImageView flash = activity.findViewById(R.id.iv_flash_light);
        click(flash);
        assertEquals(FlashMode.ON, activity.cameraView.getFlash());
        Bitmap icon = ((BitmapDrawable) flash.getDrawable()).getBitmap();
        int onColor = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        click(flash);
        assertEquals(FlashMode.OFF, activity.cameraView.getFlash());
        icon = ((BitmapDrawable) flash.getDrawable()).getBitmap();
        assertTrue(onColor != icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));

        click(activity.findViewById(R.id.btn_take));
        waitFor(() -> activity.isFinishing());
        File raw = new File(nextEditorPath(activity));
        assertTrue(raw.getName().matches("raw_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(raw.getAbsolutePath());
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void scanForMorePagesKeepsTheDocument() throws Exception {
        storedPage();
        final PdfScan2Activity activity = Robolectric.buildActivity(PdfScan2Activity.class).setup().get();
        click(activity.findViewById(R.id.btn_take));
        waitFor(() -> activity.isFinishing());
        assertTrue(new File(nextEditorPath(activity)).isFile());
        assertEquals(1, LitePal.order("pageId asc").find(DocPageModel.class).size());
    }

    @Test
    public void galleryAsksPermissionThenCopiesPickedImage() throws Exception {
        PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        click(activity.findViewById(R.id.iv_album));
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2020, shadowOf(activity).getLastRequestedPermission().requestCode);

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("image/*"), picker);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2020, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        File picked = pageImage(new File(app.getCacheDir(), "picked.jpg"), 80, 120);
        activity.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File raw = new File(nextEditorPath(activity));
        assertTrue(raw.getName().startsWith("raw_"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(raw.toPath()));
    }

    @Test
    public void pickedContentThatCannotBeOpenedOpensNothing() {
        PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        activity.onActivityResult(10000, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
