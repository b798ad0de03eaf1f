/*
 * Singleton that keeps cached JSON config files in step with a version server. initialize stores
 * the server URL and request parameters, then requests lastVersion.json. ConfigResponseCallback
 * and ConfigParseTask feed each listed file into checkFileMd5 or checkVersionedFile. These compare
 * the server value with the copy that resolveFileUrl finds, cache first and bundled asset second,
 * and call downloadFile when the two differ or the copy cannot be read. On the read side,
 * loadLocalConfig returns the cached copy only when its recorded version passes a check against
 * the app version, and otherwise the asset. Names that contain a VpnDetector keyword use a
 * separate encrypted store in app-private directories.
 */
package app.hotupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import billing.support.AppUtils;

import app.hotupdate.event.UpdateEvent;

import c.l.a.a.d.GetBuilder;

import e.h.a.LogPrinter;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HotUpdateManager {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile HotUpdateManager instance = null;

    /**
     * Set by initialize; the checks, the downloads and the callbacks all dereference it, so
     * initialize must run first.
     */
    public Context context;

    public String appUuid;

    public String bundleId;

    /**
     * Must end with '/', which initialize enforces; relative file URLs are appended to it in
     * downloadFile.
     */
    public String baseUrl;

    public static final String TAG = "f";

    /**
     * Notified with a config file name whenever a file is downloaded or a cache is reset;
     * initialize removes every observer registered before it.
     */
    public UpdateObservable observable = new UpdateObservable();

    /**
     * Set true by ConfigResponseCallback on any response and false on a request error.
     */
    public boolean updating;

    /**
     * Events carry the file name and a code: 0 means already current, 1 means a new copy is in
     * place or the cache was reset, 2 means the download or encryption failed, 3 means a reset key
     * was seen, and -1 with an empty name means the manifest request failed.
     */
    public static void markDownloaded(HotUpdateManager manager, String fileName) {
        manager.observable.setStatus(fileName);
        EventBus.getDefault().post(new UpdateEvent(fileName, 1));
    }

    /**
     * Downloads when the server MD5 differs from the local one or when no local copy can be
     * opened. The local hash comes from one of three sources: a bundled asset is hashed here; a
     * cached keyword file uses the MD5 that EncryptTask stored in preferences, since the cached
     * bytes are in encrypted form; any other cached file is hashed with computeFileMd5.
     */
    public final void checkFileMd5(String fileName, String serverMd5, String fileUrl, String version) {
        String filePath = resolveFileUrl(context, fileName, false);
        if (!TextUtils.isEmpty(filePath)) {
            InputStream inputStream = null;
            String localMd5 = "";

            boolean isAsset = filePath.startsWith("file:");
            if(isAsset){
                try {
                    inputStream = context.getAssets().open(toJsonFileName(fileName));
                }catch (Exception ignore){}
            }else {
                try {
                    inputStream = new FileInputStream(filePath);
                }catch (Exception ignore){}
            }


            // If no stream could be opened, control falls through to the unconditional download at
            // the end.
            if (inputStream != null) {
                if (isAsset) {
                    try {
                        MessageDigest digester = MessageDigest.getInstance("MD5");
                        // 10<<20 gives a 10 MiB read buffer.
                        byte[] bytes = new byte[10<<20];
                        int byteCount;
                        while ((byteCount = inputStream.read(bytes)) > 0) {
                            digester.update(bytes, 0, byteCount);
                        }
                        // Signum 1 makes the digest unsigned. Because toString(16) drops leading
                        // zeros, the loop pads to the 32 hex digits of an MD5; for example, a
                        // digest starting with byte 0x0a gives 31 digits and gets one '0' added.
                        BigInteger bi = new BigInteger(1, digester.digest());
                        localMd5 = bi.toString(16);
                        int paddedLength = 32;
                        while (localMd5.length() < paddedLength) {
                            localMd5 = "0" + localMd5;
                        }
                    } catch (NoSuchAlgorithmException | IOException ignore) {
                    } finally {
                        AppUtils.closeQuietly(inputStream);
                    }
                } else if (VpnDetector.containsVpnKeyword(fileName)) {
                    File localFile = new File(filePath);
                    if (localFile.exists()) {
                        localMd5 = (String) AppUtils.getMainPref(this.context, localFile.getName(), "");
                    }
                } else {
                    localMd5 = AppUtils.computeFileMd5(new File(filePath));
                }
                LogPrinter.d("Local MD5:" + localMd5 + ", Server MD5:" + serverMd5);
                // An empty localMd5 (failed hash or no stored value) cannot equal a non-empty
                // server MD5, so it leads to a download; a match posts code 0.
                if (!serverMd5.equals(localMd5)) {
                    this.downloadFile(fileName, fileUrl, version);
                } else {
                    EventBus.getDefault().post(new UpdateEvent(fileName, 0));
                }
                AppUtils.closeQuietly(inputStream);
                return;
            }
        }
        this.downloadFile(fileName, fileUrl, version);
    }

    /**
     * Builds the absolute URL and the save location, then starts a GET whose FileDownloadCallback
     * finishes the work. It returns without any event for an empty URL or for a save name that
     * escapes the download directory.
     */
    public final void downloadFile(String fileName, String fileUrl, String version){
        if (TextUtils.isEmpty(fileUrl)) {
            return;
        }

        String saveName = fileName;
        // The suffix follows the URL, not the name: a name 'cfg' with a URL ending in .json is
        // saved as cfg.json, while any other URL keeps the bare name.
        if (fileUrl.endsWith(".json")) {
            saveName = saveName + ".json";
        }

        String url = fileUrl;
        // Absolute http and https URLs are used as they are; anything else is appended to baseUrl.
        if (!fileUrl.startsWith("http")) {
            if (fileUrl.startsWith("/")) {
                url = baseUrl + fileUrl;
            } else {
                url = baseUrl + "/" + fileUrl;
            }
        }

        // isPrivate is true here. For keyword names that means private_dir/config_cache, from
        // which EncryptTask writes the encrypted copy into encrypt_dir. For other names the flag
        // has no effect, so the file lands directly in the cache that resolveFileUrl reads.
        String saveDir = HotUpdateManager.getCacheDir(context, true, VpnDetector.containsVpnKeyword(fileName));
        if (!isInsideDir(saveDir, saveName)) {
            return;
        }
        LogPrinter.w("下载目录:" + saveDir);

        // 名称含关键字的文件下载后需加密保存
        boolean encrypted = VpnDetector.containsVpnKeyword(fileName);
        GetBuilder requestBuilder = new GetBuilder();
        requestBuilder.url = url;
        if (!TextUtils.isEmpty(bundleId)) {
            requestBuilder.addParam("bundleId", bundleId);
        }
        if (!TextUtils.isEmpty(appUuid)) {
            requestBuilder.addParam("appUUID", appUuid);
        }
        // bundleId and appUUID are sent only when set, the same as in the manifest request.
        requestBuilder.build()
                .execute(new FileDownloadCallback(this, saveDir, saveName, url, saveName, version, saveDir, encrypted));
    }

    /**
     * Version-based counterpart of checkFileMd5. It reads the version field of the current copy
     * and downloads when isVersionNewer reports the server version as newer. It also downloads
     * when there is no copy, no parsable JSON or no version field. The download records
     * versionName, not the file's own version, under <name>-v.
     */
    public final void checkVersionedFile(String fileName, String version, String fileUrl, String versionName) {
        // 获取在用的文件路径
        String filePath = resolveFileUrl(context, fileName, false);
        LogPrinter.d("f[checkFileWithVersion]" + fileName + "[" + version + "]");
        JSONObject localInfo = null;
        if (!TextUtils.isEmpty(filePath)){
            if (filePath.startsWith("file:"))
            {
                String configFileName = HotUpdateManager.toJsonFileName(fileName);
                try
                {
                    InputStream localInputStream = context.getAssets().open(configFileName);
                    // Bundled keyword files go through readJsonFromStream; other assets are read
                    // as text and parsed.
                    if (VpnDetector.containsVpnKeyword(fileName)) {
                        localInfo = AppUtils.readJsonFromStream(localInputStream);
                    } else {
                        try {
                            String jsonText = AppUtils.readStreamToString(localInputStream);
                            if (!TextUtils.isEmpty(jsonText)) {
                                localInfo = new JSONObject(jsonText);
                            }
                        } catch (Exception ignore) {
                        } finally {
                            AppUtils.closeQuietly(localInputStream);
                        }
                    }
                }
                catch (IOException ignore)
                {
                }
            }
            else if (VpnDetector.containsVpnKeyword(fileName))
            {
                // Cached keyword files are the encrypted copies that EncryptTask wrote, so they
                // are read with loadEncryptedJson.
                localInfo = AppUtils.loadEncryptedJson(filePath);
            }
            else
            {
                localInfo = AppUtils.loadJsonFile(filePath);
            }
            if (localInfo != null) {
                try {
                    // getString throws when version is missing; the exception is swallowed and
                    // control reaches the download below.
                    String cachedVersion = localInfo.getString("version");
                    LogPrinter.w("f[O]" + cachedVersion + " [N]" + version);
                    // 对比远程版本
                    if (AppUtils.isVersionNewer(version, cachedVersion, false)) {
                        downloadFile(fileName, fileUrl, versionName);
                        return;
                    }

                    // 获取在用版本比新版本要新的话，认为不需要下载新版本
                    EventBus.getDefault().post(new UpdateEvent(fileName, 0));
                    return;
                } catch (Exception ignore) {
                }
            }
        }
        downloadFile(fileName, fileUrl, versionName);
    }

    /**
     * Must be called before any other instance method. It stores the settings, drops all earlier
     * observers, reads cer_trust_list.json through loadLocalConfig, and, when baseUrl is
     * non-empty, requests <baseUrl>lastVersion.json asynchronously. An empty baseUrl skips the
     * update check.
     */
    public void initialize(Context context, String baseUrl, String bundleId, String appUuid) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.bundleId = bundleId;
        this.appUuid = appUuid;
        observable.deleteObservers();
        JSONObject trustList = loadLocalConfig(context, "cer_trust_list.json");
        if (trustList != null) {
            try {
                // Only the first key of the trust list object is read, as an array of strings.
                Iterator<String> iterator = trustList.keys();
                if(iterator.hasNext()){
                    String key = iterator.next();
                    JSONArray array = trustList.getJSONArray(key);
                    String[] tmpTrustList = new String[array.length()];
                    for(int i=0;i<tmpTrustList.length;i++){
                        tmpTrustList[i]=array.getString(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(this.baseUrl)) {
            if (!this.baseUrl.endsWith("/")) {
                // Example: a base ending in 'cfg' throws here, while one ending in 'cfg/' requests
                // '.../cfg/lastVersion.json'.
                throw new RuntimeException("Version Control Server url error! (url needs ends with '/')");
            } else {
                String preUrl = this.baseUrl + "lastVersion.json";
                LogPrinter.d("checkFileUpdate!");
                GetBuilder requestBuilder = new GetBuilder();
                requestBuilder.url = preUrl;
                if (!TextUtils.isEmpty(this.bundleId)) {
                    requestBuilder.addParam("bundleId", this.bundleId);
                }
                if (!TextUtils.isEmpty(this.appUuid)) {
                    requestBuilder.addParam("appUUID", this.appUuid);
                }
                requestBuilder.build()
                        .execute(new ConfigResponseCallback(this));
            }
        }
    }


    public static String resolveFileUrl(Context context, String fileName, boolean isPrivate) {
        String configFileName = HotUpdateManager.toJsonFileName(fileName);
        String cachedConfigPath = HotUpdateManager.getCacheDir(context, isPrivate, VpnDetector.containsVpnKeyword(fileName));
        String cachedFilePath = cachedConfigPath + File.separator + configFileName;
        if (!AppUtils.fileExists(cachedFilePath)) {
            cachedFilePath = null;
            try {
                context.getResources().getAssets().open(configFileName).close();
                cachedFilePath = "file:///android_asset/" + configFileName;
            } catch (IOException e) {
            }
        }
        return cachedFilePath;
    }

    /**
     * 'a' becomes 'a.json'; 'a.json' is returned unchanged.
     */
    public static String toJsonFileName(String fileName) {
        if (fileName.endsWith(".json"))
            return fileName;
        return fileName + ".json";
    }

    /**
     * Double-checked locking: the inner test stops two threads that both saw null from creating
     * two instances.
     */
    public static HotUpdateManager getInstance() {
        if (HotUpdateManager.instance == null) {
            synchronized (HotUpdateManager.class) {
                if(HotUpdateManager.instance == null) {
                    HotUpdateManager.instance = new HotUpdateManager();
                }
            }
        }

        return HotUpdateManager.instance;
    }

    /**
     * Returns a config_cache directory and creates it if it is missing. Encrypted names use
     * app-private getDir containers: private_dir when isPrivate is true (download staging), and
     * encrypt_dir otherwise. All other names ignore isPrivate.
     */
    public static String getCacheDir(Context context, boolean isPrivate, boolean isEncrypted) {
        if (isEncrypted) {
            File dirContainer;
            if (isPrivate) {
                dirContainer = context.getDir("private_dir", Context.MODE_PRIVATE);
            } else {
                dirContainer = context.getDir("encrypt_dir", Context.MODE_PRIVATE);
            }
            File encryptFile = new File(dirContainer, "config_cache");
            if (!encryptFile.exists()) {
                encryptFile.mkdirs();
            }
            return encryptFile.getAbsolutePath();
        } else {
            File container;
            String containerDir;
            // The external cache is used only when storage is mounted and the directory is
            // non-null and exists or can be created; otherwise the internal cache is used.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && (container = context.getExternalCacheDir()) != null && (container.exists() || container.mkdirs())) {
                containerDir = container.getAbsolutePath();
            } else {
                containerDir = context.getCacheDir().getAbsolutePath();
            }
            File configCacheFile = new File(containerDir, "config_cache");
            if (!configCacheFile.exists()) {
                configCacheFile.mkdirs();
            }
            return configCacheFile.getAbsolutePath();
        }
    }

    /**
     * Reads a config for the app to use. A cached copy counts only when a version is recorded
     * under <name>.json-v and isVersionNewer(recorded, appVersion, true) holds; otherwise the
     * bundled asset is parsed. When the result has a body key, the body object is returned
     * instead, or null when body is not an object.
     */
    public static JSONObject loadLocalConfig(Context context, String fileName) {
        JSONObject localFileJson;
        JSONObject jsonObject;
        InputStream assetInputStream;
        String configFileName = HotUpdateManager.toJsonFileName(fileName);
        String cachedConfigPath = HotUpdateManager.getCacheDir(context, false, VpnDetector.containsVpnKeyword(fileName));
        String filePath = cachedConfigPath + File.separator + configFileName;
        if (AppUtils.fileExists(filePath)) {
            if (!VpnDetector.containsVpnKeyword(configFileName)) {
                localFileJson = AppUtils.loadJsonFile(filePath);
            } else {
                localFileJson = AppUtils.loadEncryptedJson(filePath);
            }
        } else {
            // 不存在缓存文件
            localFileJson = null;
        }
        if (localFileJson != null) {
            LogPrinter.i("f[newModel] " + cachedConfigPath + "/" + configFileName + " @\n" + localFileJson);
            // 需要对比版本
            String sharedPrefVersion = (String) AppUtils.getMainPref(context, configFileName + "-v", "");
            if (TextUtils.isEmpty(sharedPrefVersion)) {
                // 找不到下载过的版本信息，需要忽略下载到的该文件
                LogPrinter.d("#" + HotUpdateManager.TAG + "# not find version, ignore the download file!");
                localFileJson = null;
            } else {
                PackageManager pm = context.getPackageManager();
                try {
                    String apkVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
                    // The recorded version is the one passed to downloadFile: the usable version
                    // that ConfigParseTask matched, or the app's versionName at download time.
                    // After an app upgrade this test decides whether older downloads still apply.
                    boolean isUseCache = AppUtils.isVersionNewer(sharedPrefVersion, apkVersion,
                            true);
                    if (isUseCache) {
                        LogPrinter.d("#" + HotUpdateManager.TAG + "# find version@" + sharedPrefVersion);
                    } else {
                        // 缓存版本过老，忽略掉
                        LogPrinter.d("#" + HotUpdateManager.TAG + "# find version@" + sharedPrefVersion + " too old, ignore the download file!");
                        localFileJson = null;
                    }
                } catch (PackageManager.NameNotFoundException exp) {
                    exp.printStackTrace();
                }
            }
        }
        if (localFileJson == null) {
            // A missing asset or bad JSON makes the result null.
            try {
                if (!VpnDetector.containsVpnKeyword(configFileName)) {
                    assetInputStream = context.getAssets().open(configFileName);
                    jsonObject = new JSONObject(AppUtils.readStreamToString(assetInputStream));
                } else {
                    assetInputStream = context.getAssets().open(configFileName);
                    jsonObject = AppUtils.readJsonFromStream(assetInputStream);
                }
                localFileJson = jsonObject;
            } catch (Exception exp) {
                LogPrinter.w(exp.toString());
                localFileJson = null;
            }
            LogPrinter.i("f[newModel] assets @\n" + localFileJson);
        }
        // Null stays null; a document without body is returned whole; otherwise only its body
        // object is returned.
        return localFileJson != null ? !localFileJson.has("body") ? localFileJson : getJSONObject(localFileJson) : null;
    }

    /**
     * Same canonical-path containment test as in ConfigParseTask, where an IOException counts as
     * outside.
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

    /**
     * Null when body exists but is not a JSON object.
     */
    private static JSONObject getJSONObject(JSONObject response) {
        try {
            return response.getJSONObject("body");
        } catch (JSONException ignored) {
        }
        return null;
    }
}
