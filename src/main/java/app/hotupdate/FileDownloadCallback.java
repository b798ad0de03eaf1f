/*
 * Handles the outcome of one download started by HotUpdateManager.downloadFile. An error posts
 * code 2 for the file. On success it stores the version given at download time under <fileName>-v,
 * which loadLocalConfig later checks against the app version. A plain file is then marked
 * downloaded at once; a keyword file goes to an EncryptTask thread, which marks it only after the
 * encrypted copy is written.
 */
package app.hotupdate;

import billing.support.AppUtils;

import app.hotupdate.event.UpdateEvent;

import c.l.a.a.e.FileCallback;

import e.h.a.LogPrinter;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import okhttp3.Call;

public class FileDownloadCallback extends FileCallback {
    public final String fileName;
    public final HotUpdateManager manager;
    public final String saveDir;
    public final String url;
    public final String version;
    public final boolean encrypted;

    /**
     * downloadFile passes its save name as both destName and fileName, and its save directory as
     * both destDir and saveDir.
     */
    public FileDownloadCallback(HotUpdateManager manager, String destDir, String destName, String url, String fileName, String version, String saveDir, boolean encrypted) {
        super(destDir, destName);
        this.manager = manager;
        this.url = url;
        this.fileName = fileName;
        this.version = version;
        this.saveDir = saveDir;
        this.encrypted = encrypted;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogPrinter.w(HotUpdateManager.TAG + " download onError, url:" + url + " cause by:" + e.toString());
        EventBus.getDefault().post(new UpdateEvent(fileName, 2));
    }

    @Override
    public void onResponse(Object o, int id) {
        File sourceFile = (File) o;
        LogPrinter.w(HotUpdateManager.TAG + "#" + version + "# download complete out." + saveDir + File.separator + fileName);
        if (manager.context != null) {
            // Recorded before any encryption, so the version is stored even if EncryptTask later
            // fails.
            AppUtils.putMainPref(manager.context, fileName + "-v", version);
        }
        if (encrypted) {
            // A missing result file is reported like a failed download.
            if (sourceFile == null || !sourceFile.exists()) {
                EventBus.getDefault().post(new UpdateEvent(fileName, 2));
            } else {
                new Thread(new EncryptTask(manager, sourceFile, fileName)).start();
            }
        } else {
            HotUpdateManager.markDownloaded(manager, fileName);
        }
    }
}
