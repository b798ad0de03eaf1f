package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import shared.pdf.viewer.core.listener.PageChangeListener;
import shared.pdf.viewer.core.listener.PageErrorListener;
import shared.pdf.viewer.core.source.PdfFileSource;

/**
 * Stand-in for the PDF view library's renderer view: reads the page count and page sizes with
 * OpenPDF and draws every page as a plain white sheet, one under the other.
 */
public class PDFView extends View {
    private final Paint pagePaint = new Paint();
    private Rectangle[] pageSizes = new Rectangle[0];
    private int spacingPx;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = 0;
        for (Rectangle size : pageSizes) {
            float height = getWidth() * size.getHeight() / size.getWidth();
            // A blank white sheet per page; the library renders the page content.
            canvas.drawRect(0, top, getWidth(), top + height, pagePaint);
            top += height + spacingPx;
        }
    }

    /** The load settings; load() loads the file once the view is attached. */
    public class Configurator {
        public final PdfFileSource source;
        public final String password;
        public int defaultPage;
        public PageChangeListener onPageChangeListener;
        public PageErrorListener onPageErrorListener;
        // display flags, kept only
        public boolean j;
        public boolean k;
        /** Spacing between pages in dp. */
        public int spacing;

        public Configurator(PdfFileSource source, String password) {
            this.source = source;
            this.password = password;
        }

        public void load() {
            post(this::read);
        }

        private void read() {
            try {
                PdfReader reader = source.open(password);
                Rectangle[] sizes = new Rectangle[reader.getNumberOfPages()];
                for (int p = 0; p < sizes.length; p++) {
                    sizes[p] = reader.getPageSizeWithRotation(p + 1);
                }
                reader.close();
                pageSizes = sizes;
                spacingPx = Math.round(spacing * getResources().getDisplayMetrics().density);
                invalidate();
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(defaultPage, sizes.length);
                }
            } catch (Exception e) {
                if (onPageErrorListener != null) {
                    // Load failures go to the page-error listener here; the library reports them
                    // to its onError listener.
                    onPageErrorListener.onPageError(defaultPage, e);
                }
            }
        }
    }
}
