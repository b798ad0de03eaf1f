/*
 * Main screen that lists saved documents from the history directory, newest first, and uses two
 * tabs to switch between that list and a converter panel. Tapping a row opens it in the viewer,
 * and a long press opens an action popup. The camera button and both PDF buttons check a
 * permission first. Picked files come back through onActivityResult, where pendingOpenPdf chooses
 * between the viewer and the PDF-to-image converter. History events rebuild or redraw the list on
 * the main thread, and creation and destruction set and clear this activity on the shared ad
 * manager.
 */
package com.sysafen.scan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.util.FileUtils;
import app.bootstrap.AppBootstrap;
import app.scan.core.event.HistoryChangedEvent;
import app.scan.core.event.HistoryRefreshEvent;
import app.ui.base.BaseActivity;
import app.history.HistoryDoc;
import app.history.adapter.HistoryAdapter;
import billing.support.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;

import com.applovin.sdk.AppLovinSdk;
import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.history.PDFViewerActivity;
import com.sysafen.scan.ui.iap.VipStoreActivity;
import com.sysafen.scan.ui.ocr.OCRActivity;
import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.Subscribe;

import module.ads.core.AdInitCallback;
import module.ads.core.AppLovinManager;
import module.ads.core.model.events.AdBannerEvent;
import module.ads.core.model.config.AdConfig;
import module.ads.core.SdkInitListener;
import app.billing.BillingManager;

import permissions.request.annotation.PermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity {
    public View fabCam;
    public RecyclerView recyclerView;
    public View moreContainer;
    public Button standardTab;
    public Button converterTab;
    /**
     * Filled newest first and handed to the adapter. Both loaders clear and refill this same list
     * object rather than building a new one, then tell the adapter to redraw.
     */
    public List<HistoryDoc> historyFiles = new ArrayList<>();
    public HistoryAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_standard_name);
        }
        fabCam = findViewById(R.id.fab_cam);
        fabCam.setOnClickListener(this);
        recyclerView = findViewById(R.id.list_item);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // listFiles returns null when the directory cannot be listed, which leaves the history
        // empty. The files are sorted oldest first, so the reverse shows the newest first.
        File[] files = FileUtils.getHistoryDir(this).listFiles();
        historyFiles.clear();
        if (files != null) {
            // Example: files last modified at 10, 30 and 20 sort to 10, 20, 30, and after the
            // reverse below they show as 30, 20, 10.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File doc : files) {
                HistoryDoc historyDoc = new HistoryDoc();
                historyDoc.file = doc;
                historyFiles.add(historyDoc);
            }
        }
        if (historyFiles.size() > 0) {
            Collections.reverse(historyFiles);
        }
        adapter = new HistoryAdapter(historyFiles);
        // bind the adapter to the list, then show the empty layout while there is no history
        if (adapter.recyclerView != null) {
            throw new RuntimeException("Don't bind twice");
        }
        adapter.recyclerView = recyclerView;
        recyclerView.setAdapter(adapter);
        ViewGroup parent = adapter.recyclerView;
        if (parent == null) {
            throw new RuntimeException("please bind recyclerView first!");
        }
        // The empty view is inflated with the list as parent but not attached, so its XML layout
        // params are read without the list taking it as a child.
        View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_empty, parent, false);
        boolean emptyLayoutCreated;
        // The FrameLayout wrapping the empty view is made only once per adapter; later calls reuse
        // it and just swap its child.
        if (adapter.emptyLayout == null) {
            adapter.emptyLayout = new FrameLayout(emptyView.getContext());
            // The inflated view's own width and height replace MATCH_PARENT when it carries layout params.
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
            if (layoutParams != null) {
                params.width = layoutParams.width;
                params.height = layoutParams.height;
            }
            adapter.emptyLayout.setLayoutParams(params);
            emptyLayoutCreated = true;
        } else {
            emptyLayoutCreated = false;
        }
        // Any earlier empty view is removed so the wrapper holds exactly one child.
        adapter.emptyLayout.removeAllViews();
        adapter.emptyLayout.addView(emptyView);
        adapter.useEmpty = true;
        // The empty row is announced as inserted at position 0 only when the wrapper was just
        // created and the adapter reports one empty view; reusing a wrapper needs no insert
        // notice.
        if (emptyLayoutCreated && adapter.getEmptyViewCount() == 1) {
            adapter.notifyItemInserted(0);
        }
        recyclerView.setAdapter(adapter);
        adapter.onItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The row is looked up through the outer adapter field, not the callback's
                // argument, and its file path goes to the viewer.
                HistoryDoc item = HomeActivity.this.adapter.getItem(position);
                PDFViewerActivity.start(HomeActivity.this, item.file.getPath());
            }
        };
        // Long presses go to HomeActivityListener, which holds this activity and opens a popup for
        // the row.
        adapter.onItemLongClickListener = new HomeActivityListener(this);

        moreContainer = findViewById(R.id.container_more);
        // The converter panel starts hidden with the standard tab selected, the same state a click
        // on the first tab restores.
        moreContainer.setVisibility(View.INVISIBLE);
        standardTab = findViewById(R.id.tab_host1);
        converterTab = findViewById(R.id.tab_host2);
        standardTab.setOnClickListener(this);
        converterTab.setOnClickListener(this);
        standardTab.setSelected(true);
        converterTab.setSelected(false);

        findViewById(R.id.btn_pick_pdf).setOnClickListener(this);
        findViewById(R.id.open_pdf).setOnClickListener(this);
        findViewById(R.id.btn_ocr).setOnClickListener(this);
        findViewById(R.id.upgrade_pro).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In-app product details are queried only while none are cached, so a resume after they
        // have loaded makes no new query.
        BillingManager instance = BillingManager.getInstance();
        if (instance.skuDetails.isEmpty()) {
            instance.querySkuDetails("inapp");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate set on the shared ad manager: the current activity reference is
        // dropped and cached ads are cleared.
        AppLovinManager manager = AppLovinManager.getInstance();
        manager.currentActivity = null;
        manager.adCache.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLovinManager manager = AppLovinManager.getInstance();
        manager.currentActivity = this;
        AdConfig config = manager.adConfig;
        // Without an ad config the SDK is not started, though this activity is still recorded as
        // current.
        if (config != null) {
            AdInitCallback callback = new AdInitCallback(manager);
            AppLovinSdk.getInstance(this).setMediationProvider("max");
            AppLovinSdk.initializeSdk(this, new SdkInitListener(config, callback));
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean hasPurchase = AppBootstrap.instance.hasPurchase();
        maybeShowInterstitial();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(HistoryChangedEvent event) {
        // Rebuilds the history with the same loading, sorting and reversal as initViews, then
        // redraws the whole list.
        File[] files = FileUtils.getHistoryDir(this).listFiles();
        historyFiles.clear();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File doc : files) {
                HistoryDoc historyDoc = new HistoryDoc();
                historyDoc.file = doc;
                historyFiles.add(historyDoc);
            }
        }
        if (historyFiles.size() > 0) {
            Collections.reverse(historyFiles);
        }
        adapter.notifyDataSetChanged();
        maybeShowInterstitial();
    }

    public final void maybeShowInterstitial() {
        // Returns at once when a purchase exists or the history is empty, and also when the
        // history holds exactly one document.
        if (AppBootstrap.instance.hasPurchase()) {
            return;
        }
        if (this.historyFiles.isEmpty()) {
            return;
        }
        if (this.historyFiles.size() > 3) {
            int threshold = new Random().nextInt(3) + 2;
            int index = 0;
            for (HistoryDoc doc : historyFiles) {
                index++;
                int slot = index % threshold;
            }
        } else {
            if (this.historyFiles.size() == 1) {
                return;
            }
        }
    }

    @Override
    public void onViewClicked(int viewId) {
        // Ids without a case do nothing here.
        switch (viewId) {
            case R.id.btn_pick_pdf:
                // pendingOpenPdf is read back in onActivityResult: false sends the picked file to
                // the PDF-to-image converter, true sends it to the viewer.
                pendingOpenPdf = false;
                pickPdfWithPermission();
                break;
            case R.id.open_pdf:
                pendingOpenPdf = true;
                pickPdfWithPermission();
                break;
            case R.id.fab_cam:
                openCamWithPermission();
                break;
            case R.id.tab_host1:
                // The two tabs swap visibility of the list and the converter panel. INVISIBLE
                // keeps the hidden view's space in the layout, and the camera button shows only on
                // the standard tab.
                standardTab.setSelected(true);
                converterTab.setSelected(false);
                recyclerView.setVisibility(View.VISIBLE);
                moreContainer.setVisibility(View.INVISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.app_standard_name);
                }
                fabCam.setVisibility(View.VISIBLE);
                break;
            case R.id.tab_host2:
                standardTab.setSelected(false);
                converterTab.setSelected(true);
                recyclerView.setVisibility(View.INVISIBLE);
                moreContainer.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.title_pdf_converter);
                }
                fabCam.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_ocr:
                startActivitySafely(this, new Intent(this, OCRActivity.class));
                break;
            case R.id.upgrade_pro:
                // The store receives the origin as this class's simple name plus "/VipButton",
                // that is "HomeActivity/VipButton".
                VipStoreActivity.start(this, HomeActivity.class.getSimpleName() + "/VipButton");
                break;
        }
    }

    /**
     * The annotation value 2022 matches the request code passed to requestPermissions. With the
     * permission held, a system content picker for one openable PDF starts with request code 666;
     * otherwise the album rationale and a permission request are shown.
     */
    @PermissionRequest(2022)
    private void pickPdfWithPermission() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (AppUtils.hasPermissions(this, permissions)) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The multiple-selection extra exists only from API 18, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            }
            // OPENABLE limits the picker to URIs that can be opened as a stream, which the API 29
            // path in onActivityResult relies on.
            intent.addCategory("android.intent.category.OPENABLE");
            startActivityForResultSafely(this, intent, 666);
        } else {
            AppUtils.requestPermissions(this, this.getString(R.string.permission_album_rationale), 2022, permissions);
        }
    }

    /**
     * Set by the two PDF buttons just before the picker starts, and kept until the next press of
     * either button.
     */
    public boolean pendingOpenPdf;

    /**
     * Same pattern as pickPdfWithPermission, with code 2023: with camera permission the scan
     * screen opens, otherwise the camera rationale and a permission request are shown.
     */
    @PermissionRequest(2023)
    private void openCamWithPermission() {
        String[] permissions = new String[]{"android.permission.CAMERA"};
        if (AppUtils.hasPermissions(this, permissions)) {
            startActivitySafely(this, new Intent(this, PdfScanActivity.class));
        } else {
            AppUtils.requestPermissions(this, this.getString(R.string.permission_camera_rationale), 2023, permissions);
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in the
     * task.
     */
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent("android.intent.action.MAIN");
        backIntent.addCategory("android.intent.category.HOME");
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(this, backIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows icons on overflow items by calling the hidden setOptionalIconsVisible(true)
        // through reflection, but only when the menu's class is named MenuBuilder. Any reflection
        // failure is printed and ignored.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_email:
                String subject = this.getString(R.string.app_standard_name);
                // The subject comes out as "[<app name>][<device model>] For Support".
                subject = '[' + subject + "][" + Build.MODEL + "] " + "For Support";
                // SENDTO with a mailto URI limits the chooser to apps that handle mail.
                Intent emailIntent = new Intent("android.intent.action.SENDTO");
                emailIntent.setType("plain/text");
                emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
                startActivitySafely(this, Intent.createChooser(emailIntent, "Support"));
                break;
            case R.id.menu_share:
                final String shareText = this.getString(R.string.share_text);
                // The store link ends with this app's package name and follows the share text
                // after one space.
                String url = "https://play.google.com/store/apps/details?id=";
                url = url + this.getPackageName();
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TEXT", shareText + " " + url);
                    intent.setType("text/plain");
                    startActivitySafely(this, Intent.createChooser(intent, "Share To"));
                } catch (Exception ex) {
                }
                break;
        }

        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the permission helper with this activity as the only target; the codes in
        // use are 2022 and 2023 from the annotated methods.
        AppUtils.notifyPermissionResult(requestCode, permissions, grantResults, new Object[]{this});
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(HistoryRefreshEvent event) {
        // A null entry fails here with NullPointerException before any redraw; otherwise the whole
        // list is redrawn without reloading files.
        for (int i = historyFiles.size() - 1; i >= 0; i--) {
            if (historyFiles.get(i) == null) {
                throw new NullPointerException();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(AdBannerEvent event) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result that carries a data URI is taken as the picked PDF.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            // pendingOpenPdf from the last button press picks the destination: false converts the
            // PDF to images, and true opens it in the viewer.
            if (!pendingOpenPdf) {
                // From API 29 the URI is read as a stream and copied into a new file from
                // FileUtils.newPdfFile. The next screen opens only if the copy succeeds, and a URI
                // that cannot be opened is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        InputStream in = getContentResolver().openInputStream(uri);
                        if (in != null) {
                            File pdfFile = FileUtils.newPdfFile();
                            if (FileUtils.copyToFile(pdfFile, in)) {
                                PdfToImageActivity.launch(this, pdfFile.getAbsolutePath());
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Below API 29 the URI is resolved to a file path and the converter is launched
                    // with it.
                    String path = FileUtils.getPath(this, uri);
                    PdfToImageActivity.launch(this, path);
                }
            } else {
                // Same copy-then-open steps as above, with the viewer as the destination.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        InputStream in = getContentResolver().openInputStream(uri);
                        if (in != null) {
                            File pdfFile = FileUtils.newPdfFile();
                            if (FileUtils.copyToFile(pdfFile, in)) {
                                PDFViewerActivity.start(this, pdfFile.getAbsolutePath());
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    String path = FileUtils.getPath(this, uri);
                    PDFViewerActivity.start(this, path);
                }
            }
        }
    }

    /**
     * Logs the call, then starts the intent; a null intent is ignored without error.
     */
    public static void startActivitySafely(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;

        activity.startActivity(intent);
    }

    /**
     * Same as startActivitySafely but waits for a result, passing the request code through.
     */
    public static void startActivityForResultSafely(FragmentActivity fragmentActivity, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;

        fragmentActivity.startActivityForResult(intent, requestCode);
    }
}
