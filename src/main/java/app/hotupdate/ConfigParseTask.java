/*
 * Parses the update manifest on a background thread and starts a check for each file it lists. It
 * chooses a file list by walking usableVersions from the end while each entry is newer than the
 * installed app version, and falls back to the top-level files array when none qualifies. For
 * every entry it handles an optional reset flag and then hands off to
 * HotUpdateManager.checkFileMd5 or checkVersionedFile, which may start downloads. Progress reaches
 * listeners as UpdateEvent posts on the default EventBus and through the manager's observable. Any
 * exception stops the remaining entries and is only logged.
 */
package app.hotupdate;

import android.content.pm.PackageManager;

import billing.support.AppUtils;

import app.hotupdate.event.UpdateEvent;

import e.h.a.LogPrinter;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParseTask implements Runnable {
    public final HotUpdateManager manager;
    public final String json;

    public ConfigParseTask(HotUpdateManager manager, String json) {
        this.manager = manager;
        this.json = json;
    }

    @Override
    public void run() {
        // Stays null unless a newer usable version has its own files-<version> array; null selects
        // the top-level files list below.
        JSONArray versionFiles = null;
        try {
            JSONObject lastVersion = new JSONObject(json);
            String[] list = null;
            // usableVersions is optional; without it list stays null, the version walk is skipped
            // and the default files array is used.
            if (lastVersion.has("usableVersions")) {
                JSONArray array = lastVersion.getJSONArray("usableVersions");
                list = new String[array.length()];
                for (int index = 0; index < list.length; index++) {
                    list[index] = array.getString(index);
                }
            }
            PackageManager packageManager = manager.context.getPackageManager();
            // Throws NameNotFoundException if the package cannot be found, which ends the whole
            // task through the catch at the end.
            String packageVersion = packageManager.getPackageInfo(manager.context.getPackageName(), 0).versionName;
            if (!(list == null || manager.context == null)) {
                String versionName = packageVersion;
                int index = list.length - 1;
                // Walks from the last entry toward the first and stops at the first entry for
                // which isVersionNewer fails against the app version. Each passing entry that has
                // a files-<version> key overwrites the choice, so the last such entry visited
                // wins. Example: app 1.0, list [1.1, 1.2, 1.3], keys files-1.3 and files-1.1, and
                // all three pass: 1.3 is chosen, 1.2 is skipped, then 1.1 replaces it.
                while (index >= 0 && AppUtils.isVersionNewer(list[index], packageVersion, true)) {
                    String key = "files-" + list[index];
                    if (lastVersion.has(key)) {
                        versionName = list[index];
                        versionFiles = lastVersion.getJSONArray(key);
                    }
                    index--;
                }
                // The result is the chosen usable version, or the app's versionName when none
                // matched. It travels through the checks into the download and is stored as the
                // file's recorded version.
                packageVersion = versionName;
            }
            String matchedVersion = packageVersion;
            JSONArray files = versionFiles;
            if (versionFiles == null) {
                // getJSONArray throws when files is missing, which aborts the task.
                files = lastVersion.getJSONArray("files");
            }
            for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                JSONObject fileInfo = files.getJSONObject(fileIndex);
                // A missing name or URL becomes an empty string; an empty URL later makes
                // downloadFile return without a request.
                String fileName = fileInfo.has("fileName") ? fileInfo.getString("fileName") : "";
                String fileUrl = fileInfo.has("fileUrl") ? fileInfo.getString("fileUrl") : "";
                String cacheDir = HotUpdateManager.getCacheDir(manager.context, false, VpnDetector.containsVpnKeyword(fileName));
                // Skips entries whose name, once given the .json suffix, would resolve outside the
                // cache directory; for example ../x climbs above config_cache.
                if (!isInsideDir(cacheDir, HotUpdateManager.toJsonFileName(fileName))) {
                    continue;
                }
                // When the key is present and true, any cached copy is deleted, observers are
                // notified and code 1 is posted. Code 3 is posted whenever the key exists, whether
                // true or false, and the entry still goes on to the checks below.
                if (fileInfo.has("reset")) {
                    if (fileInfo.getBoolean("reset")) {
                        String configFileName = HotUpdateManager.toJsonFileName(fileName);
                        File file = new File(HotUpdateManager.getCacheDir(manager.context, false, VpnDetector.containsVpnKeyword(fileName)) + "/" + configFileName);
                        if (file.exists()) {
                            file.delete();
                            manager.observable.setStatus(configFileName);
                            EventBus.getDefault().post(new UpdateEvent(fileName, 1));
                        }
                    }
                    EventBus.getDefault().post(new UpdateEvent(fileName, 3));
                }
                // md5 takes precedence over version; an entry with neither only gets the reset
                // handling.
                if (fileInfo.has("md5")) {
                    manager.checkFileMd5(fileName, fileInfo.getString("md5"), fileUrl, matchedVersion);
                } else if (fileInfo.has("version")) {
                    manager.checkVersionedFile(fileName, fileInfo.getString("version"), fileUrl, matchedVersion);
                }
            }
        } catch (Exception e) {
            LogPrinter.d("f handle " + e);
        }
    }

    /**
     * Canonical paths resolve .. and symlinks. Appending the separator keeps a sibling such as
     * config_cache2 from passing as inside config_cache. An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
