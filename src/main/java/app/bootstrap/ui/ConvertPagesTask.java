/*
 * Converts a PDF into one image file per page, then reports back to the activity. run reads the
 * source path, dpi and export format from the activity, and writes each page's pixel size back
 * into activity.imageWidth and imageHeight, so those fields change while it runs. Each loop pass
 * opens one page, renders it into a white bitmap, compresses it into the folder from
 * ClickTimer.getOutputDir and passes the file to the media scanner. A write failure on one page
 * stops the loop, but the run still ends with the finish toast.
 */
package app.bootstrap.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import shared.storage.util.ClickTimer;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.PdfToImageActivity;

import e.h.a.LogPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders every page of the PDF at activity.pdfPath to one image file each, in the chosen export
 * format. It ends by posting the UI callback through runOnUiThread, so it can run on a worker
 * thread.
 */
public class ConvertPagesTask implements Runnable {

    public final PdfToImageActivity activity;

    public ConvertPagesTask(PdfToImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A missing file returns here without calling dismissLoading or showing the toast.
        File file = new File(activity.pdfPath);
        if (!file.exists())
            return;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // An open failure is only logged. The null check below then ends the run, again with
            // no UI callback.
            fileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileDescriptor == null) {
            return;
        }
        // Below API 21 nothing is rendered, and control goes straight to the finish toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The renderer and its descriptor are closed when the conversion ends, however it ends.
            try (ParcelFileDescriptor descriptor = fileDescriptor;
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int index = 0;

                final int pageCount = renderer.getPageCount();
                if (pageCount == 0) {
                    throw new IOException("The PDF has no pages");
                }
                PdfRenderer.Page page = null;
                Bitmap bitmap = null;
                while (index < pageCount) {
                    try {
                        page = renderer.openPage(index);
                        // Pixel size is the page size in points (1/72 inch) times dpi over 72. For
                        // example, a 612-point-wide page at dpi "150" gives 612 * 150 / 72 = 1275.
                        // The arithmetic is int, so the division truncates before Math.round.
                        activity.imageWidth = Math.round(page.getWidth() * Integer.parseInt(activity.dpi) / 72);
                        activity.imageHeight = Math.round(page.getHeight() * Integer.parseInt(activity.dpi) / 72);
                        // If either side exceeds 10525 px, the longer side is clamped to 10525 and
                        // the other is scaled by the page's aspect ratio. For example, an 800 x
                        // 600 page at dpi 1200 gives 13333 x 10000, which becomes 10525 x (10525 *
                        // 600 / 800) = 10525 x 7893. Square pages take the else branch.
                        if (activity.imageWidth > 10525 || activity.imageHeight > 10525) {
                            if (activity.imageWidth > activity.imageHeight) {
                                activity.imageWidth = 10525;
                                activity.imageHeight = Math.round(10525 * page.getHeight() / page.getWidth());
                            } else {
                                activity.imageWidth = Math.round(10525 * page.getWidth() / page.getHeight());
                                activity.imageHeight = 10525;
                            }
                        }
                        // An ARGB_8888 bitmap needs 4 bytes per pixel. If it does not fit in
                        // memory, the longer side is clamped again, to 3508, and the allocation is
                        // retried. A size already within 3508 is retried unchanged. If the retry
                        // fails too, bitmap stays null and the page is skipped.
                        try {
                            bitmap = Bitmap.createBitmap(activity.imageWidth, activity.imageHeight,
                                    Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError e) {
                            // Retry with a smaller size limit
                            try {
                                if (activity.imageWidth > 3508 || activity.imageHeight > 3508) {
                                    if (activity.imageWidth > activity.imageHeight) {
                                        activity.imageWidth = 3508;
                                        activity.imageHeight = Math.round(3508 * page.getHeight() / page.getWidth());
                                    } else {
                                        activity.imageWidth = Math.round(3508 * page.getWidth() / page.getHeight());
                                        activity.imageHeight = 3508;
                                    }
                                }
                                bitmap = Bitmap.createBitmap(activity.imageWidth, activity.imageHeight,
                                        Bitmap.Config.ARGB_8888);
                            } catch (Exception | OutOfMemoryError ex) {
                                ex.printStackTrace();
                                bitmap = null;
                            }
                        }
                        if (bitmap != null) {
                            // The bitmap is filled white before rendering, so areas the page
                            // leaves unpainted come out white rather than transparent.
                            bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            // PdfRenderer allows only one open page at a time, so each page is
                            // closed before the next openPage, in both branches.
                            page.close();
                            StringBuilder sb = new StringBuilder();
                            String path = activity.pdfPath;
                            // The file name is the PDF's base name, an underscore and the
                            // zero-based page index. For example, /sdcard/Docs/report.pdf page 0
                            // gives report_0. With no slash or no dot in the path, baseName stays
                            // null and StringBuilder appends the text "null".
                            int slashIndex = path.lastIndexOf("/");
                            int dotIndex = path.lastIndexOf(".");
                            String baseName = null;
                            if (slashIndex != -1 && dotIndex != -1) {
                                baseName = path.substring(slashIndex + 1, dotIndex);
                            }
                            sb.append(baseName);
                            sb.append("_");
                            sb.append(index);

                            String outputPath = ClickTimer.getOutputDir(activity).getAbsolutePath()
                                    + File.separator + sb.toString();
                            FileOutputStream stream = null;
                            // 1 writes PNG and 2 writes JPEG. Any other value writes WebP. Quality
                            // 100 has no effect on PNG, which is lossless.
                            // The stream is closed however the write ends.
                            try {
                                if (activity.exportFormat == 1) {
                                    outputPath = outputPath + ".png";
                                    ClickTimer.prepareFile(outputPath);
                                    stream = new FileOutputStream(new File(outputPath));
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                } else if (activity.exportFormat == 2) {
                                    outputPath = outputPath + ".jpg";
                                    ClickTimer.prepareFile(outputPath);
                                    stream = new FileOutputStream(new File(outputPath));
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                } else {
                                    outputPath = outputPath + ".webp";
                                    ClickTimer.prepareFile(outputPath);
                                    stream = new FileOutputStream(new File(outputPath));
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, stream);
                                }
                                stream.flush();
                            } finally {
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                            // Each written file is logged and handed to the media scanner so it is
                            // added to the device's media store.
                            LogPrinter.d(outputPath);
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{outputPath},
                                    null, null);
                        } else {
                            page.close();
                        }
                        // index advances once a page is handled, whether it was written or
                        // skipped. An IOException while writing breaks the loop and leaves later
                        // pages unconverted, yet control still reaches the finish toast.
                        index++;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A PDF the renderer cannot open, or one with no pages, converts nothing: the
                // loading dialog closes without the finish toast.
                activity.runOnUiThread(activity::dismissLoading);
                return;
            }
        }
        // Reached after the loop, or straight away below API 21. Toasts and dialog changes must
        // run on the UI thread, so both are posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissLoading();
                Toast.makeText(activity,
                        R.string.hint_converter_finish,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
