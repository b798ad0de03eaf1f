/*
 * Shows the scanned pages stored in the LitePal database as a swipeable pager with a page counter,
 * and lets the user share, add, crop and remove pages. onPostCreate loads the rows into the pages
 * list, which the pager adapter reads directly, so every change to that list must be followed by
 * an adapter notify. Removal drops the entry, marks the shifted positions so their views are
 * rebuilt, deletes the row and posts events, while a DocumentChangedEvent reloads the current page
 * from the database. Sharing runs on a background executor, builds a single image, a zip or a PDF,
 * and returns to the UI thread to open a share chooser.
 */
package com.sysafen.scan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bootstrap.reserved.DocumentChangedEvent;
import app.bootstrap.reserved.FinishEvent;
import app.scan.core.event.PageRemovedEvent;
import app.ui.base.BaseActivity;
import app.scan.core.ui.sharedoc.DeleteConfirmDialog;
import app.ui.sharedoc.ShareDocDialog;

import app.files.util.FileUtils;

import com.idevsze.office.scanner.R;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.sysafen.scan.model.DocPageModel;
import com.safedk.android.utils.Logger;

import platform.concurrent.core.executor.HandlerHolder;
import e.h.a.LogPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class DocumentPreviewActivity extends BaseActivity {
    public TextView pageText;
    public ViewPager viewPager;
    public View bottomBar;
    /**
     * Built in initViews over the same pages list, so it sees every add and removal made through
     * that list.
     */
    public PreviewPagerAdapter adapter;

    /**
     * One entry per page, in pager order; index i here is pager position i.
     */
    public List<PageEntry> pages = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_document_preview;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_export).setOnClickListener(this);
        pageText = findViewById(R.id.tv_page_id);
        viewPager = findViewById(R.id.viewpager);

        // The adapter keeps this list by reference rather than copying it, which is why
        // onPostCreate and the remove handlers only notify after changing pages.
        adapter = new PreviewPagerAdapter(pages);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LogPrinter.d("onPageScrolled :" + position + "偏移百分比:" + (positionOffset * 100));
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes keep the counter in step with the visible page; jumpToPage does nothing
                // but update the indicator.
                jumpToPage(DocumentPreviewActivity.this, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        View btnAdd = findViewById(R.id.btn_add);
        View btnCrop = findViewById(R.id.btn_crop);
        View btnRotate = findViewById(R.id.btn_rotate);
        View btnRemove = findViewById(R.id.btn_remove);

        btnAdd.setOnClickListener(this);
        btnCrop.setOnClickListener(this);
        btnRotate.setOnClickListener(this);
        btnRemove.setOnClickListener(this);

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides the bottom bar only for request code 2020 with RESULT_OK; any other result leaves
        // it as initViews set it.
        if(requestCode==2020&&resultCode== Activity.RESULT_OK ){
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loads every stored page sorted by ascending pageId, so pager order follows pageId rather
        // than insertion order.
        List<DocPageModel> rows = LitePal.order("pageId asc").find(DocPageModel.class);
        if (rows != null) {
            for (DocPageModel page : rows) {
                PageEntry entry = new PageEntry();
                entry.page = page;
                this.pages.add(entry);
            }

            // The adapter holds this same list, so it only needs a notify after the entries are
            // added.
            adapter.notifyDataSetChanged();
            // Set by start(); defaults to the first page when the extra is absent.
            int defaultPosition = getIntent().getIntExtra("extra_default_page_id", 0);
            // Set explicitly because setCurrentItem on the item already shown, such as 0, does not
            // fire onPageSelected.
            updatePageIndicator(defaultPosition);
            viewPager.setCurrentItem(defaultPosition);
        }
    }

    @Override
    public void onViewClicked(int viewId) {
        switch (viewId) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_export:
                ShareDocDialog shareDialog = new ShareDocDialog();
                shareDialog.show(getSupportFragmentManager(), "tag_share");
                // The dialog reports the chosen option in which: 1 shares page images, 2 shares a
                // generated PDF, and any other value does nothing.
                shareDialog.clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable task;

                        switch (which) {
                            case 1:
                                showLoading(false);
                                task = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the HandlerHolder executor, and all view and dialog work
                                        // goes back through runOnUiThread. An empty or unlisted
                                        // directory, or a failed zip, shares nothing and only
                                        // closes the loading dialog.
                                        File dir = FileUtils.getPageImageDir();
                                        File[] files = dir.listFiles();
                                        if (files != null && files.length != 0) {
                                            if (files.length == 1) {
                                                String file = files[0].getAbsolutePath();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dismissLoading();
                                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                                        // The authority is the package name plus
                                                        // ".provider", which has to match a FileProvider
                                                        // declared for this app or getUriForFile throws.
                                                        Uri u = FileProvider.getUriForFile(DocumentPreviewActivity.this,getPackageName()+ ".provider", new File(file));
                                                        intent.putExtra(Intent.EXTRA_STREAM, u);
                                                        intent.setType("image/*");
                                                        startActivitySafely(DocumentPreviewActivity.this, Intent.createChooser(intent, "Share To"));
                                                    }
                                                });
                                            } else {
                                                // Several pages are shared as one zip archive
                                                File zipDir = FileUtils.getZipDir();
                                                // The name comes from the current time in
                                                // milliseconds; NO_WRAP keeps the Base64 on one line
                                                // so no newline lands in the file name, and
                                                // NO_PADDING drops trailing '=' characters.
                                                String name = Base64.encodeToString(("zip_" + System.currentTimeMillis()).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                                                String zipFile = zipDir.getAbsolutePath() + File.separator + name + ".zip";
                                                try {
                                                    // Archives the whole page image directory, not just
                                                    // the pages listed in the pager; any exception here
                                                    // falls to the catch, which only closes the loading
                                                    // dialog.
                                                    FileUtils.zipDir(dir.getAbsolutePath(), zipFile);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissLoading();
                                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                                            Uri u = FileProvider.getUriForFile(DocumentPreviewActivity.this,getPackageName()+ ".provider", new File(zipFile));
                                                            intent.putExtra(Intent.EXTRA_STREAM, u);
                                                            intent.setType("*/*");
                                                            startActivitySafely(DocumentPreviewActivity.this, Intent.createChooser(intent, "Share To"));
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    runOnUiThread(DocumentPreviewActivity.this::dismissLoading);
                                                }
                                            }
                                        } else {
                                            runOnUiThread(DocumentPreviewActivity.this::dismissLoading);
                                        }
                                    }
                                };
                                HandlerHolder.executor.execute(task);
                                break;

                            case 2:
                                showLoading(false);
                                task = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Built off the UI thread because it decodes and writes
                                        // every page; a null path means the writer could not be
                                        // created.
                                        final String pdfPath = exportToPdf(DocumentPreviewActivity.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                // A PDF that could not be written is not shared.
                                                if (pdfPath == null) return;
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                Uri u = FileProvider.getUriForFile(DocumentPreviewActivity.this,getPackageName()+ ".provider", new File(pdfPath));
                                                intent.putExtra(Intent.EXTRA_STREAM, u);
                                                intent.setType("*/*");
                                                startActivitySafely(DocumentPreviewActivity.this, Intent.createChooser(intent, "Share To"));
                                            }
                                        });
                                    }
                                };
                                HandlerHolder.executor.execute(task);
                                break;
                        }
                    }
                };
                break;
            case R.id.btn_add:
                // Opens the scanner to add pages and closes this screen, so the preview is rebuilt
                // from the database when it is opened again.
                PdfScan2Activity.launch(DocumentPreviewActivity.this);
                finish();
                break;
            case R.id.btn_crop:
                int currentItem = viewPager.getCurrentItem();
                // Passes the model of the visible page; edits are picked up again through onEvent.
                DocumentPreviewEditActivity.start(this, pages.get(currentItem).page);
                break;

            case R.id.btn_remove:
                // With more than one page, removal happens at once without a dialog.
                if (adapter.getCount() == 1) {
                    // Removing the last page asks for confirmation first
                    DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog();
                    confirmDialog.show(getSupportFragmentManager(), "tag_del");
                    confirmDialog.clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same removal steps as the branch below, followed by a FinishEvent
                            // once the last page is gone.
                            int p = viewPager.getCurrentItem();
                            int count = adapter.getCount();
                            PageEntry pageEntry = pages.remove(p);
                            adapter.addPageKeys(p, count);
                            updatePageIndicator(viewPager.getCurrentItem());
                            LitePal.delete(DocPageModel.class, pageEntry.page.getId());
                            EventBus.getDefault().post(new PageRemovedEvent());
                            EventBus.getDefault().post(new FinishEvent());
                        }
                    };
                } else {
                    // The count is read before the removal so the keys reach the old last
                    // position. Example: 4 pages, current 1, adds keys #1, #2 and #3, so views at
                    // positions 1 to 3 are rebuilt and the pager now shows 3 pages.
                    int p = viewPager.getCurrentItem();
                    int count = adapter.getCount();
                    PageEntry pageEntry = pages.remove(p);
                    // The entry must already be gone from pages here, because addPageKeys triggers
                    // notifyDataSetChanged and the adapter then reads the new size.
                    adapter.addPageKeys(p, count);
                    // Reads the position after the notify, so the counter shows the new total.
                    updatePageIndicator(viewPager.getCurrentItem());
                    // The database row is deleted only after the in-memory list and pager are
                    // updated.
                    LitePal.delete(DocPageModel.class, pageEntry.page.getId());
                    EventBus.getDefault().post(new PageRemovedEvent());
                }
                break;
        }
    }

    public static void jumpToPage(DocumentPreviewActivity activity, int page) {
        activity.updatePageIndicator(page);
    }

    public final void updatePageIndicator(int page) {
        // Positions are zero-based and the label one-based: position 0 of 3 pages shows "1/3".
        pageText.setText((page + 1) + "/" + adapter.getCount());
    }

    /**
     * Writes every entry in pages, in pager order, to a new PDF in the PDF directory and returns
     * its path, or null if the output file or writer could not be created. A page whose image
     * fails to load or add only prints its exception, and the loop goes on to the next page.
     */
    public static String exportToPdf(DocumentPreviewActivity activity) {
        File dir = FileUtils.getPdfDir();
        String name = Base64.encodeToString(("pdf_" + System.currentTimeMillis()).getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        String pdfPath = dir.getAbsolutePath() + File.separator + name + ".pdf";
        Document document = new Document();
        PdfWriter writer;
        try {
            writer = PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // The page decorator from DocumentResultActivity is registered before open so it receives
        // the events of every page.
        writer.setPageEvent(new DocumentResultActivity.PageDecorator());
        document.open();
        for (PageEntry entry : activity.pages) {
            // Each entry starts its own page before its image is added.
            document.newPage();
            try {
                // Scale each page image to the page and center it
                Image image = Image.getInstance(entry.page.getFile());
                // scaleToFit keeps the aspect ratio within A4's 595 by 842 points. Example: an
                // image scaled to 400 by 842 gets dx = (595 - 400) / 2 = 97.5 and dy = 0, so it is
                // centered horizontally.
                image.scaleToFit(PageSize.A4.getWidth(), PageSize.A4.getHeight());
                float dx = (PageSize.A4.getWidth() - image.getScaledWidth()) / 2.0f;
                float dy = (PageSize.A4.getHeight() - image.getScaledHeight()) / 2.0f;
                image.setAbsolutePosition(dx, dy);
                document.add(image);
            } catch (BadElementException e2) {
                e2.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (DocumentException e2) {
                e2.printStackTrace();
            }
        }
        // Closing finishes and flushes the file; the path is returned even if some pages failed to
        // add.
        document.close();
        return pdfPath;
    }

    /**
     * Opens the preview showing the given zero-based position first.
     */
    public static void start(Context context, int position) {
        Intent intent = new Intent();
        intent.setClass(context, DocumentPreviewActivity.class);
        intent.putExtra("extra_default_page_id", position);
        startActivityLogged(context, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DocumentChangedEvent event) {
        int currentItem = viewPager.getCurrentItem();
        PageEntry entry = pages.get(currentItem);
        entry.page = LitePal.find(DocPageModel.class, entry.page.getId());
        // The tag is the Integer position set in instantiateItem, and findViewWithTag matches it
        // with equals.
        View view = viewPager.findViewWithTag(currentItem);
        if (view != null && view instanceof CropImageView) {
            Bitmap bitmap = BitmapFactory.decodeFile(entry.page.getFile());
            ((CropImageView) view).setImageBitmap(bitmap);
        }
    }

    /**
     * Pages the entries list one CropImageView layout per position, with the view itself serving
     * as the page key. Positions are recorded as view tags so getItemPosition can tell which views
     * to rebuild after a removal.
     */
    public class PreviewPagerAdapter extends PagerAdapter {
        public List<PageEntry> entries;
        // Keys of positions whose views must be recreated on the next data change
        public List<String> pageKeys = new ArrayList<>();
        public View currentView;

        public PreviewPagerAdapter(List<PageEntry> entries) {
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Matches instantiateItem, which returns the inflated view as the page key.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with no parent and then added by hand, since the pager owns the child list.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_preview_crop_view, null);
            CropImageView imageView = view.findViewById(R.id.image);
            imageView.setShowGuideLine(false);
            // Decodes the full image file for every instantiated position with no scaling.
            imageView.setImageBitmap(BitmapFactory.decodeFile(entries.get(position).page.getFile()));
            container.addView(view);
            // Records the position at creation time; getItemPosition and onEvent both rely on this
            // tag.
            view.setTag(position);
            return view;
        }

        /**
         * Marks every position from the removed index up to the old count as stale, then notifies
         * so the pager asks getItemPosition about each live view.
         */
        public void addPageKeys(int from, int count) {
            for (int i = from; i < count; i++) {
                pageKeys.add("#" + i);
            }
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A view whose tag is marked stale returns POSITION_NONE, so the pager destroys it and
            // builds a new one for the shifted entry; the key is consumed here so the same view is
            // not rebuilt on a later notify. Views before the removed index keep
            // POSITION_UNCHANGED.
            int tag = (int) ((View) object).getTag();
            if (pageKeys.contains("#" + tag)) {
                pageKeys.remove("#" + tag);
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // Holds the view the pager last made primary.
            currentView = (View) object;
        }
    }

    /**
     * Mutable holder so onEvent can swap in a reloaded model without replacing the list element.
     */
    public class PageEntry {
        public DocPageModel page;
    }

    /**
     * Logs the call, then starts the activity from any Context; a null intent only logs.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent==null){
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same as startActivityLogged but takes an Activity, used for the share choosers.
     */
    public static void startActivitySafely(Activity activity,Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent==null){
            return;
        }
        activity.startActivity(intent);
    }
}
