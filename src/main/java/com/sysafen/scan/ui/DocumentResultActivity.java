/*
 * Shows the current document's scanned pages in a two-column thumbnail grid that can be reordered
 * by dragging, and turns them into files to share or print. loadPages reads the pages from the
 * LitePal store in pageId order into the shared pages list, which the adapter displays. It runs
 * after creation, on a new intent and on the two page events. createPdf writes a snapshot of that
 * list into a new A4 PDF in the PDF directory and records its path in pdfPath; the PDF share,
 * print and finish all call it. The exported flag, set when a share chooser is started, picks the
 * back-confirmation dialog and lets finish skip building a PDF before it copies pdfPath into the
 * history directory and empties the PDF directory.
 */
package com.sysafen.scan.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.ToggleViewLongClickListener;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import app.files.util.FileUtils;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import app.bootstrap.AppBootstrap;
import app.bootstrap.reserved.DocumentChangedEvent;
import app.scan.core.event.PageRemovedEvent;
import app.scan.core.event.HistoryChangedEvent;
import c.scan.app.print.PdfPrintAdapter;
import app.bootstrap.ui.CloseDialogListener;
import app.bootstrap.ui.DismissListener;
import app.bootstrap.ui.ExitAfterDismissListener;
import app.bootstrap.ui.ExportClickListener;
import app.pdf.export.adapter.PageThumbnailAdapter;
import app.ui.base.BaseActivity;
import app.ui.sharedoc.ShareDocDialog;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.model.DocPageModel;
import com.sysafen.scan.ui.print.PrintDialogActivity;

import platform.concurrent.core.executor.HandlerHolder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class DocumentResultActivity extends BaseActivity {
    /**
     * Grid adapter built in initViews; loadPages checks it for null before notifying, so a reload
     * that finishes before initViews does not fail.
     */
    public PageThumbnailAdapter adapter;
    /**
     * Pages shown by the grid, in the order loadPages gives them. It is touched from both the
     * executor and the UI thread, so createPdf and loadPages use the list itself as their lock.
     */
    public List<DocPageModel> pages = new ArrayList<>();
    /**
     * Path of the last PDF that createPdf finished writing, or null. finish copies this file into
     * history and creates a PDF only while it is empty.
     */
    public String pdfPath;
    /**
     * Becomes true once a share chooser has been started. onBackPressed uses it to choose between
     * its two dialogs, and finish uses it to skip building a PDF.
     */
    public boolean exported;
    /**
     * Overrides no methods; initViews installs it as the adapter's drag listener.
     */
    public OnItemDragListener noOpDragListener = new OnItemDragListener() {
    };

    /**
     * Static entry used by the PDF share runnable on the executor thread; each call writes a new
     * file and returns its path, or null if the writer could not be set up.
     */
    public static String getPdfPathForShare(DocumentResultActivity resultActivity) {
        return resultActivity.createPdf();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_result;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_export).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.rv_document);
        // Two fixed columns; the adapter is given the full screen width in pixels, not the width
        // of one column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        this.adapter = new PageThumbnailAdapter(this.pages, widthPixels);
        recyclerView.setAdapter(this.adapter);
        this.adapter.onItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The tapped position is passed on unchanged, so it indexes pages in the grid's
                // current order.
                DocumentPreviewActivity.start(DocumentResultActivity.this, position);
            }
        };
        // The callback routes drag gestures back to the adapter, and the same helper is stored on
        // the adapter below so the adapter can start drags itself.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemDragAndSwipeCallback(this.adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Let pages be reordered by dragging them after a long press
        BaseItemDraggableAdapter draggableAdapter = this.adapter;
        draggableAdapter.itemDragEnabled = true;
        draggableAdapter.itemTouchHelper = itemTouchHelper;
        // With toggleViewId 0 and no touch listener, no separate handle view is set; a long press
        // on the item, via the long-click listener below, starts the drag.
        draggableAdapter.toggleViewId = 0;
        draggableAdapter.dragOnLongPress = true;
        draggableAdapter.toggleViewTouchListener = null;
        draggableAdapter.toggleViewLongClickListener = new ToggleViewLongClickListener(draggableAdapter);
        this.adapter.onItemDragListener = this.noOpDragListener;
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.btn_print).setOnClickListener(this);
    }

    /**
     * Page event registered on the writer in createPdf, so onEndPage runs as each PDF page is
     * completed.
     */
    public static class PageDecorator extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // The fill goes on the layer from writer.getDirectContentUnder() and the border on the
            // layer from writer.getDirectContent(), both bounded by the current page rectangle.
            PdfContentByte contentUnder = writer.getDirectContentUnder();
            Rectangle pageRect = document.getPageSize();
            // The under layer is painted beneath the page content, so this gray fill shows only in
            // the margins the centered image leaves.
            contentUnder.setColorFill(Color.LIGHT_GRAY);
            contentUnder.rectangle(pageRect.getLeft(), pageRect.getBottom(), pageRect.getWidth(), pageRect.getHeight());
            contentUnder.fill();
            PdfContentByte content = writer.getDirectContent();
            // This is the same object as pageRect, so the calls below change the page size itself.
            Rectangle borderRect = document.getPageSize();
            borderRect.setBorder(Rectangle.BOX);
            borderRect.setBorderWidth(1.0f);
            borderRect.setBorderColor(Color.LIGHT_GRAY);
            borderRect.setUseVariableBorders(true);
            // rectangle(Rectangle) draws the border using the width, color and BOX sides set just
            // above.
            content.rectangle(borderRect);
        }
    }

    /**
     * Builds a new PDF with one A4 page per entry in pages, each image scaled to fit and centered.
     * It returns the path, or null when the file or writer cannot be created, and leaves pdfPath
     * unchanged on that failure.
     */
    public final String createPdf() {
        File pdfDir = FileUtils.getPdfDir();
        StringBuilder sb = new StringBuilder();
        sb.append("pdf_");
        sb.append(System.currentTimeMillis());
        // NO_PADDING and NO_WRAP leave the name with no trailing '=' and no
        // line breaks. The millisecond timestamp keeps each call's file distinct, so every share
        // or print writes a new PDF.
        String encodeToString = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        // Full path is the PDF directory, a separator, the encoded name and ".pdf".
        StringBuilder sb2 = new StringBuilder();
        sb2.append(pdfDir.getAbsolutePath());
        sb2.append(File.separator);
        sb2.append(encodeToString);
        sb2.append(".pdf");
        String pdfFilePath = sb2.toString();
        // iText's default page size is A4, the same bounds the images are scaled and centered
        // against below.
        Document document = new Document();
        // A share builds the PDF on the executor while a reload may refill the list on the UI
        // thread, so the pages are copied under the list's lock.
        List<DocPageModel> pageList;
        synchronized (this.pages) {
            pageList = new ArrayList<>(this.pages);
        }
        try {
            // The writer and the page event must be in place before open(), so that the decorator
            // runs for every page.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFilePath)).setPageEvent(new PageDecorator());
            document.open();
            for (DocPageModel docPageModel : pageList) {
                // iText ignores newPage() on a page that is still empty, so the first call adds no
                // blank page, and neither does the call after a page whose image failed.
                document.newPage();
                try {
                    Image image = Image.getInstance(docPageModel.getFile());
                    // scaleToFit keeps the aspect ratio. For example, a 1000x2000 image fitted
                    // into 595x842 uses the smaller factor, 842/2000 = 0.421, and becomes about
                    // 421x842, which gives x = (595 - 421) / 2 = 87 and y = 0.
                    image.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight());
                    // Center the scaled image on the page
                    float x = (PageSize.A4.getWidth() - image.getScaledWidth()) / 2.0f;
                    float y = (PageSize.A4.getHeight() - image.getScaledHeight()) / 2.0f;
                    image.setAbsolutePosition(x, y);
                    document.add(image);
                } catch (BadElementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
            }
            document.close();
            // pdfPath is set only after close() has written the whole file.
            this.pdfPath = pdfFilePath;
            return pdfFilePath;
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onViewClicked(int viewId) {
        if (viewId == R.id.btn_back) {
            onBackPressed();
        } else if (viewId == R.id.btn_export) {
            ShareDocDialog shareDocDialog = new ShareDocDialog();
            shareDocDialog.show(getSupportFragmentManager(), "tag_share");
            // The listener is set after show(). Choice 1 shares the page images, choice 2 shares a
            // PDF, and any other value returns before loading is shown.
            shareDocDialog.clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Runnable runnable;
                    if (i != 1) {
                        if (i == 2) {
                            // The loading dialog opens before work moves to the executor, and each
                            // branch of the runnables closes it again on the UI thread.
                            DocumentResultActivity.this.showLoading(false);
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the executor thread. A null result closes loading
                                    // without a chooser and leaves exported unchanged.
                                    final String pdfPathForShare = DocumentResultActivity.getPdfPathForShare(DocumentResultActivity.this);
                                    DocumentResultActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DocumentResultActivity.this.dismissLoading();
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            if (pdfPathForShare != null) {
                                                DocumentResultActivity.this.exported = true;
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DocumentResultActivity.this, DocumentResultActivity.this.getPackageName() + ".provider", new File(pdfPathForShare)));
                                                intent.setType("*/*");
                                                DocumentResultActivity.this.startActivity(Intent.createChooser(intent, "Share To"));
                                            }
                                        }
                                    });
                                }
                            };
                        } else {
                            return;
                        }
                    } else {
                        DocumentResultActivity.this.showLoading(false);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Sends the files found in the page image directory, not the
                                // entries of pages, so what is shared depends on that folder's
                                // contents.
                                File imageDir = FileUtils.getPageImageDir();
                                File[] listFiles = imageDir.listFiles();
                                // An empty or unreadable image folder, or a failed zip, sends
                                // nothing and only closes the loading dialog.
                                if (listFiles != null && listFiles.length != 0) {
                                    // A single image is sent as is with an image type; two or more
                                    // are zipped first.
                                    if (listFiles.length == 1) {
                                        final String absolutePath = listFiles[0].getAbsolutePath();
                                        DocumentResultActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DocumentResultActivity.this.dismissLoading();
                                                DocumentResultActivity.this.exported = true;
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DocumentResultActivity.this, DocumentResultActivity.this.getPackageName() + ".provider", new File(absolutePath)));
                                                intent.setType("image/*");
                                                DocumentResultActivity.this.startActivity(Intent.createChooser(intent, "Share To"));
                                            }
                                        });
                                        return;
                                    }
                                    // The zip name follows the PDF naming scheme: "zip_" plus the
                                    // millisecond time, Base64-encoded, placed in the zip
                                    // directory.
                                    File zipDir = FileUtils.getZipDir();
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("zip_");
                                    sb.append(System.currentTimeMillis());
                                    String encodeToString = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                                    StringBuilder sb2 = new StringBuilder();
                                    sb2.append(zipDir.getAbsolutePath());
                                    sb2.append(File.separator);
                                    sb2.append(encodeToString);
                                    sb2.append(".zip");
                                    final String zipPath = sb2.toString();
                                    try {
                                        // Any exception from zipping goes to the catch below,
                                        // which only closes the loading dialog.
                                        FileUtils.zipDir(imageDir.getAbsolutePath(), zipPath);
                                        DocumentResultActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DocumentResultActivity.this.dismissLoading();
                                                DocumentResultActivity.this.exported = true;
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DocumentResultActivity.this, DocumentResultActivity.this.getPackageName() + ".provider", new File(zipPath)));
                                                intent.setType("*/*");
                                                DocumentResultActivity.this.startActivity(Intent.createChooser(intent, "Share To"));
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        DocumentResultActivity.this.runOnUiThread(DocumentResultActivity.this::dismissLoading);
                                    }
                                } else {
                                    DocumentResultActivity.this.runOnUiThread(DocumentResultActivity.this::dismissLoading);
                                }
                            }
                        };
                    }
                    // Only choices 1 and 2 reach this point, each with its runnable set.
                    HandlerHolder.executor.execute(runnable);
                }
            };
        } else if (viewId == R.id.btn_continue) {
            // Goes back to scanning so more pages can be added; the list reloads through
            // onNewIntent or the page events.
            PdfScan2Activity.launch(this);
        } else if (viewId == R.id.btn_print) {
            // Unlike the share, printing builds the PDF on the UI thread, and a null result does
            // nothing.
            String pdfFilePath = createPdf();
            if (pdfFilePath != null) {
                File file = new File(pdfFilePath);
                // From KitKat on, the PDF is passed to the system PrintManager through
                // PdfPrintAdapter; older versions open PrintDialogActivity with a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print("Print Job", new PdfPrintAdapter(file), null);
                    return;
                }
                Intent intent = new Intent(this, PrintDialogActivity.class);
                intent.setType("application/pdf");
                intent.putExtra("title", "PRINT");
                // setDataAndType sets data and type together, so the type from the setType call
                // above is replaced here.
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        AppBootstrap.logDocSaveAdStatus();
    }

    @Override
    public void onPostCreate(@Nullable Bundle bundle) {
        super.onPostCreate(bundle);
        // Pages load once creation has finished.
        loadPages();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads when an existing instance is brought back with a new intent, for example after
        // more pages were scanned.
        loadPages();
        AppBootstrap.logDocSaveAdStatus();
    }

    public final void loadPages() {
        // The list is cleared at once, so a finish() right after a removal sees no stale pages; the
        // rows are read on the executor thread, and the list is refilled and the adapter notified
        // on the UI thread.
        synchronized (this.pages) {
            DocumentResultActivity.this.pages.clear();
        }
        HandlerHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Ascending pageId sets the order of the grid, the preview positions and the PDF
                // pages.
                final List<DocPageModel> find = LitePal.order("pageId asc").find(DocPageModel.class);
                DocumentResultActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DocumentResultActivity.this.pages) {
                            DocumentResultActivity.this.pages.clear();
                            // A null result from the store leaves the list empty, and the grid is
                            // still refreshed.
                            if (find != null) {
                                DocumentResultActivity.this.pages.addAll(find);
                            }
                        }
                        if (DocumentResultActivity.this.adapter != null) {
                            DocumentResultActivity.this.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        // A PDF is built here only if nothing was shared, no PDF exists yet and there are pages; a
        // PDF already made by print or share is reused.
        if (!this.exported && TextUtils.isEmpty(this.pdfPath) && this.pages.size() > 0) {
            this.pdfPath = createPdf();
        }
        if (!TextUtils.isEmpty(this.pdfPath)) {
            try {
                File docDir = FileUtils.getHistoryDir(this);
                // The history name is "doc_" plus the local time as yyyy_MM_dd_HHmmss, so two
                // finishes in the same second target the same file.
                File file = new File(docDir, "doc_" + new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date()) + ".pdf");
                file.createNewFile();
                File file2 = new File(this.pdfPath);
                // Copies only when the source is a different existing regular file and the target
                // path is free. The empty file created just above counts as in the way and is
                // deleted by this check.
                if (!file2.equals(file) && file2.exists() && file2.isFile() && (!file.exists() || file.delete())) {
                    File parentFile = file.getParentFile();
                    // The parent must already be a directory, or be created here; otherwise the
                    // copy is skipped.
                    if (parentFile != null && (parentFile.exists() ? parentFile.isDirectory() : parentFile.mkdirs())) {
                        try {
                            // Destination first, then a stream over the PDF at pdfPath.
                            FileUtils.copyToFile(file, new FileInputStream(file2));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Runs after the copy and deletes each file in the PDF directory, including the one
        // pdfPath names; a null listing skips this.
        File tempDir = FileUtils.getPdfDir();
        if (tempDir.exists()) {
            File[] listFiles = tempDir.listFiles();
            if (listFiles != null) {
                for (File file3 : listFiles) {
                    file3.delete();
                }
            }
        }
        super.finish();
        // Posted after the history copy, so subscribers see the new file when they reload.
        EventBus.getDefault().post(new HistoryChangedEvent());
    }

    public static void start(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in is expected to be an
        // Activity.
        Intent intent = new Intent();
        intent.setClass(context, DocumentResultActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // After a share, the confirmation dialog uses the exit strings; before any share, the
        // dialog's positive button goes to ExportClickListener instead.
        if (this.exported) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.document_result_back_ack_title);
            builder.setMessage(R.string.document_result_back_ack_desc);
            builder.setPositiveButton(R.string.document_result_back_ack_ok, new ExitAfterDismissListener(this));
            builder.setNegativeButton(R.string.document_result_back_ack_cancel, new DismissListener(this));
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(R.string.document_result_back_title);
        builder2.setMessage(R.string.document_result_back_desc);
        builder2.setPositiveButton(R.string.document_result_back_ok, new ExportClickListener(this));
        builder2.setNegativeButton(R.string.document_result_back_cancel, new CloseDialogListener(this));
        builder2.create().show();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where loadPages clears the list at
     * once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DocumentChangedEvent documentChangedEvent) {
        loadPages();
    }

    /**
     * A removed page also triggers a full reload from the store rather than a single-item update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PageRemovedEvent pageListChangedEvent) {
        loadPages();
    }
}
