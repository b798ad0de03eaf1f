/*
 * Camera screen that starts a fresh document: each time its views are set up, it deletes every
 * stored DocPageModel row. It then turns a camera shot or a gallery image into a JPEG file in the
 * output directory. initViews sets cameraView, which onResume starts, onPause stops and onDestroy
 * releases, so initViews must run before any of these. saveCapturedPhoto orients the JPEG bytes
 * through decodeAndRotate, writes raw_<millis>.jpg and posts PdfScanCropRunnable with the path to
 * the UI thread. The album button opens a pick intent with request code 10000, and
 * onActivityResult copies the picked image to a file and opens DocumentEditActivity.
 */
package com.sysafen.scan.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import billing.support.AppUtils;
import shared.device.support.AutoFocusMode;
import billing.support.FlashMode;
import shared.device.support.GestureType;
import billing.support.LensFacing;
import billing.support.ReverseOrderSorter;

import app.bootstrap.AppBootstrap;
import app.bootstrap.reserved.Reserved3;
import app.bootstrap.ui.PdfScanCallback;
import app.bootstrap.ui.PdfScanCropRunnable;
import app.ui.base.BaseActivity;

import shared.storage.util.ClickTimer;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.otaliastudios.cameraview.CameraView;
import com.safedk.android.utils.Logger;

import ext.logging.core.DebugLogger;

import org.greenrobot.eventbus.Subscribe;
import permissions.request.annotation.PermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.pqpo.smartcropperlib.SmartCropper;

import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class PdfScanActivity extends BaseActivity {
    public ImageView previewView;
    public CameraView cameraView;
    /**
     * Set to true by the take button; nothing in this class reads it or resets it.
     */
    public boolean takingPicture;
    public ImageView flashButton;

    /**
     * Static, with the activity passed in explicitly. runOnUiThread at the end lets callers run on
     * a background thread, while the crop step runs on the UI thread.
     */
    public static void saveCapturedPhoto(PdfScanActivity activity, byte[] jpeg) {
        Bitmap rotatedBitmap = activity.decodeAndRotate(jpeg);
        FileOutputStream fos = null;
        try {
            File outputDir = ClickTimer.getOutputDir();
            // Names differ only by the millisecond, for example raw_12345.jpg, in ClickTimer's
            // output directory.
            String path = outputDir.getAbsolutePath() + File.separator + "raw_" + System.currentTimeMillis() + ".jpg";
            fos = new FileOutputStream(path);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            DebugLogger.log(rotatedBitmap.getWidth() + ":" + rotatedBitmap.getHeight());
            // The file is closed before PdfScanCropRunnable receives its path, so the crop step
            // reads a complete file.
            fos.close();
            activity.runOnUiThread(new PdfScanCropRunnable(activity, path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The annotation value 2020 matches the request code given to requestPermissions.
     * onRequestPermissionsResult passes the result to AppUtils with this activity.
     */
    @PermissionRequest(2020)
    private void openPhotoLibrary() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(this, permissions))
            AppUtils.requestPermissions(this, getString(R.string.permission_album_rationale), 2020, permissions);
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            // The picker opens only if some activity resolves the pick intent. Otherwise the tap
            // has no effect.
            List<ResolveInfo> resolveInfoList = AppBootstrap.instance.application.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // 10000 is the code that onActivityResult checks for.
            if (resolveInfoList.size() > 0) startActivityForResultLogged(this, intent, 10000);
        }
    }

    /**
     * Runs the LitePal deletion before any view wiring, so DocPageModel rows saved on earlier
     * visits are removed each time this screen's views are set up.
     */
    @Override
    public void initViews() {
        // A scan from Home starts a new document.
        LitePal.deleteAll(DocPageModel.class);
        findViewById(R.id.btn_back).setOnClickListener(this);
        previewView = findViewById(R.id.preview);
        cameraView = findViewById(R.id.camera);
        // The callback is given this activity so camera events can reach saveCapturedPhoto and the
        // other members.
        cameraView.addCameraListener(new PdfScanCallback(this));
        cameraView.setPlaySounds(false);
        cameraView.setPictureSize(new ReverseOrderSorter());
        // Tapping the preview focuses on that spot and shows a marker there.
        cameraView.mapGesture(GestureType.TAP, AutoFocusMode.FOCUS_WITH_MARKER);
        flashButton = findViewById(R.id.iv_flash_light);
        flashButton.setOnClickListener(this);
        findViewById(R.id.btn_take).setOnClickListener(this);
        findViewById(R.id.iv_album).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored. A cancelled or empty pick exits at the checks on data, the uri or
        // the stream.
        if (requestCode == 10000) {
            if (data == null) return;
            Uri uri = data.getData();
            if (uri == null) return;
            InputStream inputStream = null;
            try {
                // A null stream and a FileNotFoundException both end the method quietly.
                inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null) return;
            } catch (FileNotFoundException e) {
                return;
            }
            File outputDir = ClickTimer.getOutputDir();
            // Camera shots use the same naming. The picked bytes are copied as they are, even
            // though the file is named .jpg.
            String path = outputDir.getAbsolutePath() + File.separator + "raw_" + System.currentTimeMillis() + ".jpg";
            File dest = new File(path);
            final boolean success = ClickTimer.writeStreamToFile(dest, inputStream);
            try {
                // The stream is closed before success is checked, so it is released even when the
                // copy fails.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!success) return;
            // The editor opens only if SmartCropper.ready is true after SmartCropper.init runs. Otherwise
            // the copy stays in the output directory.
            SmartCropper.init(AppBootstrap.instance.application);
            if (SmartCropper.ready) {
                DocumentEditActivity.start(this, path);
            }
        }
    }

    @Override
    public void onViewClicked(int id) {
        switch (id) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_take:
                takingPicture = true;
                // This call only starts the capture. The image comes back later through
                // PdfScanCallback.
                cameraView.takePicture();
                break;
            case R.id.iv_album:
                openPhotoLibrary();
                break;
            case R.id.iv_flash_light:
                // Any mode other than OFF, not only ON, falls into the else branch and becomes
                // OFF.
                if (cameraView.getFlash() == FlashMode.OFF) {
                    cameraView.setFlash(FlashMode.ON);
                    flashButton.setImageResource(R.drawable.ic_camera_flash_enable);
                } else {
                    flashButton.setImageResource(R.drawable.ic_camera_flash_disable);
                    cameraView.setFlash(FlashMode.OFF);
                }
                break;
        }
    }

    // Logs the call before starting the activity for a result; a null intent is ignored.
    public static void startActivityForResultLogged(FragmentActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // Turns landscape frames upright and mirrors shots from the front camera.
    public final Bitmap decodeAndRotate(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(cameraView.getFacing() == LensFacing.FRONT ? 270 : 90);
            if (cameraView.getFacing() == LensFacing.FRONT) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            }
            // Passing filter as true smooths the result of the rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            if (cameraView.getFacing() == LensFacing.FRONT) {
                Matrix matrix = new Matrix();
                // A portrait front-camera frame is only mirrored, with no rotation.
                matrix.setScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    @Override
    public void dismissLoading() {
        super.dismissLoading();
        if (isFinishing()) return;
        // The preview image is hidden 300 ms after loading ends, unless the activity is finishing.
        previewView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked again after the delay, because it may have changed in the
                // meantime.
                if (previewView.getVisibility() == View.VISIBLE)
                    previewView.setVisibility(View.GONE);
            }
        }, 300);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Reserved3 reserved3) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is stopped while the screen is not visible and started again in onResume.
        cameraView.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands permission results, with this activity, to AppUtils for the 2020 album request.
        AppUtils.notifyPermissionResult(requestCode, permissions, grantResults, new Object[]{this});
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.start();
    }
}
