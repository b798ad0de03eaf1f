/*
 * Connects the renderer and page shadows: the renderer's constructor reads every page size once,
 * and openPage builds a real Page by reflection. That Page's shadowed constructor then finds the
 * renderer's shadow through Shadow.extract and copies the size for its index. A page can therefore
 * only be opened after its renderer has been constructed, and close does nothing on either.
 */
package com.sysafen.scan.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stands in for the framework PdfRenderer, which has no implementation under Robolectric: the page
 * count and page sizes (points) are read from the file with OpenPDF; render leaves the bitmap as
 * it is.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The PdfRenderer this shadow stands behind; openPage passes it to the Page constructor so
     * ShadowPage can reach this shadow again.
     */
    @RealObject
    private PdfRenderer realRenderer;
    /**
     * One entry per page, index 0 for page 1, filled once in the constructor and read by
     * ShadowPage.
     */
    private Rectangle[] pageSizes;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PdfReader reader = new PdfReader(new FileInputStream(input.getFileDescriptor()));
        pageSizes = new Rectangle[reader.getNumberOfPages()];
        for (int i = 0; i < pageSizes.length; i++) {
            // PdfReader numbers pages from 1, hence i + 1; a page rotated by 90 or 270 degrees
            // reports its width and height swapped.
            pageSizes[i] = reader.getPageSizeWithRotation(i + 1);
        }
        reader.close();
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.length;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // There is no bounds check, so an index outside 0 to page count - 1 throws
            // ArrayIndexOutOfBoundsException here. Sizes are rounded to whole points, so an A4
            // page of about 595.3 by 841.9 points reports 595 by 842.
            Rectangle size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes[index];
            width = Math.round(size.getWidth());
            height = Math.round(size.getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
