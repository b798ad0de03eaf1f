/*
 * Tests the capture screens under Robolectric: PdfScanActivity, which starts a new document, and
 * PdfScan2Activity, which adds pages to the current one. CameraView takes its frame from the image
 * file named in the CameraView.FRAME_SETTING system property. A capture finishes the screen and
 * starts DocumentEditActivity with "key_raw_path" set to a raw_<digits>.jpg file. Gallery import
 * first shows a dialog, then asks for storage permission with request code 2020, then starts a
 * pick with request code 10000, and finally copies the picked file. Every test begins with one
 * stored page row standing for an earlier document.
 */
package com.sysafen.scan.ui.scan;

import static com.sysafen.scan.ui.scan.ScanTestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import billing.support.FlashMode;

import com.idevsze.office.scanner.R;
import com.otaliastudios.cameraview.CameraView;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.DocumentEditActivity;
import com.sysafen.scan.ui.PdfScan2Activity;
import com.sysafen.scan.ui.PdfScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanCaptureTest {
    /**
     * PdfScanActivity must clear this row on opening, while PdfScan2Activity must keep it.
     */
    @Before
    public void previousDocument() {
        new DocPageModel().save();
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so the frame path is cleared to keep it
        // from reaching later tests.
        System.clearProperty(CameraView.FRAME_SETTING);
    }

    /**
     * Consumes the next started intent, so a second call would look at a later activity.
     */
    private static File editorRawFile(Activity activity) {
        Intent intent = next(activity);
        assertEquals(DocumentEditActivity.class.getName(), intent.getComponent().getClassName());
        File raw = new File(intent.getStringExtra("key_raw_path"));
        assertTrue(raw.getName().matches("raw_\\d+\\.jpg"));
        return raw;
    }

    /**
     * The centre pixel is enough to tell the on icon from the off icon.
     */
    private static int flashIconColor(ImageView flash) {
        Bitmap icon = ((BitmapDrawable) flash.getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void shutterFromHomeSavesUprightFrameForANewDocument() throws Exception {
        // The frame is 200 pixels wide and 100 high; the raw file checked below is 100 wide and
        // 200 high, so the capture is saved turned by a quarter.
        File frame = pageImage("frame.jpg", 200, 100);
        System.setProperty(CameraView.FRAME_SETTING, frame.getAbsolutePath());
        PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        assertTrue(pages().isEmpty());

        ImageView flash = activity.findViewById(R.id.iv_flash_light);
        int offColor = flashIconColor(flash);
        click(flash);
        assertEquals(FlashMode.ON, activity.cameraView.getFlash());
        assertNotEquals(offColor, flashIconColor(flash));
        click(flash);
        assertEquals(FlashMode.OFF, activity.cameraView.getFlash());
        // A second tap returns both the flash mode and the icon to their first state.
        assertEquals(offColor, flashIconColor(flash));

        click(activity.findViewById(R.id.btn_take));
        // The frame is saved off the main thread, so the test waits for the screen to finish.
        waitFor(activity::isFinishing);
        Bitmap saved = BitmapFactory.decodeFile(editorRawFile(activity).getAbsolutePath());
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void shutterForMorePagesKeepsTheDocument() throws Exception {
        PdfScan2Activity activity = Robolectric.buildActivity(PdfScan2Activity.class).setup().get();
        click(activity.findViewById(R.id.btn_take));
        waitFor(activity::isFinishing);
        assertTrue(editorRawFile(activity).isFile());
        // Only the earlier row is present, so the capture itself stores no page; the editor does
        // that.
        assertEquals(1, pages().size());
    }

    @Test
    public void galleryAsksPermissionThenCopiesThePickedImage() throws Exception {
        PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        click(activity.findViewById(R.id.iv_album));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is always true just runs the looper once, letting the permission
        // request go out.
        waitFor(() -> true);
        assertEquals(2020, shadowOf(activity).getLastRequestedPermission().requestCode);

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("image/*"), picker);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 in grantResults is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2020, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        File picked = pageImage("picked.jpg", 80, 120);
        activity.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The raw file passed to the editor must be a byte-for-byte copy of the picked file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(editorRawFile(activity).toPath()));
    }

    @Test
    public void pickedContentThatCannotBeOpenedOpensNothing() {
        PdfScanActivity activity = Robolectric.buildActivity(PdfScanActivity.class).setup().get();
        // Opening the URI fails because the file does not exist, and in that case no editor may be
        // started.
        activity.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing.jpg")));
        assertNull(next(activity));
    }
}
