/*
 * Shows one scanned page for editing: the raw image file is decoded off the main thread, passed
 * through the stored color filter and shown in a crop view, with the saved rotation and four
 * corner points restored. Filter buttons decode the raw file again and re-filter it. The rotate
 * tab turns the view a quarter turn and keeps the angle in the rotation field. Saving crops the
 * view, applies that rotation, writes a JPEG to the page folder, updates the page record, posts a
 * change event, closes the screen and raises a usage counter. The page arrives through the intent
 * extra that start sets and initViews reads.
 */
package com.sysafen.scan.ui;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import shared.storage.util.ClickTimer;
import app.bootstrap.scan.IntSize;
import app.bootstrap.scan.ColorMode;
import app.ui.base.BaseActivity;
import app.imaging.NativeLoader;
import app.imaging.geometry.PointFloat;
import app.imaging.geometry.PointParcelable;
import app.bootstrap.reserved.DocumentChangedEvent;
import billing.support.AppUtils;
import platform.concurrent.core.executor.HandlerHolder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import me.pqpo.smartcropperlib.view.CropImageView;

public class DocumentPreviewEditActivity extends BaseActivity {
    /**
     * Page being edited, read from the intent in initViews. It must be set before onPostCreate or
     * applyFilter runs, as both decode its raw file.
     */
    public DocPageModel docPage;

    public CropImageView cropImageView;

    public View docFilterTab;
    public View docRotateTab;

    public ImageButton ibnColor;
    public ImageButton ibnGrayScale;
    public ImageButton ibnBlackWhite;
    public ImageButton ibnPhoto;

    public TextView tvColor;
    public TextView tvGrayScale;
    public TextView tvBlackWhite;
    public TextView tvPhoto;

    /**
     * Filter in effect. onPostCreate overwrites it from the page's stored filter, and it is passed
     * to updatePage on save.
     */
    public ColorMode filterType = ColorMode.COLOR;

    /**
     * Angle in degrees in [0, 360), written only by the end action of rotate. Save turns the
     * cropped bitmap by it when it is non-zero.
     */
    public float rotation;

    /**
     * Pixel size of the decoded raw file, set on the worker thread in onPostCreate. rotate maps
     * the far corner (imageWidth, imageHeight) through the view to find the image's shown size.
     */
    public float imageWidth;
    public float imageHeight;

    /**
     * Each call decodes the raw file again, so filters never stack on one another. PHOTOGRAPH
     * matches no branch and shows the raw bitmap unchanged.
     */
    public final void applyFilter(final ColorMode mode) {
        this.filterType = mode;
        showLoading(false);
        HandlerHolder.executor.execute(new Runnable() {
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(docPage.getRawFile());
                if (mode == ColorMode.COLOR) {
                    bitmap = ClickTimer.adjustBitmap(bitmap, 1, 1);
                } else if (mode == ColorMode.GRAY_SCALE) {
                    // Grayscale uses the two levels measured on this same bitmap, passing y before
                    // x.
                    PointFloat point = ClickTimer.analyzeBitmap(bitmap);
                    bitmap = ClickTimer.filterBitmapWithLevels(bitmap,
                            point.y, point.x, 2);
                } else if (mode == ColorMode.BLACK_WHITE) {
                    bitmap = ClickTimer.adjustBitmap(bitmap,
                            1, 2);
                }
                final Bitmap tempBitmap = bitmap;
                // Views may only be touched on the main thread, so the result is handed back
                // there, and the loading shown above is closed at the same time.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cropImageView.setImageBitmap(
                                tempBitmap);
                        dismissLoading();
                    }
                });
            }
        });
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showLoading(false);
        NativeLoader.preload();
        HandlerHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(docPage.getRawFile());
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // Any stored value that matches none of the first three modes falls back to
                // PHOTOGRAPH.
                int colorFilter = docPage.getColorFilter();
                ColorMode mode;
                if (colorFilter == ColorMode.COLOR.value) {
                    mode = ColorMode.COLOR;
                } else if (colorFilter == ColorMode.GRAY_SCALE.value) {
                    mode = ColorMode.GRAY_SCALE;
                } else if (colorFilter == ColorMode.BLACK_WHITE.value) {
                    mode = ColorMode.BLACK_WHITE;
                } else {
                    mode = ColorMode.PHOTOGRAPH;
                }
                filterType = mode;
                Bitmap filtered = bitmap;
                if (mode == ColorMode.COLOR) {
                    filtered = ClickTimer.adjustBitmap(bitmap, 1, 1);
                } else if (mode == ColorMode.GRAY_SCALE) {
                    PointFloat point = ClickTimer.analyzeBitmap(bitmap);
                    filtered = ClickTimer.filterBitmapWithLevels(bitmap,
                            point.y, point.x, 2);
                } else if (mode == ColorMode.BLACK_WHITE) {
                    filtered = ClickTimer.adjustBitmap(bitmap,
                            1, 2);
                }
                final Bitmap tempBitmap = filtered;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This path selects only the button and label of the restored mode and
                        // clears none of the others.
                        if (filterType == ColorMode.COLOR) {
                            ibnColor.setSelected(true);
                            tvColor.setSelected(true);
                        } else if (filterType == ColorMode.GRAY_SCALE) {
                            ibnGrayScale.setSelected(true);
                            tvGrayScale.setSelected(true);
                        } else if (filterType == ColorMode.BLACK_WHITE) {
                            ibnBlackWhite.setSelected(true);
                            tvBlackWhite.setSelected(true);
                        } else {
                            ibnPhoto.setSelected(true);
                            tvPhoto.setSelected(true);
                        }
                        // The image is set first, so rotate maps the corners of the image shown.
                        cropImageView.setImageBitmap(tempBitmap);
                        float degree = docPage.getRotateDegree();
                        if (degree != 0) {
                            rotate(degree, true);
                        }
                        // Corner points are used only when all four strings are present. Each
                        // string is JSON for an IntSize whose width becomes x and height becomes
                        // y, e.g. width 120 and height 40 give Point(120, 40).
                        Point[] points = null;
                        String point1 = docPage.getPoint1();
                        String point2 = docPage.getPoint2();
                        String point3 = docPage.getPoint3();
                        String point4 = docPage.getPoint4();
                        if (!TextUtils.isEmpty(point1) && !TextUtils.isEmpty(point2) &&
                                !TextUtils.isEmpty(point3) && !TextUtils.isEmpty(point4)) {
                            points = new Point[4];
                            Gson parser = new Gson();
                            IntSize size = parser.fromJson(point1, IntSize.class);
                            points[0] = new Point(size.width, size.height);
                            size = parser.fromJson(point2, IntSize.class);
                            points[1] = new Point(size.width, size.height);
                            size = parser.fromJson(point3, IntSize.class);
                            points[2] = new Point(size.width, size.height);
                            size = parser.fromJson(point4, IntSize.class);
                            points[3] = new Point(size.width, size.height);
                        }
                        if (points != null) {
                            cropImageView.setCropPoints(points);
                        } else {
                            // Without saved points, the crop view is prepared from the unfiltered
                            // bitmap.
                            cropImageView.prepareCrop(bitmap, false);
                        }
                        dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * The extra key must match the one initViews reads, and the model is read back there with
     * getSerializableExtra.
     */
    public static void start(Context context, DocPageModel docPageModel) {
        final Intent intent = new Intent();
        intent.setClass(context, DocumentPreviewEditActivity.class);
        intent.putExtra("key_doc_page", docPageModel);
        startActivitySafely(context, intent);
    }

    /**
     * A null intent is ignored; the context is not checked.
     */
    public static void startActivitySafely(final Context context, final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    @Override
    public void onViewClicked(int viewId) {
        if (viewId == R.id.btn_back) {
            onBackPressed();
        } else if (viewId == R.id.btn_save) {
            HandlerHolder.executor.execute(new Runnable() {
                public void run() {
                    // Runs off the main thread. The file name uses the current time in
                    // milliseconds, so each save writes a new file.
                    Bitmap bitmap = cropImageView.crop();
                    String name = "page_" + System.currentTimeMillis() + ".jpg";
                    String filePath = ClickTimer.getPageDir().getAbsolutePath() + File.separator + name;

                    // rotate only turns the crop view on screen, so the stored angle is applied to
                    // the saved pixels here.
                    if (rotation != 0) {
                        bitmap = ClickTimer.rotateBitmap(bitmap, rotation);
                    }

                    try (FileOutputStream os = new FileOutputStream(new File(filePath))) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        ClickTimer.updatePage(docPage, filePath, filterType, rotation, cropImageView.getCropPoints());
                        EventBus.getDefault().post(new DocumentChangedEvent());
                    } catch (IOException e) {
                        // A page that could not be written is left as it was and not counted.
                        e.printStackTrace();
                        return;
                    }
                    // Reached only when the page was written.
                    finish();
                    // A negative stored count is treated as zero, so -1 becomes 1 and 3 becomes 4
                    // after this save.
                    int num = AppUtils.getPrefInt("key_document_scan_used");
                    if (num < 0) {
                        num = 0;
                    }
                    AppUtils.putPref("key_document_scan_used", num + 1);
                }
            });
        } else if (viewId == R.id.ibn_color) {
            // Each filter branch starts the re-filter, then selects just its own button and label
            // and clears the other three pairs.
            applyFilter(ColorMode.COLOR);
            ibnColor.setSelected(true);
            ibnGrayScale.setSelected(false);
            ibnBlackWhite.setSelected(false);
            ibnPhoto.setSelected(false);
            tvColor.setSelected(true);
            tvGrayScale.setSelected(false);
            tvBlackWhite.setSelected(false);
            tvPhoto.setSelected(false);
        } else if (viewId == R.id.ibn_gray_scale) {
            applyFilter(ColorMode.GRAY_SCALE);
            ibnColor.setSelected(false);
            ibnGrayScale.setSelected(true);
            ibnBlackWhite.setSelected(false);
            ibnPhoto.setSelected(false);
            tvColor.setSelected(false);
            tvGrayScale.setSelected(true);
            tvBlackWhite.setSelected(false);
            tvPhoto.setSelected(false);
        } else if (viewId == R.id.ibn_black_white) {
            applyFilter(ColorMode.BLACK_WHITE);
            ibnColor.setSelected(false);
            ibnGrayScale.setSelected(false);
            ibnBlackWhite.setSelected(true);
            ibnPhoto.setSelected(false);
            tvColor.setSelected(false);
            tvGrayScale.setSelected(false);
            tvBlackWhite.setSelected(true);
            tvPhoto.setSelected(false);
        } else if (viewId == R.id.ibn_photo) {
            applyFilter(ColorMode.PHOTOGRAPH);
            ibnColor.setSelected(false);
            ibnGrayScale.setSelected(false);
            ibnBlackWhite.setSelected(false);
            ibnPhoto.setSelected(true);
            tvColor.setSelected(false);
            tvGrayScale.setSelected(false);
            tvBlackWhite.setSelected(false);
            tvPhoto.setSelected(true);
        } else if (viewId == R.id.tab_doc_rotate) {
            // Subtracts a quarter turn from the current angle, and the int cast drops any
            // fraction. From 0 the call gets -90, which rotate turns into 270, so repeated taps go
            // 270, 180, 90, 0.
            rotate((int) (rotation - 90), true);
        }

    }

    /**
     * Normalizes angle into [0, 360), e.g. -90 gives 270 and 450 gives 90. The view and the
     * rotation field change only when flag is true. The animation has zero duration, and rotation
     * is updated in its end action.
     */
    public void rotate(final float angle, boolean flag) {
        float degree = angle % 360;
        if (degree < 0) {
            degree = 360 + degree;
        }
        float scale = 1;
        // A quarter turn swaps the image sides, so scale it to fit the view again.
        if (Math.abs(degree % 180) != 0) {
            // The shown size comes from mapping the corners (0, 0) and (imageWidth, imageHeight)
            // through the view, and scale then fits the turned image. For a 1080 x 1920 view
            // showing it at 1080 x 810, 1080 * 1080 / 810 = 1440 is not above 1920, so scale =
            // 1080 / 810 ≈ 1.33, and the turned 810 x 1080 image grows to 1080 x 1440. For 0 or
            // 180 degrees, scale stays 1.
            float[] first = ClickTimer.mapPoint(cropImageView, 0, 0);
            float[] second = ClickTimer.mapPoint(cropImageView, imageWidth, imageHeight);
            PointParcelable firstPoint = new PointParcelable(first[0], first[1]);
            PointParcelable secondPoint = new PointParcelable(second[0], second[1]);
            float width = secondPoint.x - firstPoint.x;
            float height = secondPoint.y - firstPoint.y;
            float viewWidth = cropImageView.getWidth();
            float viewHeight = cropImageView.getHeight();
            if (viewWidth * width / height > viewHeight) {
                scale = viewHeight / width;
            } else {
                scale = viewWidth / height;
            }
        }
        if (flag) {
            final float normalizedDegree = degree;
            cropImageView.animate()
                    .rotation(degree)
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            rotation = normalizedDegree;
                            cropImageView.invalidate();
                        }
                    }).start();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_edit;
    }

    @Override
    public void initViews() {
        // The key must match the one start puts.
        docPage = (DocPageModel) getIntent().getSerializableExtra("key_doc_page");
        AppBarLayout appBarLayout = this.findViewById(R.id.appBarLayout);
        // The elevation animator is applied only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setStateListAnimator(AnimatorInflater.loadStateListAnimator(this.getApplicationContext(), R.animator.appbar_elevation));
        }

        // Each listener set here is this activity, so every click reaches onViewClicked, which
        // switches on the view id.
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        this.cropImageView = this.findViewById(R.id.iv_crop);
        this.cropImageView.setShowGuideLine(false);

        this.findViewById(R.id.btn_save).setOnClickListener(this);
        this.ibnColor = this.findViewById(R.id.ibn_color);
        this.ibnGrayScale = this.findViewById(R.id.ibn_gray_scale);
        this.ibnBlackWhite = this.findViewById(R.id.ibn_black_white);
        this.ibnPhoto = this.findViewById(R.id.ibn_photo);

        this.ibnColor.setOnClickListener(this);
        this.ibnGrayScale.setOnClickListener(this);
        this.ibnBlackWhite.setOnClickListener(this);
        this.ibnPhoto.setOnClickListener(this);

        this.tvColor = this.findViewById(R.id.tv_filter_color);
        this.tvGrayScale = this.findViewById(R.id.tv_filter_gray);
        this.tvBlackWhite = this.findViewById(R.id.tv_filter_black);
        this.tvPhoto = this.findViewById(R.id.tv_filter_photo);

        this.docFilterTab = this.findViewById(R.id.tab_doc_filter);
        this.docRotateTab = this.findViewById(R.id.tab_doc_rotate);

        this.docFilterTab.setOnClickListener(this);
        this.docRotateTab.setOnClickListener(this);
    }
}
