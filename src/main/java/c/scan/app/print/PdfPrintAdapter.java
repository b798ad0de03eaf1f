/*
 * Prints an existing PDF file through the Android print framework. onLayout reports a document
 * named after the file and gives no page count. onWrite then copies the whole file into the
 * descriptor the print service supplies, whatever pages it asked for.
 */
package c.scan.app.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import app.files.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a finished PDF file to the print service: the layout reports a document, the write copies
 * the file's bytes to the print output.
 */
public class PdfPrintAdapter extends PrintDocumentAdapter {
    public final File file;

    public PdfPrintAdapter(File file) {
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout has to be reported through the callback instead of being finished.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // Passing true tells the framework the layout changed, so it goes on to ask for a write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            FileUtils.copy(in, out);
            // The requested page ranges are ignored: every page is written and reported as
            // ALL_PAGES.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // Any read or write error fails the job with the exception's message, which may be
            // null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
