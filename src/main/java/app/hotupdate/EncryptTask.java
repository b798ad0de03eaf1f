/*
 * Moves a downloaded plain file into the encrypted store. It reads the file's text, writes it
 * encrypted as targetName into the non-private cache directory, and saves the source file's MD5 in
 * the main preferences under the source name, where checkFileMd5 reads it back for keyword names.
 */
package app.hotupdate;

import app.hotupdate.event.UpdateEvent;
import billing.support.AppUtils;

import e.h.a.LogPrinter;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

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
        boolean stored = false;
        try {
            String jsonString = AppUtils.readFileText(file.getAbsolutePath());
            // isPrivate is false, so the output goes to the encrypt_dir store that resolveFileUrl
            // searches, not to the private_dir staging area where the download arrived.
            String outFullPath = HotUpdateManager.getCacheDir(manager.context, false, VpnDetector.containsVpnKeyword(file.getName())) + File.separator + targetName;
            LogPrinter.d("encrypt Out:" + outFullPath);
            AppUtils.writeEncryptedFile(jsonString, outFullPath);
            // Runs only after the encrypted write has returned without an exception, so a stored
            // MD5 means the write completed.
            AppUtils.putMainPref(manager.context, file.getName(), AppUtils.computeFileMd5(file));
            stored = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The plain source is deleted whether or not encryption succeeded, before the result is
            // announced: downloaded only when the encrypted copy was written, else failure code 2,
            // like a failed download.
            file.delete();
            if (stored) {
                HotUpdateManager.markDownloaded(manager, targetName);
            } else {
                EventBus.getDefault().post(new UpdateEvent(targetName, 2));
            }
        }
    }
}
