/*
 * Shows a PDF from a file URI as a scrolling column of page images, with the title taken from the
 * "title" extra. Every page is rendered in onCreate at the screen width before the activity
 * appears, so memory use grows with the page count.
 */
package com.sysafen.scan.ui.print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

/**
 * Print path for systems without the print framework: shows the PDF passed as the intent data,
 * one image per page, under the title extra.
 */
public class PrintDialogActivity extends Activity {
    public LinearLayout pagesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        ScrollView scrollView = new ScrollView(this);
        pagesView = new LinearLayout(this);
        pagesView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesView);
        setContentView(scrollView);
        // Without data the activity shows an empty page list.
        if (getIntent().getData() == null) return;
        // Only the URI's path is used, so the data must point to a local file.
        File file = new File(getIntent().getData().getPath());
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next one is opened.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio, using integer division: a 612 x
                    // 792 page at width 1080 gives 1080 * 792 / 612 = 1397.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Pages without a background would otherwise render onto transparent pixels;
                    // white fills them like paper.
                    bitmap.eraseColor(Color.WHITE);
                    // A null clip and null transform scale the page to fill the whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pagesView.addView(imageView);
                }
            }
        } catch (IOException e) {
            // On a read error, the pages already added stay on screen.
            e.printStackTrace();
        }
    }
}
