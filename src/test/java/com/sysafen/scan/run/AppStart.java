/*
 * Starts the app once as a device would. It builds the launcher, from a VIEW intent for a PDF when
 * one is given, prints the splash texts and advances two seconds. It then builds whichever screen
 * the launcher started, from that screen's intent. After letting background work run, it prints
 * that screen's texts and draws its view tree into a PNG.
 */
package com.sysafen.scan.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sysafen.scan.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (run.sh): runs the app in Robolectric as a device would and prints what the
 * screen shows. Not part of the test suite (its name doesn't match surefire's test patterns).
 * -Dpdf=PATH opens that PDF through a VIEW intent; -Dscreenshot=PATH sets the PNG's path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        // the host's clock starts in 1970: set it to the wall clock, as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        String pdf = System.getProperty("pdf", "");
        // With no pdf property the launcher gets a plain explicit intent and starts normally.
        if (!pdf.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            // The path is made absolute so a relative argument still gives a usable file URI.
            intent.setDataAndType(Uri.fromFile(new File(pdf).getAbsoluteFile()), "application/pdf");
        }
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        System.out.println("== Splash: " + texts(launcher.getWindow().getDecorView(), new StringBuilder()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) throw new AssertionError("the splash opened no screen");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        // Five rounds of idling with 200 ms pauses, about a second, give threaded loading time to
        // post its results.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " shows: " + texts(decor, new StringBuilder()));

        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        // The bitmap matches the decor view's laid-out size, and drawing the decor paints the
        // whole window into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png);
    }

    /** The texts of the visible text views, in layout order. */
    private static StringBuilder texts(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree, so children of hidden groups are
        // never read.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Non-empty texts are joined with " | ", with no separator before the first.
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
