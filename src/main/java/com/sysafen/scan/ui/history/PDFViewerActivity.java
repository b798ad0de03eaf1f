/*
 * Shows a PDF file whose path arrives in the "pdf_path" intent extra, with a toolbar that shows
 * the file name and a current/total page counter, and a button that switches the page background
 * between a light and a dark color. start builds the launching intent. initViews wires the back
 * button, loads the document through a PDFView.Configurator and then binds the toolbar views. The
 * viewer's page-change callback updates the counter through the pagerText field. The nightMode
 * field holds the current background choice.
 */
package com.sysafen.scan.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ui.base.BaseActivity;

import shared.pdf.viewer.core.listener.PageChangeListener;
import shared.pdf.viewer.core.listener.PageErrorListener;
import shared.pdf.viewer.core.source.PdfFileSource;

import com.github.barteksc.pdfviewer.PDFView;
import com.idevsze.office.scanner.R;

import module.ads.core.AppLovinManager;
import module.ads.core.model.events.AdBannerEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PDFViewerActivity extends BaseActivity {

    public TextView pagerText;
    public boolean nightMode;

    /**
     * The path is stored under "pdf_path", the same key initViews reads, so the two must change
     * together.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent();
        intent.setClass(context, PDFViewerActivity.class);
        intent.putExtra("pdf_path", path);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf_viewer;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        String path = getIntent().getStringExtra("pdf_path");
        // With no path the method returns before loading or binding the toolbar, so the title, the
        // page counter and the mode button stay unset and pagerText stays null.
        if (path == null) {
            return;
        }
        File file = new File(path);
        PDFView pdfView = findViewById(R.id.pdf_view);
        // Configure the viewer for the file and load it
        PDFView.Configurator configurator = pdfView.new Configurator(new PdfFileSource(file), null);
        // Opens at the first page; page numbers are zero-based, which is why the counter below
        // adds one.
        configurator.defaultPage = 0;
        configurator.onPageChangeListener = new PageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                // The callback gets a zero-based page, so page 0 of 12 shows as "1/12". The
                // listener reads the pagerText field when it is called, and that field is assigned
                // only after load() further down.
                pagerText.setText(String.format(Locale.ENGLISH, "%d/%d", page + 1, pageCount));
            }
        };
        configurator.k = true;
        configurator.j = false;
        configurator.spacing = 8;
        configurator.onPageErrorListener = new PageErrorListener() {
            @Override
            public void onPageError(int page, Throwable throwable) {

            }
        };
        // load() starts rendering with the settings made above, so every setting must come before
        // this call.
        configurator.load();

        TextView titleText = findViewById(R.id.toolbar_title);
        pagerText = findViewById(R.id.toolbar_pager);

        titleText.setText(file.getName());

        View root = findViewById(R.id.root);
        ImageView ivMode = findViewById(R.id.iv_mode);
        // Each tap flips nightMode and swaps the root background and the icon together. The icon
        // always shows the mode a tap will switch to: the dark-mode icon is shown while the
        // background is light.
        ivMode.setOnClickListener(v -> {
            if (nightMode) {
                nightMode = false;
                root.setBackgroundColor(getResources().getColor(R.color.background));
                ivMode.setImageResource(R.drawable.ic_dark_mode);
            } else {
                nightMode = true;
                root.setBackgroundColor(getResources().getColor(R.color.backgroundDark));
                ivMode.setImageResource(R.drawable.ic_light_mode);
            }
        });
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() runs first, so the ad state is read after the activity has started
        // closing.
        boolean adLoaded = AppLovinManager.getInstance().isAdLoaded("KEY_AD_INTERSTITIAL_PDF_VIEWER");
        HashMap<String, Object> params = new HashMap<>();
        params.put("content", adLoaded ? "showed" : "loading");
        if (!adLoaded) {
            boolean maxAdLoaded = AppLovinManager.getInstance().isAdLoaded("KEY_AD_INTERSTITIAL_PDF_VIEWER_MAX");
            HashMap<String, Object> maxParams = new HashMap<>();
            maxParams.put("content", maxAdLoaded ? "showed" : "loading");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdBannerEvent event) {
        String key = event.key;
        if (!"KEY_AD_BANNER_PDF".equals(key)) {
            return;
        }
    }
}
