/*
 * Drives HomeActivity under Robolectric through its history list, tabs, permission prompts and
 * menu, and judges it only by what it starts, shows or leaves on disk. setUp creates the folder
 * the activity lists, and historyFile writes small PDF files into it with chosen modification
 * times so the row order is known in advance. start and idle run the main looper and then lay the
 * RecyclerView out at a fixed size, because rows exist as view holders only after layout. Started
 * intents are read back in order from the activity's shadow, and permission results are handed to
 * the activity by hand.
 */
package com.sysafen.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.files.util.FileUtils;
import app.scan.core.event.HistoryChangedEvent;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.history.PDFViewerActivity;
import com.sysafen.scan.ui.iap.VipStoreActivity;
import com.sysafen.scan.ui.ocr.OCRActivity;

import shared.storage.util.ClickTimer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;
    /**
     * The same folder the activity reads its history from, created by setUp before each test.
     */
    private File historyDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        historyDir = FileUtils.getHistoryDir(app);
        historyDir.mkdirs();
    }

    /**
     * Writes a minimal PDF body and sets the modification time, which decides the row order: a
     * larger value sorts earlier in the list.
     */
    private File historyFile(String name, long modified) throws IOException {
        File file = new File(historyDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        // Set only after the stream is closed, since writing the content updates the modification
        // time.
        file.setLastModified(modified);
        return file;
    }

    private HomeActivity start() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        idle(activity);
        return activity;
    }

    private static void idle(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Without an explicit measure and layout no rows are bound, and
        // findViewHolderForAdapterPosition returns null, which would make rowName and longPress
        // throw.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 1080, 1920);
    }

    private static void click(Activity activity, int id) {
        // Clears the static lastClickTime before every click, so each click starts from the same
        // ClickTimer state whatever an earlier click left there.
        ClickTimer.lastClickTime = 0;
        activity.findViewById(id).performClick();
    }

    private static String rowName(HomeActivity activity, int position) {
        // Throws NullPointerException if the position has no bound row, so callers must idle
        // first.
        View row = activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Checks that the intent is a chooser, then returns the inner intent that the chooser offers
     * targets for.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void historyShowsNewestFirstAndOpensTappedPdf() throws IOException {
        // Written out of time order and with names out of order, so only sorting by time passes:
        // 3,000,000 puts new.pdf at row 0, 2,000,000 puts middle.pdf at row 1 and 1,000,000 puts
        // old.pdf at row 2.
        historyFile("old.pdf", 1_000_000L);
        File newest = historyFile("new.pdf", 3_000_000L);
        historyFile("middle.pdf", 2_000_000L);
        HomeActivity activity = start();

        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("new.pdf", rowName(activity, 0));
        assertEquals("middle.pdf", rowName(activity, 1));
        assertEquals("old.pdf", rowName(activity, 2));

        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), next.getComponent().getClassName());
        // Only checks that the path appears somewhere in the extras' text, without depending on
        // the extra's key.
        assertTrue(next.getExtras().toString().contains(newest.getPath()));
    }

    @Test
    public void emptyHistoryShowsEmptyLayoutUntilResultScreenSavesOne() throws IOException {
        HomeActivity activity = start();
        // With no files the adapter still reports one item, the row holding tv_history_empty.
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertNotNull(activity.recyclerView.findViewById(R.id.tv_history_empty));

        historyFile("scan.pdf", 1_000_000L);
        // The same event that is posted when a document is saved to history; it makes the activity
        // list the folder again.
        EventBus.getDefault().post(new HistoryChangedEvent());
        idle(activity);
        // getData holds only real files, so it is 1 here and the empty row is gone.
        assertEquals(1, activity.adapter.getData().size());
        assertNull(activity.recyclerView.findViewById(R.id.tv_history_empty));
        assertEquals("scan.pdf", rowName(activity, 0));
    }

    @Test
    public void unlistableHistoryFolderLeavesHistoryEmpty() {
        // a file where the folder should be: listFiles() gives null
        for (File f : historyDir.listFiles()) {
            f.delete();
        }
        historyDir.delete();
        try {
            // Opening a FileOutputStream on the path creates an empty regular file with the
            // folder's name.
            new FileOutputStream(historyDir).close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        HomeActivity activity = start();
        // The null listing must end as an empty history list plus the empty row, not as a crash.
        assertTrue(activity.historyFiles.isEmpty());
        assertNotNull(activity.recyclerView.findViewById(R.id.tv_history_empty));
    }

    private PopupWindow longPress(HomeActivity activity, int position) {
        // performLongClick returns true only if a long-click listener handled it; the popup is
        // then taken as the latest one the application shadow recorded.
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void longPressDeleteRemovesFileAndRow() throws IOException {
        File keep = historyFile("keep.pdf", 1_000_000L);
        File gone = historyFile("gone.pdf", 2_000_000L);
        HomeActivity activity = start();

        PopupWindow popup = longPress(activity, 0);
        // gone.pdf has the later time (2,000,000 against 1,000,000), so it is row 0 and is the one
        // deleted.
        popup.getContentView().findViewById(R.id.pop_delete).performClick();
        idle(activity);
        assertFalse(popup.isShowing());
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("keep.pdf", rowName(activity, 0));
    }

    @Test
    public void longPressShareSendsFileThroughProvider() throws IOException {
        historyFile("shared.pdf", 1_000_000L);
        HomeActivity activity = start();

        longPress(activity, 0).getContentView().findViewById(R.id.pop_share).performClick();
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file goes out as a content URI under the package name plus .provider, not as a file
        // URI.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("shared.pdf"));
    }

    private AlertDialog openRename(HomeActivity activity) {
        longPress(activity, 0).getContentView().findViewById(R.id.pop_rename).performClick();
        // getLatestDialog returns the most recently shown dialog, which must be the rename
        // AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void renameOkRenamesFileAndRowCancelKeepsIt() throws IOException {
        File doc = historyFile("scan.pdf", 1_000_000L);
        HomeActivity activity = start();

        // Cancel comes first: the typed name must be discarded, leaving scan.pdf in place and
        // creating no never.pdf.
        AlertDialog cancelled = openRename(activity);
        ((EditText) cancelled.findViewById(R.id.pdf_rename_et)).setText("never");
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(activity);
        assertFalse(cancelled.isShowing());
        assertTrue(doc.exists());
        assertFalse(new File(historyDir, "never.pdf").exists());

        // A second dialog is opened from a new long press; the name typed without an extension
        // ends up as invoice.pdf and the old file is gone.
        AlertDialog dialog = openRename(activity);
        ((EditText) dialog.findViewById(R.id.pdf_rename_et)).setText("invoice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(activity);
        assertFalse(doc.exists());
        assertTrue(new File(historyDir, "invoice.pdf").exists());
        assertEquals("invoice.pdf", rowName(activity, 0));
    }

    @Test
    public void tabsSwitchListAndConverterPanel() {
        HomeActivity activity = start();
        // tab_host2 hides the list and camera button as INVISIBLE rather than GONE, shows
        // moreContainer and retitles the action bar; tab_host1 restores the opposite state.
        click(activity, R.id.tab_host2);
        assertEquals(View.INVISIBLE, activity.recyclerView.getVisibility());
        assertEquals(View.VISIBLE, activity.moreContainer.getVisibility());
        assertEquals(View.INVISIBLE, activity.fabCam.getVisibility());
        assertTrue(activity.converterTab.isSelected());
        assertEquals(app.getString(R.string.title_pdf_converter), activity.getSupportActionBar().getTitle());

        click(activity, R.id.tab_host1);
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        assertEquals(View.INVISIBLE, activity.moreContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.fabCam.getVisibility());
        assertTrue(activity.standardTab.isSelected());
        assertEquals(app.getString(R.string.app_standard_name), activity.getSupportActionBar().getTitle());
    }

    private File pickedPdf() throws IOException {
        File picked = new File(app.getCacheDir(), "picked.pdf");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("%PDF-1.4 picked\n%%EOF\n".getBytes());
        }
        return picked;
    }

    /**
     * Accepts the latest dialog with its positive button, then checks that exactly this permission
     * was requested with the given code. The shadow only records the request, so the helper grants
     * the permission in the application shadow and calls onRequestPermissionsResult itself.
     */
    private static void grantAfterRequest(HomeActivity activity, String permission, int code) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void openPdfAsksStoragePermissionThenPicksAndOpensViewer() throws IOException {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity activity = start();
        click(activity, R.id.open_pdf);
        // Without permission the first click starts nothing; only the granted result leads on to
        // the picker.
        assertNull(shadowOf(activity).getNextStartedActivity());
        grantAfterRequest(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2022);

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        File picked = pickedPdf();
        // receiveResult gives the activity a result for the pick intent with the file URI as its
        // data, as a picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void pickPdfWithPermissionOpensPdfToImage() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity activity = start();
        // The permission is already granted, so the pick starts at once with request code 666 and
        // no prompt.
        click(activity, R.id.btn_pick_pdf);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(666, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedPdf())));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfToImageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsOpenNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        HomeActivity activity = start();
        click(activity, R.id.btn_pick_pdf);
        // Denied results for both codes, 2022 for storage and 2023 for camera, are delivered by
        // hand, and neither may start anything.
        activity.onRequestPermissionsResult(2022, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        click(activity, R.id.fab_cam);
        activity.onRequestPermissionsResult(2023, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraButtonAsksCameraPermissionThenOpensScanner() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        HomeActivity activity = start();
        click(activity, R.id.fab_cam);
        assertNull(shadowOf(activity).getNextStartedActivity());
        grantAfterRequest(activity, Manifest.permission.CAMERA, 2023);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void ocrAndUpgradeButtonsOpenTheirScreens() {
        HomeActivity activity = start();
        click(activity, R.id.btn_ocr);
        assertEquals(OCRActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.upgrade_pro);
        assertEquals(VipStoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensEmailAndShareChoosersAndBackGoesHome() {
        HomeActivity activity = start();
        // Menu items are taken from the toolbar and passed straight to onOptionsItemSelected
        // instead of being clicked.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_email));
        Intent email = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must contain the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        // Back starts an intent with CATEGORY_HOME and leaves the activity running instead of
        // finishing it.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
