/*
 * Lets the user prepare one captured page before saving. It loads the raw image into a crop view,
 * applies one of four colour modes on a background executor, and turns the view in 90 degree
 * steps. Saving writes the cropped and rotated result as a JPEG and records the page. The UI
 * thread and the executor tasks share the rawPath, filterType, rotateDegree and image-size fields.
 * Callers begin with start(), which passes the raw path. onPostCreate then loads the image and
 * checks a free-use counter, which each successful save raises, and sends users who have not paid
 * to the store once the limit is reached.
 */
package com.sysafen.scan.ui;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.bootstrap.AppBootstrap;
import app.bootstrap.scan.ColorMode;
import app.bootstrap.ui.ScaleUpdater;
import app.ui.base.BaseActivity;
import app.imaging.NativeLoader;
import app.imaging.geometry.PointFloat;
import app.imaging.geometry.PointParcelable;
import shared.storage.util.ClickTimer;
import billing.support.AppUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.idevsze.office.scanner.R;
import com.sysafen.scan.bean.ProjectConfigBean;
import com.sysafen.scan.ui.iap.VipStoreActivity;
import com.safedk.android.utils.Logger;

import app.billing.BillingManager;
import platform.concurrent.core.executor.HandlerHolder;
import app.hotupdate.HotUpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.json.JSONObject;

public class DocumentEditActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_edit;
    }

    /**
     * Comes from the key_raw_path extra that start() puts in the Intent. Every filter and every
     * save decodes this file again.
     */
    public String rawPath;
    public ImageButton colorButton;
    public ImageButton grayScaleButton;
    public ImageButton blackWhiteButton;
    public ImageButton photoButton;
    public TextView colorLabel;
    public TextView grayScaleLabel;
    public TextView blackWhiteLabel;
    public TextView photoLabel;
    public CropImageView cropView;
    public View filterTab, rotateTab;

    @Override
    public void initViews() {
        rawPath = getIntent().getStringExtra("key_raw_path");
        AppBarLayout layout = findViewById(R.id.appBarLayout);
        // State list animators only exist from API 21, so older devices keep the app bar's default
        // elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = AnimatorInflater.loadStateListAnimator(getApplicationContext(), R.animator.appbar_elevation);
            layout.setStateListAnimator(stateListAnimator);
        }
        findViewById(R.id.btn_back).setOnClickListener(this);

        cropView = findViewById(R.id.iv_crop);
        cropView.setShowGuideLine(false);

        findViewById(R.id.btn_save).setOnClickListener(this);
        colorButton = findViewById(R.id.ibn_color);
        grayScaleButton = findViewById(R.id.ibn_gray_scale);
        blackWhiteButton = findViewById(R.id.ibn_black_white);
        photoButton = findViewById(R.id.ibn_photo);
        colorButton.setOnClickListener(this);
        grayScaleButton.setOnClickListener(this);
        blackWhiteButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        colorLabel = findViewById(R.id.tv_filter_color);
        grayScaleLabel = findViewById(R.id.tv_filter_gray);
        blackWhiteLabel = findViewById(R.id.tv_filter_black);
        photoLabel = findViewById(R.id.tv_filter_photo);
        filterTab = findViewById(R.id.tab_doc_filter);
        rotateTab = findViewById(R.id.tab_doc_rotate);
        filterTab.setOnClickListener(this);
        rotateTab.setOnClickListener(this);
    }

    /**
     * Set before its bitmap is ready, so a save made just after a tap records the new mode even
     * while processing is still pending. It starts as COLOR to match the button that onPostCreate
     * selects.
     */
    public ColorMode filterType = ColorMode.COLOR;

    /**
     * Shows the loading state, then decodes the raw file afresh on the executor so that modes
     * never stack on one another. The result is posted to the crop view on the UI thread, where
     * the loading state is dismissed.
     */
    public final void applyFilter(final ColorMode type) {
        filterType = type;
        showLoading(false);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bitmap rawBitmap = BitmapFactory.decodeFile(rawPath);
                Bitmap bitmapFilter;
                if (type == ColorMode.COLOR) {
                    bitmapFilter = ClickTimer.adjustBitmap(rawBitmap, 1, 1);
                } else if (type == ColorMode.GRAY_SCALE) {
                    // Gray scale first measures the bitmap, then passes the y of the returned
                    // point ahead of its x.
                    PointFloat pointFloat = ClickTimer.analyzeBitmap(rawBitmap);
                    bitmapFilter = ClickTimer.filterBitmapWithLevels(rawBitmap, pointFloat.y, pointFloat.x, 2);
                } else if (type == ColorMode.BLACK_WHITE) {
                    bitmapFilter = ClickTimer.adjustBitmap(rawBitmap, 1, 2);
                } else {
                    // PHOTOGRAPH, and any other mode, shows the raw bitmap unchanged.
                    bitmapFilter = rawBitmap;
                }
                final Bitmap result = bitmapFilter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cropView.setImageBitmap(result);
                        dismissLoading();
                    }
                });
            }
        };
        HandlerHolder.executor.execute(task);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The loading state stays up until the first bitmap reaches the crop view.
        showLoading(false);
        NativeLoader.preload();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Bitmap rawBitmap = BitmapFactory.decodeFile(rawPath);
                // The raw size in pixels is kept for rotation, which maps the image corners (0,0)
                // and (width,height) into view coordinates.
                imageWidth = rawBitmap.getWidth();
                imageHeight = rawBitmap.getHeight();
                // The first view uses the same settings as the COLOR branch of applyFilter, while
                // prepareCrop is given the unfiltered bitmap.
                final Bitmap bitmap = ClickTimer.adjustBitmap(rawBitmap, 1, 1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Selects the COLOR button and label so the screen matches the default
                        // filterType.
                        colorButton.setSelected(true);
                        colorLabel.setSelected(true);
                        cropView.setImageBitmap(bitmap);
                        cropView.prepareCrop(rawBitmap, false);
                        dismissLoading();
                    }
                });
            }
        };
        HandlerHolder.executor.execute(task);
        // Free users go to the store once the free scan quota is used up.
        boolean isPay = AppBootstrap.instance.hasPurchase();
        boolean hasUseUp = false;
        if (!isPay) {
            int useCount = AppUtils.getPrefInt("key_document_scan_used");
            // A positive value already cached in ClickTimer is used as it is. Otherwise
            // settings.json is read and parsed through ProjectConfigBean.
            int maxFreeUseCount = ClickTimer.maxFreeUseCount;
            if (maxFreeUseCount <= 0) {
                JSONObject object = HotUpdateManager.loadLocalConfig(AppBootstrap.instance.application, "settings.json");
                if (object != null) {
                    ProjectConfigBean configBean = new Gson().fromJson(object.toString(), ProjectConfigBean.class);
                    // The parsed value is cached even when it is zero or below, so the file is
                    // read again next time; only the local copy falls back to 5.
                    ClickTimer.maxFreeUseCount = maxFreeUseCount = configBean.getMaxFreeUseCount();
                    if (maxFreeUseCount <= 0) {
                        maxFreeUseCount = 5;
                    }
                } else {
                    maxFreeUseCount = 5;
                }
            }
            // Example: with no settings file the limit is 5, so stored counts from 0 to 4 pass and
            // a count of 5 opens the store.
            hasUseUp = useCount >= maxFreeUseCount;
        }
        if (hasUseUp) {
            VipStoreActivity.start(this, DocumentEditActivity.class.getSimpleName());
        }
    }

    /**
     * Written by the load task on the executor, and zero until that task has run.
     */
    public float imageWidth, imageHeight;
    /**
     * Read by rotation and by save. No code in this class assigns it; the rotation's end action is
     * handed this activity.
     */
    public float rotateDegree;

    @Override
    public void onViewClicked(int viewId) {
        switch (viewId) {
            case R.id.tab_doc_rotate:
                // Turns 90 degrees counterclockwise from rotateDegree, truncated to whole degrees
                // and wrapped into 0 to 359. Example: 0 gives -90, which becomes 270, and 90 gives
                // 0.
                float rotate = (int) (rotateDegree - 90f) % 360;
                if (rotate < 0) {
                    rotate += 360f;
                }
                float scale = 1f;
                // When the angle is not a multiple of 180, the image's width and height swap on
                // screen, so it is rescaled to fit the view; otherwise the scale stays 1.
                if (Math.abs(rotate % 180) != 0) {
                    float[] start = ClickTimer.mapPoint(cropView, 0, 0);
                    float[] end = ClickTimer.mapPoint(cropView, imageWidth, imageHeight);
                    PointParcelable startPoint = new PointParcelable(start[0], start[1]);
                    PointParcelable endPoint = new PointParcelable(end[0], end[1]);
                    float imageRealWidth = endPoint.x - startPoint.x;
                    float imageRealHeight = endPoint.y - startPoint.y;
                    float viewWidth = cropView.getWidth();
                    float viewHeight = cropView.getHeight();
                    // Example: an image drawn at 800x600 in an 800x1000 view gives 800*800/600,
                    // about 1067, which is over 1000. The scale is then 1000/800 = 1.25, and the
                    // turned image fills 750x1000.
                    if (imageRealWidth * viewWidth / imageRealHeight > viewHeight) {
                        scale = viewHeight / imageRealWidth;
                    } else {
                        scale = viewWidth / imageRealHeight;
                    }
                }
                // A zero duration applies the rotation and scale at once. The end action receives
                // this activity and the new angle.
                cropView.animate().rotation(rotate)
                        .scaleX(scale)
                        .scaleY(scale)
                        .setDuration(0)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(new ScaleUpdater(this, rotate))
                        .start();
                break;
            case R.id.tab_doc_filter:

                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_save:
                // The black-and-white mode requires VIP. The label's selected state is what gets
                // checked, so label selection must stay in step with applyFilter. Nothing is
                // written on this path.
                if (blackWhiteLabel.isSelected() && !BillingManager.getInstance().isVip()) {
                    VipStoreActivity.start(this, DocumentEditActivity.class.getSimpleName()+"/BlackWhiteFilter");
                    return;
                }
                Runnable saveTask = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the executor. The rotation is applied to the cropped bitmap, not
                        // taken from the rotated view.
                        Bitmap bitmap = cropView.crop();
                        // The name carries the current time in milliseconds, so saves made in
                        // different milliseconds get different files.
                        String path = ClickTimer.getOutputDir().getAbsolutePath() + File.separator + "page_" + System.currentTimeMillis() + ".jpg";
                        if (rotateDegree != 0) {
                            bitmap = ClickTimer.rotateBitmap(bitmap, rotateDegree);
                        }
                        try (FileOutputStream outputStream = new FileOutputStream(new File(path))) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            // Runs only if opening and writing the file did not throw. It records
                            // the raw and output paths together with the mode, the rotation and
                            // the crop points.
                            ClickTimer.savePage(rawPath, path, filterType, rotateDegree, cropView.getCropPoints());
                        } catch (IOException e) {
                            // A page that could not be written is not saved or counted, and the
                            // editor stays open.
                            e.printStackTrace();
                            return;
                        }
                        // Runs only after the page was written. It is still on the executor thread.
                        DocumentResultActivity.start(DocumentEditActivity.this);
                        finish();

                        // The stored counter is raised to at least 0 before one is added, so a
                        // stored -1 becomes 1. onPostCreate compares this count with the free
                        // limit.
                        int useCount = AppUtils.getPrefInt("key_document_scan_used");
                        if (useCount < 0) {
                            useCount = 0;
                        }
                        useCount += 1;
                        AppUtils.putPref("key_document_scan_used", Integer.valueOf(useCount));
                    }
                };
                HandlerHolder.executor.execute(saveTask);
                break;
            // Each mode button starts its filter and then marks only its own button and label as
            // selected, which the save check depends on.
            case R.id.ibn_color:
                applyFilter(ColorMode.COLOR);
                colorButton.setSelected(true);
                grayScaleButton.setSelected(false);
                blackWhiteButton.setSelected(false);
                photoButton.setSelected(false);
                colorLabel.setSelected(true);
                grayScaleLabel.setSelected(false);
                blackWhiteLabel.setSelected(false);
                photoLabel.setSelected(false);
                break;
            case R.id.ibn_gray_scale:
                applyFilter(ColorMode.GRAY_SCALE);
                colorButton.setSelected(false);
                grayScaleButton.setSelected(true);
                blackWhiteButton.setSelected(false);
                photoButton.setSelected(false);
                colorLabel.setSelected(false);
                grayScaleLabel.setSelected(true);
                blackWhiteLabel.setSelected(false);
                photoLabel.setSelected(false);
                break;
            case R.id.ibn_black_white:
                applyFilter(ColorMode.BLACK_WHITE);
                colorButton.setSelected(false);
                grayScaleButton.setSelected(false);
                blackWhiteButton.setSelected(true);
                photoButton.setSelected(false);
                colorLabel.setSelected(false);
                grayScaleLabel.setSelected(false);
                blackWhiteLabel.setSelected(true);
                photoLabel.setSelected(false);
                break;
            case R.id.ibn_photo:
                applyFilter(ColorMode.PHOTOGRAPH);
                colorButton.setSelected(false);
                grayScaleButton.setSelected(false);
                blackWhiteButton.setSelected(false);
                photoButton.setSelected(true);
                colorLabel.setSelected(false);
                grayScaleLabel.setSelected(false);
                blackWhiteLabel.setSelected(false);
                photoLabel.setSelected(true);
                break;
        }
    }

    /**
     * Opens the editor for the given image file and finishes the calling activity, so pressing
     * back from the editor does not return to it.
     */
    public static void start(Activity activity, String rawPath) {
        Intent intent = new Intent();
        intent.setClass(activity, DocumentEditActivity.class);
        intent.putExtra("key_raw_path", rawPath);
        startActivitySafely(activity, intent);
        activity.finish();
    }

    /**
     * A null intent is ignored and nothing is started; start() always passes a non-null one.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
