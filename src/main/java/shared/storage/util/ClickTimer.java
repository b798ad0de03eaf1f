/*
 * Static helpers used by page capture and editing: app storage folders, stream-to-file writing,
 * page image filters, rotation and view mapping, page rows in the LitePal database, and the
 * free-use quota check. Each filter reads a bitmap into an ARGB int array, works on each pixel's
 * weighted brightness and builds a new ARGB_8888 bitmap, leaving the input untouched. The colour
 * mode of adjustBitmap chains analyzeBitmap into filterBitmapWithLevels and then adds saturation.
 * savePage picks the next page id and hands the rest to updatePage, which fills in the row and
 * saves it.
 */
package shared.storage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Environment;
import android.widget.ImageView;

import app.bootstrap.AppBootstrap;
import app.bootstrap.scan.ColorMode;
import app.bootstrap.scan.IntSize;
import app.files.util.FileUtils;
import app.hotupdate.HotUpdateManager;
import app.imaging.geometry.PointFloat;
import billing.support.AppUtils;

import com.google.gson.Gson;
import com.sysafen.scan.bean.ProjectConfigBean;
import com.sysafen.scan.model.DocPageModel;

import ext.logging.core.DebugLogger;

import org.json.JSONObject;
import org.litepal.LitePal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Shared helpers: the click debounce time, storage folders, page image filters, page rows and
 * the free-use quota.
 */
public class ClickTimer {
    public static long lastClickTime;
    /** Free uses allowed without VIP, from settings.json; 0 or less means not loaded yet. */
    public static int maxFreeUseCount;

    /** Raw captures and page images. */
    public static File getOutputDir() {
        return appDir("scan");
    }

    /** Page images written when a page is edited again. */
    public static File getPageDir() {
        return appDir("page");
    }

    private static File appDir(String name) {
        // The folder sits under the app's internal files directory; mkdirs runs on every call and
        // does nothing once the folder exists.
        File dir = new File(AppBootstrap.instance.application.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Where pages exported from a PDF as images go. */
    public static String getOutputFolder(Context context) {
        // This only builds the path; getOutputDir(Context) is the variant that also creates the
        // folder.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PdfToImage").getAbsolutePath();
    }

    public static File getOutputDir(Context context) {
        File dir = new File(getOutputFolder(context));
        dir.mkdirs();
        return dir;
    }

    /** Makes the file's folder and removes an old file of that name. */
    public static void prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // A bare file name has no parent, hence the null check.
        if (parent != null) parent.mkdirs();
        if (file.exists()) file.delete();
    }

    /** Copies the stream into dest; the caller closes the stream. */
    public static boolean writeStreamToFile(File dest, InputStream in) {
        // FileOutputStream creates or truncates dest; try-with-resources closes only the output.
        try (OutputStream out = new FileOutputStream(dest)) {
            FileUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy leaves no partial file behind; the false result is the caller's only
            // signal.
            dest.delete();
            return false;
        }
    }

    private static int luma(int c) {
        // Uses weights of 299/587/114 per thousand; integer division keeps the result in 0..255
        // (white gives 255000 / 1000 = 255), so it can index a 256-entry histogram.
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static int clamp(float v) {
        // Fractions are truncated, not rounded: 127.5 becomes 127.
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    private static int[] pixels(Bitmap bitmap) {
        // One int per pixel, with rows packed at a stride equal to the width.
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static Bitmap toBitmap(int[] px, Bitmap like) {
        // The result is always ARGB_8888 at the size of like, whatever the input's config.
        Bitmap out = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, like.getWidth(), 0, 0, like.getWidth(), like.getHeight());
        return out;
    }

    /**
     * The dark and light levels of the image: x is the brightness below which 2% of the pixels
     * lie, y the one above which 2% lie.
     */
    public static PointFloat analyzeBitmap(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int[] histogram = new int[256];
        for (int c : px) histogram[luma(c)]++;
        // cut is 2% of the pixel count: for 10000 pixels it is 200. Each loop stops at the first
        // level whose running count, from its own end, exceeds cut. The bounds stop the loops at
        // 255 and 0.
        int cut = px.length / 50, low = 0, high = 255;
        for (int sum = 0; low < 255 && (sum += histogram[low]) <= cut; ) low++;
        for (int sum = 0; high > 0 && (sum += histogram[high]) <= cut; ) high--;
        // An image of nearly one brightness, e.g. every pixel at 128, gives low = high = 128; no
        // stretch is possible, so the full range 0..255 is returned, which leaves pixels unchanged
        // in filterBitmapWithLevels.
        if (high <= low) return new PointFloat(0, 255);
        return new PointFloat(low, high);
    }

    /**
     * Stretches the levels black..white to 0..255; mode 2 gives grey, others apply the levels to
     * each colour channel.
     */
    public static Bitmap filterBitmapWithLevels(Bitmap bitmap, float white, float black, int mode) {
        int[] px = pixels(bitmap);
        // max(1, ...) prevents division by zero, or an inverted image, when white is not above
        // black. Example: black 20 and white 220 give 1.275, so 120 maps to 100 * 1.275 = 127.5,
        // kept as 127; values below 20 clamp to 0 and values above 220 clamp to 255.
        float scale = 255f / Math.max(1f, white - black);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Both branches give opaque pixels, because Color.rgb drops the source alpha.
            if (mode == 2) {
                int g = clamp((luma(c) - black) * scale);
                px[i] = Color.rgb(g, g, g);
            } else {
                px[i] = Color.rgb(clamp((Color.red(c) - black) * scale), clamp((Color.green(c) - black) * scale),
                        clamp((Color.blue(c) - black) * scale));
            }
        }
        return toBitmap(px, bitmap);
    }

    /**
     * mode 1: the colour document look, levels stretched and colours strengthened by 30% per
     * strength step. mode 2: black and white, split at the Otsu threshold of the image.
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, int strength, int mode) {
        if (mode == 2) {
            int[] px = pixels(bitmap);
            int[] histogram = new int[256];
            for (int c : px) histogram[luma(c)]++;
            // Sums are long because t * count can pass the int range on large pictures: 255 for
            // each of 12 million pixels is about 3.1 billion.
            long total = px.length, sumAll = 0, sumLow = 0, countLow = 0;
            for (int t = 0; t < 256; t++) sumAll += (long) t * histogram[t];
            double best = -1;
            // This value is kept when every split leaves one side empty, as in a single-colour
            // image.
            int threshold = 127;
            // Each t splits the levels into 0..t and t+1..255. countLow * countHigh * (mean
            // difference)^2 is proportional to the between-class variance, and the largest value
            // wins, the first one on ties because the test is strict.
            for (int t = 0; t < 256; t++) {
                countLow += histogram[t];
                sumLow += (long) t * histogram[t];
                long countHigh = total - countLow;
                // A split with no pixels on one side has no mean there, so it is skipped.
                if (countLow == 0 || countHigh == 0) continue;
                double diff = (double) sumLow / countLow - (double) (sumAll - sumLow) / countHigh;
                double between = (double) countLow * countHigh * diff * diff;
                if (between > best) {
                    best = between;
                    threshold = t;
                }
            }
            for (int i = 0; i < px.length; i++) {
                // Only levels above the threshold turn white; the threshold level itself goes
                // black.
                px[i] = luma(px[i]) > threshold ? Color.WHITE : Color.BLACK;
            }
            return toBitmap(px, bitmap);
        }
        // Every mode other than 2 takes this colour path.
        PointFloat levels = analyzeBitmap(bitmap);
        // analyzeBitmap puts the dark level in x and the light level in y; they are passed here as
        // black and white.
        int[] px = pixels(filterBitmapWithLevels(bitmap, levels.y, levels.x, 1));
        // Strength 0 gives 1, which leaves the stretched colours as they are; strength 2 gives
        // 1.6.
        float saturation = 1f + 0.3f * strength;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int g = luma(c);
            // Each channel is pushed away from the pixel's grey: for (200, 100, 100) the luma is
            // 129, and with 1.6 red becomes 129 + 71 * 1.6 = 242 while green and blue become 129 -
            // 29 * 1.6 = 82 after truncation.
            px[i] = Color.rgb(clamp(g + (Color.red(c) - g) * saturation), clamp(g + (Color.green(c) - g) * saturation),
                    clamp(g + (Color.blue(c) - g) * saturation));
        }
        return toBitmap(px, bitmap);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With a matrix, the new bitmap covers the rotated bounds, so 90 or 270 degrees swaps
        // width and height; true turns on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Where the image pixel (x, y) is drawn inside the view. */
    public static float[] mapPoint(ImageView view, float x, float y) {
        float[] point = {x, y};
        // The image matrix holds the scale and offset the ImageView applies to its drawable, so
        // the point comes out in view coordinates.
        view.getImageMatrix().mapPoints(point);
        return point;
    }

    /** Stores a new page row after the last one. */
    public static void savePage(String rawPath, String path, ColorMode filter, float degree, Point[] points) {
        DocPageModel page = new DocPageModel();
        // All rows are loaded and sorted by pageId, only to read the last one.
        List<DocPageModel> pages = LitePal.order("pageId asc").find(DocPageModel.class);
        // The new id is the highest id plus one, or 1 for an empty table: ids 1, 2 and 5 give 6.
        page.pageId = pages == null || pages.isEmpty() ? 1 : pages.get(pages.size() - 1).pageId + 1;
        page.rawFile = rawPath;
        page.createTime = System.currentTimeMillis();
        // The row is stored only there, by updatePage.
        updatePage(page, path, filter, degree, points);
    }

    public static void updatePage(DocPageModel page, String path, ColorMode filter, float degree, Point[] points) {
        page.file = path;
        // filter must not be null, and points must hold at least four corners.
        page.colorFilter = filter.value;
        page.rotateDegree = degree;
        Gson gson = new Gson();
        // Each corner is stored as the JSON of an IntSize holding its x and y.
        page.point1 = gson.toJson(new IntSize(points[0].x, points[0].y));
        page.point2 = gson.toJson(new IntSize(points[1].x, points[1].y));
        page.point3 = gson.toJson(new IntSize(points[2].x, points[2].y));
        page.point4 = gson.toJson(new IntSize(points[3].x, points[3].y));
        page.save();
    }

    /** True when the free text recognitions are used up and the user is not VIP. */
    public static boolean canProceed() {
        // Purchases never count as used up.
        if (AppBootstrap.instance.hasPurchase()) return false;
        int max = maxFreeUseCount;
        // settings.json is read only while no positive limit is cached.
        if (max <= 0) {
            JSONObject object = HotUpdateManager.loadLocalConfig(AppBootstrap.instance.application, "settings.json");
            if (object != null) {
                // The parsed value is cached even when it is not positive, so the file is read
                // again on the next call.
                maxFreeUseCount = max = new Gson().fromJson(object.toString(), ProjectConfigBean.class).getMaxFreeUseCount();
            }
            // The fallback of 5 applies to this call only and is not stored.
            if (max <= 0) max = 5;
        }
        // With a limit of 5, five recorded uses give true and four give false.
        return AppUtils.getPrefInt("key_text_vision_used") >= max;
    }

    public static void logClick(String tag, String productId) {
        DebugLogger.log("click " + tag + " " + productId);
    }
}
