/*
 * Shared helpers for the scan tests. Images are written as JPEGs under the app's files folder.
 * Pages are read back from LitePal sorted by pageId, and started activities are consumed one at a
 * time. Clicks reset ClickTimer.lastClickTime before each tap, and waiting idles the main looper
 * between polls.
 */
package com.sysafen.scan.ui.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.sysafen.scan.model.DocPageModel;

import org.litepal.LitePal;
import org.robolectric.RuntimeEnvironment;

import shared.storage.util.ClickTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the scan tests. */
final class ScanTestKit {
    /** A JPEG of a light page (luma 210) with a text bar and a blue dot on a dark desk (luma 81). */
    static File pageImage(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The desk's luma is 0.299·90 + 0.587·80 + 0.114·70 ≈ 81.9, which gives 81.
        canvas.drawColor(Color.rgb(90, 80, 70));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 210, 190));
        // The page covers the middle three quarters: in a 120x160 image that is (15,20) to
        // (105,140), with luma ≈ 210.7, giving 210.
        canvas.drawRect(width / 8f, height / 8f, width * 7 / 8f, height * 7 / 8f, paint);
        paint.setColor(Color.rgb(40, 40, 40));
        // The text bar is 6 pixels high from a third of the height: y 53.3 to 59.3 at height 160.
        canvas.drawRect(width / 4f, height / 3f, width * 3 / 4f, height / 3f + 6, paint);
        paint.setColor(Color.rgb(30, 90, 200));
        canvas.drawCircle(width / 2f, height * 2 / 3f, width / 10f, paint);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Creates the folder for names such as "scan/raw_1.jpg".
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static List<DocPageModel> pages() {
        return LitePal.order("pageId asc").find(DocPageModel.class);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(View view) {
        ClickTimer.lastClickTime = 0;
        assertTrue(view.performClick());
    }

    /**
     * The same loop as ResultKit.waitFor, but with 500 rounds, about 10 seconds, to allow for
     * slower image work.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
