package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the smart-crop library's crop view: an ImageView showing four crop points in image
 * pixels (the image corners unless set or dragged). prepareCrop(bitmap, flag) readies the crop for a bitmap
 * and leaves the image shown as it is, crop() cuts the image shown to the quadrilateral of the points,
 * straightened to a rectangle.
 */
public class CropImageView extends AppCompatImageView {
    private Point[] cropPoints;
    private boolean showGuideLine = true;
    private int dragging = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 170, 255));
        paint.setStrokeWidth(4);
    }

    public void setShowGuideLine(boolean showGuideLine) {
        this.showGuideLine = showGuideLine;
        invalidate();
    }

    /** Readies the crop for this bitmap: the crop points go to its corners (flag: edge detection, not done here). */
    public void prepareCrop(Bitmap bitmap, boolean flag) {
        setCropPoints(corners(bitmap));
    }

    public void setCropPoints(Point[] points) {
        cropPoints = points;
        invalidate();
    }

    public Point[] getCropPoints() {
        if (cropPoints != null) return cropPoints;
        Bitmap bitmap = getBitmap();
        return bitmap == null ? null : corners(bitmap);
    }

    private static Point[] corners(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    /** The image shown, cut to the crop points (top-left, top-right, bottom-right, bottom-left). */
    public Bitmap crop() {
        Bitmap bitmap = getBitmap();
        Point[] p = getCropPoints();
        if (bitmap == null || p == null) return null;
        int width = (int) Math.max(Math.hypot(p[1].x - p[0].x, p[1].y - p[0].y), Math.hypot(p[2].x - p[3].x, p[2].y - p[3].y));
        int height = (int) Math.max(Math.hypot(p[3].x - p[0].x, p[3].y - p[0].y), Math.hypot(p[2].x - p[1].x, p[2].y - p[1].y));
        Bitmap result = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y}, 0,
                new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        // The perspective warp is a Java Matrix here; the library does the crop in native code.
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private float[] toView(Point[] points) {
        float[] xy = new float[8];
        for (int i = 0; i < 4; i++) {
            xy[2 * i] = points[i].x;
            xy[2 * i + 1] = points[i].y;
        }
        getImageMatrix().mapPoints(xy);
        for (int i = 0; i < 4; i++) {
            xy[2 * i] += getPaddingLeft();
            xy[2 * i + 1] += getPaddingTop();
        }
        return xy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point[] points = getCropPoints();
        if (points == null) return;
        float[] xy = toView(points);
        // Draws only the outline, corner circles and guide lines; the library also shades the area
        // outside the crop.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], paint);
            canvas.drawCircle(xy[2 * i], xy[2 * i + 1], 16, paint);
        }
        if (showGuideLine) {
            for (int k = 1; k < 3; k++) {
                canvas.drawLine(xy[0] + (xy[6] - xy[0]) * k / 3, xy[1] + (xy[7] - xy[1]) * k / 3,
                        xy[2] + (xy[4] - xy[2]) * k / 3, xy[3] + (xy[5] - xy[3]) * k / 3, paint);
            }
        }
    }

    /** A finger near a point drags it, within the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point[] points = getCropPoints();
        Bitmap bitmap = getBitmap();
        if (points == null || bitmap == null) return super.onTouchEvent(event);
        // Only the four corners drag here; the library also drags edge midpoints and shows a
        // magnifier while dragging.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float[] xy = toView(points);
            dragging = -1;
            for (int i = 0; i < 4; i++) {
                if (Math.hypot(xy[2 * i] - event.getX(), xy[2 * i + 1] - event.getY()) < 48) dragging = i;
            }
            return dragging >= 0;
        }
        if (dragging >= 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            float[] pt = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
            inverse.mapPoints(pt);
            Point[] moved = points.clone();
            moved[dragging] = new Point((int) Math.min(Math.max(pt[0], 0), bitmap.getWidth()),
                    (int) Math.min(Math.max(pt[1], 0), bitmap.getHeight()));
            setCropPoints(moved);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) dragging = -1;
        return dragging >= 0;
    }
}
