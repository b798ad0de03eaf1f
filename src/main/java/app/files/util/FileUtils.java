/*
 * Finds and creates the app's storage folders and moves bytes between streams, files and zip
 * archives. History lives in internal files storage; the pdf, zip, pages and open folders live in
 * the cache directory, reached through AppBootstrap.instance, so getInstance must run first. copy
 * is the shared loop behind the file-copy, zip and AppUtils readers, and mkdirs creates each
 * folder on demand.
 */
package app.files.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.bootstrap.AppBootstrap;

import com.sysafen.scan.model.DocPageModel;

import org.litepal.LitePal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's document folders and file copy/zip helpers.
 */
public final class FileUtils {

    /** Saved documents, listed on the home screen. */
    public static File getHistoryDir(Context context) {
        // Takes a Context instead of reading the bootstrap instance, unlike the cache folders
        // below.
        return mkdirs(new File(context.getFilesDir(), "history"));
    }

    /** Makes the app's folders. */
    public static void init() {
        // Each getter creates its folder as a side effect; the returned Files are not kept.
        Context context = AppBootstrap.instance.application;
        getHistoryDir(context);
        getPdfDir();
        getZipDir();
    }

    /** A new file name for a PDF opened from outside the app. */
    public static File newPdfFile() {
        File dir = mkdirs(new File(AppBootstrap.instance.application.getCacheDir(), "open"));
        // The millisecond timestamp keeps names apart unless two files are made in the same
        // millisecond.
        return new File(dir, "pdf_" + System.currentTimeMillis() + ".pdf");
    }

    /** Copies the stream into the file and closes the stream; false when that fails. */
    public static boolean copyToFile(File file, InputStream in) {
        // try-with-resources closes both the caller's stream and the output even when copy throws;
        // a partly written file stays on disk after a failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The file path behind a file: or content: uri, or null. */
    public static String getPath(Context context, Uri uri) {
        // file: uris need no query; any other uri goes to the resolver, which is asked for the
        // DATA column.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // An empty cursor, or any exception from the query, falls through to the null return.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** PDFs built for sharing or printing; emptied when the result screen closes. */
    public static File getPdfDir() {
        return mkdirs(new File(AppBootstrap.instance.application.getCacheDir(), "pdf"));
    }

    /** The document's page images to share: a folder emptied, then given a copy of each page. */
    public static File getPageImageDir() {
        File dir = mkdirs(new File(AppBootstrap.instance.application.getCacheDir(), "pages"));
        // listFiles returns null when the folder can't be read; old copies are deleted so that
        // pages from an earlier share don't mix in.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File file : old) file.delete();
        }
        // Pages come from the LitePal table ordered by pageId, one copy each; a missing page file
        // is logged and skipped.
        for (DocPageModel page : LitePal.order("pageId asc").find(DocPageModel.class)) {
            File file = new File(page.getFile());
            try {
                copyToFile(new File(dir, file.getName()), new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return dir;
    }

    /** Zip archives built for sharing. */
    public static File getZipDir() {
        return mkdirs(new File(AppBootstrap.instance.application.getCacheDir(), "zip"));
    }

    /** Zips the files of a folder into zipPath. */
    public static void zipDir(String dirPath, String zipPath) throws IOException {
        File[] files = new File(dirPath).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The archive is created before this check, so a missing or unreadable folder still
            // yields an empty zip file.
            if (files == null) return;
            for (File file : files) {
                // Subfolders are skipped, and each entry is named by its bare file name, so the
                // archive is flat.
                if (!file.isFile()) continue;
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Copies in to out up to the end of in; neither is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // An 8 KB buffer; read may fill fewer than 8192 bytes, so only n are written, and -1 marks
        // the end of the stream.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static File mkdirs(File dir) {
        // The result of mkdirs is ignored; callers get the File whether or not the folder could be
        // made.
        dir.mkdirs();
        return dir;
    }
}
