/*
 * Shows a PDF whose file path comes from the "uri" extra and lets the user export its pages as
 * images. initViews closes the screen if the path is missing, loads the file into a PDFView and
 * wires the export button to showExportDialog. That dialog lets the user pick a format through
 * three row listeners and passes the confirm action to ConfirmExportClickListener. exportPdf shows
 * the loading indicator and hands ConvertPagesTask to HandlerHolder.executor. All of these helpers
 * receive the activity itself; its public fields are the state they can share.
 */
package com.sysafen.scan.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import shared.pdf.viewer.core.listener.PageChangeListener;
import shared.pdf.viewer.core.listener.PageErrorListener;
import shared.pdf.viewer.core.source.PdfFileSource;
import shared.storage.util.ClickTimer;

import app.bootstrap.AppBootstrap;
import app.bootstrap.ui.ConfirmExportClickListener;
import app.bootstrap.ui.ConvertPagesTask;
import app.bootstrap.ui.DismissDialogListener;
import app.bootstrap.ui.SelectFirstOptionListener;
import app.bootstrap.ui.SelectSecondOptionListener;
import app.bootstrap.ui.SelectThirdOptionListener;
import app.ui.base.BaseActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.idevsze.office.scanner.R;
import com.safedk.android.utils.Logger;

import platform.concurrent.core.executor.HandlerHolder;

import java.io.File;

public class PdfToImageActivity extends BaseActivity {
    /**
     * Set from the "uri" extra in initViews; it stays null if that extra is missing.
     */
    public String pdfPath;
    public int pageCount;
    public int pageIndex;
    public int quality;
    /**
     * The DPI is kept as a string, with a default of "300"; the other numeric fields start at 0
     * and are not assigned in this class.
     */
    public String dpi = "300";
    public int imageWidth;
    public int imageHeight;
    public int exportFormat;

    /**
     * Builds the dialog from layout_export_to_image. The dialog can be dismissed by tapping
     * outside it, as well as with the cancel button.
     */
    public static void showExportDialog(final PdfToImageActivity activity) {
        final View formatLayout =
                View.inflate(activity, R.layout.layout_export_to_image, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(formatLayout).setCancelable(true);
        final AlertDialog exportDialog = builder.create();
        TextView txtHint = formatLayout.findViewById(R.id.tv_out_hint);
        // The hint text is filled in with the output folder from ClickTimer.getOutputFolder.
        txtHint.setText(String.format(activity.getString(R.string.hint_output_folder),
                ClickTimer.getOutputFolder(activity)));
        AppCompatCheckBox pngBox = formatLayout.findViewById(R.id.cb_png);
        AppCompatCheckBox jpgBox = formatLayout.findViewById(R.id.cb_jpg);

        AppCompatCheckBox webpBox = formatLayout.findViewById(R.id.cb_webp);
        // The checkboxes do not take taps themselves, so the format can be changed only through
        // the row layouts. Each row listener receives all three boxes.
        pngBox.setClickable(false);
        jpgBox.setClickable(false);
        webpBox.setClickable(false);
        LinearLayout llPng = formatLayout.findViewById(R.id.ll_png);
        LinearLayout llJpg = formatLayout.findViewById(R.id.ll_jpg);

        LinearLayout llWEBP = formatLayout.findViewById(R.id.ll_webp);
        llPng.setOnClickListener(new SelectFirstOptionListener(activity, pngBox, jpgBox, webpBox));
        llJpg.setOnClickListener(new SelectSecondOptionListener(activity, pngBox, jpgBox, webpBox));
        llWEBP.setOnClickListener(new SelectThirdOptionListener(activity, pngBox, jpgBox, webpBox));
        // Export receives the PNG and JPG boxes but not the WebP box.
        View cancelButton = formatLayout.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new DismissDialogListener(activity, exportDialog));
        View exportButton = formatLayout.findViewById(R.id.button_export);
        exportButton.setOnClickListener(new ConfirmExportClickListener(activity, exportDialog, pngBox, jpgBox));
        exportDialog.show();
    }

    /**
     * Shows the loading indicator first and then hands the page conversion to
     * HandlerHolder.executor. The loading indicator is not dismissed anywhere in this class.
     */
    public static void exportPdf(final PdfToImageActivity activity) {
        activity.showLoading(false);
        ConvertPagesTask convertPagesTask = new ConvertPagesTask(activity);
        HandlerHolder.executor.execute(convertPagesTask);
    }

    @Override
    public void initViews() {
        // Despite its key name, the extra holds a plain file path, which launch puts there.
        final String path = getIntent().getStringExtra("uri");
        if (path == null) {
            // Returns right after finish so that no view is wired with a null path.
            finish();
            return;
        }
        pdfPath = path;
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_path)).setText(pdfPath);
        PDFView pdfView = findViewById(R.id.pdf_view);
        File file = new File(path);
        // Configures the viewer directly through its builder's fields before loading the file.
        PDFView.Configurator configurator = pdfView.new Configurator(new PdfFileSource(file), null);
        // Opens the document at page 0, its first page.
        configurator.defaultPage = 0;
        // Page-change callbacks are received but have no effect.
        configurator.onPageChangeListener = new PageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
            }
        };
        configurator.k = true;
        configurator.j = false;
        configurator.spacing = 8;
        // Page render errors are passed to an empty handler, so pages that fail are skipped with
        // no message.
        configurator.onPageErrorListener = new PageErrorListener() {
            @Override
            public void onPageError(int page, Throwable t) {
            }
        };
        // Loading starts only after every field above has been set.
        configurator.load();
        findViewById(R.id.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog(PdfToImageActivity.this);
            }
        });
    }

    public static void launch(final Context context, String path) {
        Intent intent = new Intent();
        intent.setClass(context, PdfToImageActivity.class);
        intent.putExtra("uri", path);
        startActivityLogged(context, intent);
        // Runs after the start request, whether or not the intent was started.
        AppBootstrap.logOcrAdStatus();
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pdf_select_to_image;
    }
}
