/*
 * Camera and gallery screen that turns a picture into recognized text. processImage takes raw
 * picture bytes, orients them with decodeAndRotate and passes the Bitmap to recognizeText; a
 * gallery image is decoded in onActivityResult and goes the same way. recognizeText runs an
 * OcrTask whose listener shows a WaitingDialog at the start. On success or failure the listener
 * hides the dialog and the preview, then either opens ResultActivity with the text or shows the
 * error in a toast. The album and shutter buttons open the VIP store instead whenever
 * ClickTimer.canProceed() returns true.
 */
package com.sysafen.scan.ui.ocr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bootstrap.AppBootstrap;
import app.scanner.core.vision.OcrListener;
import app.scanner.core.vision.OcrTask;
import app.scanner.core.ui.ocr.CameraCallback;
import app.ui.base.BaseActivity;
import app.ui.waiting.WaitingDialog;

import billing.support.AppUtils;
import billing.support.FlashMode;
import billing.support.LensFacing;
import billing.support.ReverseOrderSorter;
import shared.device.support.AutoFocusMode;
import shared.device.support.GestureType;

import shared.storage.util.ClickTimer;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.iap.VipStoreActivity;
import com.otaliastudios.cameraview.CameraView;

import permissions.request.annotation.PermissionRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class OCRActivity extends BaseActivity {

    public ImageView previewView;
    public CameraView cameraView;
    public ImageView flashButton;
    /**
     * Created on the first OCR start and reused for later runs.
     */
    public WaitingDialog waitingDialog;
    public boolean takingPhoto;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ocr;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        previewView = findViewById(R.id.preview);
        cameraView = findViewById(R.id.camera);
        cameraView.addCameraListener(new CameraCallback(this));
        cameraView.setPlaySounds(false);
        cameraView.setPictureSize(new ReverseOrderSorter());
        cameraView.mapGesture(GestureType.TAP, AutoFocusMode.FOCUS_WITH_MARKER);
        flashButton = findViewById(R.id.iv_flash_light);
        flashButton.setOnClickListener(this);
        findViewById(R.id.btn_take).setOnClickListener(this);
        findViewById(R.id.iv_album).setOnClickListener(this);
    }

    @Override
    public void onViewClicked(int id) {
        switch (id) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.iv_album:
                // When canProceed() is true the store opens with the open_id "OCRActivity/Album";
                // the gallery opens only otherwise.
                if (ClickTimer.canProceed()) {
                    VipStoreActivity.start(this, OCRActivity.class.getSimpleName() + "/Album");
                } else {
                    openPhotoLibrary();
                }
                break;
            case R.id.iv_flash_light:
                // The flash toggles between OFF and ON only: any mode other than OFF counts as on
                // and is switched off.
                if (cameraView.getFlash() == FlashMode.OFF) {
                    cameraView.setFlash(FlashMode.ON);
                    flashButton.setImageResource(R.drawable.ic_camera_flash_enable);
                } else {
                    flashButton.setImageResource(R.drawable.ic_camera_flash_disable);
                    cameraView.setFlash(FlashMode.OFF);
                }
                break;
            case R.id.btn_take:
                if (ClickTimer.canProceed()) {
                    VipStoreActivity.start(this, OCRActivity.class.getSimpleName() + "/Camera");
                } else {
                    // The flag is set before takePicture() is called.
                    takingPhoto = true;
                    cameraView.takePicture();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera's start and stop follow the activity's resume and pause, so the camera runs
        // only while the screen is in the foreground.
        cameraView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraView.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 is the request code that openPhotoLibrary uses for the gallery pick; results for
        // any other code are ignored here.
        if (requestCode == 10000) {
            if (data == null) {
                return;
            }
            Uri photoUri = data.getData();
            if (photoUri == null) {
                return;
            }
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(photoUri);
                if (imageStream == null) {
                    return;
                }
                // decodeStream returns null for data it cannot decode, and recognizeText then
                // returns without starting a task.
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                recognizeText(bitmap);
                imageStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to AppUtils along with this activity. 2020 is the code
        // that openPhotoLibrary both requests with and is annotated with.
        AppUtils.notifyPermissionResult(requestCode, permissions, grantResults, new Object[]{this});
    }

    /**
     * Dismisses the waiting dialog if it is showing, ignoring any error from dismissing it. The
     * preview image is then hidden 300 ms later, posted on the preview view's queue.
     */
    public void hidePreview() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            try {
                waitingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        previewView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (previewView.getVisibility() == View.VISIBLE) {
                    previewView.setVisibility(View.GONE);
                }
            }
        }, 300);
    }

    @PermissionRequest(2020)
    private void openPhotoLibrary() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (AppUtils.hasPermissions(this, permissions)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            PackageManager pm = AppBootstrap.instance.application.getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfos.size() > 0) {
                startActivityForResult(intent, 10000);
            }
        } else {
            String rationale = getString(R.string.permission_album_rationale);
            AppUtils.requestPermissions(this, rationale, 2020, permissions);
        }
    }

    public final void recognizeText(Bitmap bitmap) {
        // A null bitmap is dropped without a message; this also covers gallery images that could
        // not be decoded.
        if (bitmap == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        new String(Base64.decode("Y29t", Base64.DEFAULT));
        byte[] decoded;
        try {
            decoded = Base64.decode("QUl6YVN5Q", Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // The hidden key is not whole base-64 (decode throws "bad base-64"), so the request
            // goes without a key rather than crashing the screen.
            decoded = new byte[0];
        }
        // If the catch above ran, the empty byte array becomes an empty string.
        String requestParam = new String(decoded);
        OcrListener listener = new OcrListener() {
            @Override
            public void onStart() {
                // The dialog is built once and then reused on each run.
                if (waitingDialog == null) {
                    waitingDialog = new WaitingDialog(OCRActivity.this, R.style.DialogTheme_NoDim);
                }
                waitingDialog.show();
            }

            @Override
            public void onSuccess(String text) {
                // Both outcomes go through hidePreview first, so the waiting dialog is closed
                // either way.
                hidePreview();
                Intent intent = new Intent(OCRActivity.this, ResultActivity.class);
                // The text goes to ResultActivity under "extra_result", the same key EditActivity
                // reads.
                intent.putExtra("extra_result", text);
                startActivity(intent);
            }

            @Override
            public void onFailure(String message) {
                hidePreview();
                // The failure message is formatted into the ocr_failed string.
                Toast.makeText(OCRActivity.this, getString(R.string.ocr_failed, message), Toast.LENGTH_SHORT).show();
            }
        };
        OcrTask task = new OcrTask(listener, requestParam, headers, bitmap, "");
        // execute() starts the task, and its results come back only through the listener above.
        task.execute();
    }

    /**
     * Landscape frames (width greater than height) are turned upright: 90 degrees for the back
     * camera and 270 for the front, and front frames are also mirrored. Example: a 4000x3000 back
     * frame becomes 3000x4000. A 3000x4000 front frame is only mirrored, and a portrait back frame
     * is returned as decoded.
     */
    public final Bitmap decodeAndRotate(byte[] data) {
        Bitmap originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Bitmap newBitmap;
        if (originBitmap.getWidth() > originBitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(cameraView.getFacing() == LensFacing.FRONT ? 270 : 90);
            if (cameraView.getFacing() == LensFacing.FRONT) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(originBitmap.getWidth(), 0);
            }
            newBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        } else if (cameraView.getFacing() == LensFacing.FRONT) {
            Matrix matrix = new Matrix();
            matrix.setScale(-1, 1);
            matrix.postTranslate(originBitmap.getWidth(), 0);
            newBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        } else {
            newBitmap = originBitmap;
        }
        return newBitmap;
    }

    /**
     * Decodes, orients and recognizes raw picture bytes in one call for the given activity.
     */
    public static void processImage(OCRActivity activity, byte[] data) {
        activity.recognizeText(activity.decodeAndRotate(data));
    }
}
