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
    private int spacing;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = 0;
        for (Rectangle size : pageSizes) {
            float height = getWidth() * size.getHeight() / size.getWidth();
            canvas.drawRect(0, top, getWidth(), top + height, pagePaint);
            top += height + spacing;
        }
    }

    /** The load settings; a() loads the file once the view is attached. */
    public class b_2 {
        public final PdfFileSource source;
        public final String password;
        // default page
        public int i;
        public PageChangeListener g;
        public PageErrorListener h;
        // display flags, kept only
        public boolean j;
        public boolean k;
        // spacing between pages in dp
        public int o;

        public b_2(PdfFileSource source, String password) {
            this.source = source;
            this.password = password;
        }

        public void a() {
            post(this::load);
        }

        private void load() {
            try {
                PdfReader reader = source.open(password);
                Rectangle[] sizes = new Rectangle[reader.getNumberOfPages()];
                for (int p = 0; p < sizes.length; p++) {
                    sizes[p] = reader.getPageSizeWithRotation(p + 1);
                }
                reader.close();
                pageSizes = sizes;
                spacing = Math.round(o * getResources().getDisplayMetrics().density);
                invalidate();
                if (g != null) {
                    g.onPageChanged(i, sizes.length);
                }
            } catch (Exception e) {
                if (h != null) {
                    h.onPageError(i, e);
                }
            }
        }
    }
}
