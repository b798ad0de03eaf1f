/*
 * Camera screen that turns a camera shot or a gallery image into a JPEG file in the output
 * directory and passes it to the next step. initViews must run first, because it sets cameraView,
 * which onResume starts, onPause stops and onDestroy releases. saveCapturedPhoto takes captured
 * JPEG bytes, fixes their orientation with decodeAndRotate, writes the file and posts
 * PdfScan2CropRunnable with its path to the UI thread. The album button goes through
 * openPhotoLibrary to a pick intent with request code 10000. onActivityResult handles that result
 * by copying the picked stream to a file and opening DocumentEditActivity.
 */
package com.sysafen.scan.ui;

import android.Manifest;
import android.content.Context;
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
import app.bootstrap.ui.PdfScan2Callback;
import app.bootstrap.ui.PdfScan2CropRunnable;
import app.ui.base.BaseActivity;

import shared.storage.util.ClickTimer;

import com.idevsze.office.scanner.R;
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

public class PdfScan2Activity extends BaseActivity {
    public ImageView previewView;
    public CameraView cameraView;
    /**
     * Set to true when the take button is pressed; nothing in this class reads it or clears it.
     */
    public boolean takingPicture;
    /**
     * Its icon is swapped in onViewClicked so it always matches the flash mode just set on
     * cameraView.
     */
    public ImageView flashButton;

    /**
     * Static, with the activity passed in. The finished file is handed on through runOnUiThread,
     * so the caller may run on a background thread. Orientation is fixed before any file is
     * opened, so the saved JPEG is already upright or mirrored.
     */
    public static void saveCapturedPhoto(PdfScan2Activity activity, byte[] jpeg) {
        Bitmap rotatedBitmap = activity.decodeAndRotate(jpeg);
        FileOutputStream fos = null;
        try {
            File outputDir = ClickTimer.getOutputDir();
            // File names differ only by the current millisecond, for example raw_12345.jpg, in the
            // directory from ClickTimer.getOutputDir.
            String path = outputDir.getAbsolutePath() + File.separator + "raw_" + System.currentTimeMillis() + ".jpg";
            fos = new FileOutputStream(path);
            // Quality 100 keeps the re-encoded JPEG as close as possible to the decoded pixels.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            DebugLogger.log(rotatedBitmap.getWidth() + ":" + rotatedBitmap.getHeight());
            // The stream is closed before the crop runnable is posted, so the file is fully
            // written when the path is handed on.
            fos.close();
            activity.runOnUiThread(new PdfScan2CropRunnable(activity, path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The annotation uses the same code, 2020, that is passed to requestPermissions.
     * onRequestPermissionsResult sends the outcome to AppUtils together with this activity.
     */
    @PermissionRequest(2020)
    private void openPhotoLibrary() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(this, permissions))
            AppUtils.requestPermissions(this, getString(R.string.permission_album_rationale), 2020, permissions);
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            // The picker is launched only if at least one activity can handle the pick intent. If
            // none can, the tap does nothing.
            List<ResolveInfo> resolveInfoList = AppBootstrap.instance.application.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Request code 10000 is the one that onActivityResult checks for.
            if (resolveInfoList.size() > 0) startActivityForResultLogged(this, intent, 10000);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        previewView = findViewById(R.id.preview);
        cameraView = findViewById(R.id.camera);
        // The listener gets this activity, which lets camera events reach saveCapturedPhoto and
        // the other members of the activity.
        cameraView.addCameraListener(new PdfScan2Callback(this));
        cameraView.setPlaySounds(false);
        cameraView.setPictureSize(new ReverseOrderSorter());
        // Tapping the preview focuses at that point and shows a focus marker.
        cameraView.mapGesture(GestureType.TAP, AutoFocusMode.FOCUS_WITH_MARKER);
        flashButton = findViewById(R.id.iv_flash_light);
        flashButton.setOnClickListener(this);
        findViewById(R.id.btn_take).setOnClickListener(this);
        findViewById(R.id.iv_album).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A cancelled pick ends at one of the null checks on data, the
        // uri or the stream.
        if (requestCode == 10000) {
            if (data == null) return;
            Uri uri = data.getData();
            if (uri == null) return;
            InputStream inputStream = null;
            try {
                // openInputStream can return null or throw FileNotFoundException. In both cases
                // the method returns without writing anything.
                inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null) return;
            } catch (FileNotFoundException e) {
                return;
            }
            File outputDir = ClickTimer.getOutputDir();
            // Uses the same raw_<millis>.jpg naming as camera shots. The picked bytes are copied
            // unchanged, whatever format the image is in.
            String path = outputDir.getAbsolutePath() + File.separator + "raw_" + System.currentTimeMillis() + ".jpg";
            File dest = new File(path);
            final boolean success = ClickTimer.writeStreamToFile(dest, inputStream);
            try {
                // The stream is closed whether or not the copy succeeded, and before success is
                // checked.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!success) return;

            // The editor opens only if SmartCropper.ready is true after SmartCropper.init runs. Otherwise
            // the copied file stays in the output directory and nothing opens.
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
                // Capture runs asynchronously. The picture arrives later through the listener
                // added in initViews.
                cameraView.takePicture();
                break;
            case R.id.iv_album:
                openPhotoLibrary();
                break;
            case R.id.iv_flash_light:
                // Only OFF switches to ON. Every other flash mode falls into the else branch and
                // becomes OFF.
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

    /**
     * Starts this screen with no extras, through the logging wrapper below.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PdfScan2Activity.class);
        startActivityLogged(context, intent);
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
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
            // Passing filter as true smooths the pixels while they are resampled under the
            // rotation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            if (cameraView.getFacing() == LensFacing.FRONT) {
                Matrix matrix = new Matrix();
                // For a portrait front-camera frame only the horizontal mirror is applied, with no
                // rotation.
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
        // Hides the preview image 300 ms after loading ends. This is skipped when the activity is
        // finishing.
        previewView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The visibility is checked again when the delay ends, because the view may
                // already have changed by then.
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
        // Stops the camera while the screen is not visible; onResume starts it again.
        cameraView.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results, along with this activity, to AppUtils, which handles the 2020
        // album request.
        AppUtils.notifyPermissionResult(requestCode, permissions, grantResults, new Object[]{this});
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.start();
    }
}
