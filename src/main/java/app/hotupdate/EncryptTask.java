package app.hotupdate;

import app.hotupdate.event.UpdateEvent;
import billing.support.AppUtils;

import e.h.a.f_2;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Rewrites a downloaded plain file in encrypted form into the encrypt_dir cache.
 */
public class EncryptTask implements Runnable {
    public final File file;
    public final HotUpdateManager manager;
    public final String targetName;

    public EncryptTask(HotUpdateManager manager, File file, String targetName) {
        this.manager = manager;
        this.file = file;
        this.targetName = targetName;
    }

    @Override
    public void run() {
        try {
            String jsonString = AppUtils.readFileText(file.getAbsolutePath());
            String outFullPath = HotUpdateManager.getCacheDir(manager.context, false, VpnDetector.containsVpnKeyword(file.getName())) + File.separator + targetName;
            f_2.a("encrypt Out:" + outFullPath, new Object[0]);
            AppUtils.writeEncryptedFile(jsonString, outFullPath);
            // Keeps the MD5 of the plain download under its file name, because checkFileMd5 cannot
            // hash the encrypted copy for keyword files.
            AppUtils.putMainPref(manager.context, file.getName(), AppUtils.computeFileMd5(file));
        } catch (Exception e) {
            // A failed rewrite is reported as failure code 2, like a failed download.
            e.printStackTrace();
            EventBus.getDefault().post(new UpdateEvent(targetName, 2));
            return;
        } finally {
            // The plain source is deleted whether or not encryption succeeded.
            file.delete();
        }
        // Announced only after the source is gone, and only when the encrypted copy was written.
        HotUpdateManager.markDownloaded(manager, targetName);
    }
}
