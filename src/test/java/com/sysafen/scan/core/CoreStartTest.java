/*
 * Drives the real app start under Robolectric. startToHome builds the launcher, advances the main
 * looper past its two-second delay, and builds the home screen from the intent the launcher fired.
 * The tests put files in the history folder or set counter preferences before that start, then
 * read the list or the preferences afterwards. The PDF case instead builds the launcher from a
 * VIEW intent and checks which screen it opens and which file it hands over.
 */
package com.sysafen.scan.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bootstrap.AppBootstrap;
import app.files.util.FileUtils;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.HomeActivity;
import com.sysafen.scan.ui.LauncherActivity;
import com.sysafen.scan.ui.history.PDFViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The app starts: splash, then after 2 s the home screen with the saved documents, or the viewer for a PDF. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {

    private RecyclerView startToHome() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Doc Scanner", ((TextView) launcher.findViewById(R.id.app_name)).getText().toString());
        // 1900 ms is just short of the two-second hand-off, so peeking, which leaves any intent
        // queued, must still find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        // The extra 100 ms reaches exactly 2000 ms, by which point the launcher has started home
        // and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Idling once more runs what home posted during setup, so the list is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.list_item);
    }

    @Test
    public void startsWithEmptyHistory() {
        RecyclerView list = startToHome();
        assertFalse(AppBootstrap.instance.hasPurchase());
        assertEquals(0, ((HomeActivity) list.getContext()).adapter.getData().size());
        // With no documents the list still has one child, and that child has no tv_name view, so
        // it is not a document row.
        assertEquals(1, list.getChildCount());
        assertTrue(list.findViewById(R.id.tv_name) == null);
    }

    @Test
    public void listsSavedPdfsNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = FileUtils.getHistoryDir(app);
        // The later name also carries the later modification time, so newest-first holds whether
        // the app orders by name or by time.
        savePdf(new File(dir, "doc_2024_01_01_100000.pdf"), 1_000_000L);
        savePdf(new File(dir, "doc_2024_02_01_100000.pdf"), 2_000_000L);

        RecyclerView list = startToHome();
        assertEquals(2, list.getChildCount());
        assertEquals("doc_2024_02_01_100000.pdf", name(list, 0));
        assertEquals("doc_2024_01_01_100000.pdf", name(list, 1));
    }

    @Test
    public void countersResetOncePerDay() {
        // the host's clock starts in 1970; the app compares stored wall-clock times with it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppUtils.putPref("key_last_clear_time", System.currentTimeMillis());
        AppUtils.putPref("key_document_scan_used", 3);
        startToHome();
        // The last clear was just now, so the start keeps the counter at 3.
        assertEquals(3, AppUtils.getPrefInt("key_document_scan_used"));

        // A last clear at time zero lies on an earlier day, so the next start zeroes both counters
        // and stores a time from today.
        AppUtils.putPref("key_last_clear_time", 0L);
        AppUtils.putPref("key_text_vision_used", 2);
        startToHome();
        assertEquals(0, AppUtils.getPrefInt("key_document_scan_used"));
        assertEquals(0, AppUtils.getPrefInt("key_text_vision_used"));
        assertTrue(DateUtils.isToday(AppUtils.prefs.getLong("key_last_clear_time", 0L)));
    }

    @Test
    public void viewIntentCopiesThePdfAndOpensTheViewer() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail.pdf");
        savePdf(source, 1_000_000L);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source), "application/pdf");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), next.getComponent().getClassName());
        File copy = new File(next.getStringExtra("pdf_path"));
        // The viewer gets a different file with the same bytes, so the app works on its own copy
        // rather than on the file it was sent.
        assertTrue(!copy.equals(source) && copy.isFile());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Writes the smallest PDF-shaped bytes, a version header and an end marker, and sets the
     * modification time so tests can order documents by time.
     */
    private static void savePdf(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        file.setLastModified(modified);
    }
}
