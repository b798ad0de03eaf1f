/*
 * Runs HotUpdateManager's update check against a local MockWebServer that serves bodies from the
 * served map and returns 404 for anything absent. check() publishes lastVersion.json and starts
 * the check; results come back as UpdateEvents posted on EventBus. onUpdate queues those events,
 * and await drains the queue into seen, so an event pulled in while waiting for one file still
 * counts for later waits and for loops over seen. Tests then check the recorded requests, cached
 * files, the settings.json-v main pref and the free-use quota read back from settings.
 */
package app.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.ads.AdListObserver;
import app.hotupdate.event.UpdateEvent;
import billing.support.AppUtils;

import com.google.gson.Gson;
import com.sysafen.scan.bean.ProjectConfigBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import module.ads.core.AppLovinManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The update check against a local server: downloads, skips, resets, the encrypted store. A plain
 * Application keeps the app's own start-up check (against the update-server setting) out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateHotUpdateTest {
    /**
     * Raises max_free_use_count to 10 from the 5 that quota() reads from the bundled settings.
     */
    private static final String NEW_SETTINGS = "{\"version\":\"1.0.1\",\"max_free_use_count\":10}";
    private static final String NEW_ADS = "{\"version\":\"1.0.1\",\"ads_enabled\":true,\"ad_units\":{\"KEY_AD_BANNER_HOME\":\"b\",\"KEY_AD_INTERSTITIAL_PDF_VIEWER_MAX\":\"i\"}}";

    /**
     * Concurrent map and blocking queue because the dispatcher and the EventBus posts need not run
     * on the test thread.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<UpdateEvent> events = new LinkedBlockingQueue<>();
    private final List<UpdateEvent> seen = new ArrayList<>();
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The leading slashes are stripped so a request for "/settings.json" finds the key
                // "settings.json".
                String body = served.get(request.getRequestUrl().encodedPath().replaceAll("^/+", ""));
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    @Subscribe
    public void onUpdate(UpdateEvent event) {
        events.add(event);
    }

    private void check(String lastVersion) {
        served.put("lastVersion.json", lastVersion);
        // The URL from server.url("/") ends in a slash, and the manager asks for lastVersion.json
        // with bundleId and appUUID query parameters, as the first test checks.
        HotUpdateManager.getInstance().initialize(context, server.url("/").toString(), "com.idevsze.office.scanner", "uuid-1");
    }

    /**
     * Waits up to 10000 ms. Each pass first looks through everything already seen, then polls the
     * queue for at most 100 ms, so the order of awaits within a test does not matter.
     */
    private void await(String fileName, int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (UpdateEvent e : seen) {
                if (e.fileName.equals(fileName) && e.code == code) {
                    return;
                }
            }
            UpdateEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null) {
                seen.add(e);
            }
        }
        throw new AssertionError("no event " + fileName + "/" + code + " in " + seen.size());
    }

    private static String md5(byte[] bytes) throws Exception {
        // The signum 1 keeps the digest positive, and %032x pads with zeros so a digest with
        // leading zero bytes still yields 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private String assetMd5(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            // Reads the whole asset in one call and asserts the byte count, relying on available()
            // giving its full size.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return md5(bytes);
        }
    }

    private File cached(String name) {
        // The plain cache directory where downloaded files are written under their ".json" names.
        return new File(HotUpdateManager.getCacheDir(context, false, false), name);
    }

    private int quota() {
        // The result follows the cached copy only when its settings.json-v tag is "1.0.0": the
        // tests read 10 in that case and the bundled 5 with an older tag or no copy.
        JSONObject settings = HotUpdateManager.loadLocalConfig(context, "settings.json");
        return new Gson().fromJson(settings.toString(), ProjectConfigBean.class).getMaxFreeUseCount();
    }

    /**
     * Only the usableVersions entry "1.0.0" has its file list fetched, so old.json is never
     * requested. That makes 3 requests: lastVersion, settings and ad_list. settings is downloaded
     * for its newer version and ad_list for an MD5 that differs from the bundled file. The saved
     * tag is the usable version, "1.0.0", not the file's own "1.0.1".
     */
    @Test
    public void newerFilesAreDownloadedAndUsed() throws Exception {
        served.put("settings.json", NEW_SETTINGS);
        served.put("ad_list.json", NEW_ADS);
        assertEquals(5, quota());
        // made before the check is sent and registered right after it, as the app's start-up does
        AdListObserver adList = new AdListObserver(context);
        check("{\"usableVersions\":[\"0.9.0\",\"1.0.0\"],"
                + "\"files-0.9.0\":[{\"fileName\":\"old\",\"fileUrl\":\"old.json\",\"version\":\"9\"}],"
                + "\"files-1.0.0\":[{\"fileName\":\"settings\",\"fileUrl\":\"settings.json\",\"version\":\"1.0.1\"},"
                + "{\"fileName\":\"ad_list\",\"fileUrl\":\"ad_list.json\",\"md5\":\"" + md5(NEW_ADS.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
        // The observer is attached only after check() returns, yet it still receives the new ad
        // list, which adds the interstitial unit.
        HotUpdateManager.getInstance().observable.addObserver(adList);
        await("settings.json", 1);
        await("ad_list.json", 1);

        RecordedRequest first = server.takeRequest();
        assertEquals("/lastVersion.json", first.getRequestUrl().encodedPath());
        assertEquals("com.idevsze.office.scanner", first.getRequestUrl().queryParameter("bundleId"));
        assertEquals("uuid-1", first.getRequestUrl().queryParameter("appUUID"));
        assertEquals(3, server.getRequestCount());
        assertEquals(NEW_SETTINGS, new String(Files.readAllBytes(cached("settings.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("1.0.0", AppUtils.getMainPref(context, "settings.json-v", ""));
        assertEquals(10, quota());
        assertTrue(AppLovinManager.getInstance().adConfig.adUnits.containsKey("KEY_AD_INTERSTITIAL_PDF_VIEWER_MAX"));
    }

    @Test
    public void serverDownPostsConfigFailure() throws Exception {
        // With the server down even lastVersion.json cannot be fetched, which is reported as one
        // event with an empty file name and code -1.
        server.shutdown();
        check("{}");
        await("", -1);
    }

    @Test
    public void failedDownloadPostsCodeTwo() throws Exception {
        // A top-level "files" list is accepted without usableVersions. settings.json is not
        // served, so the 404 gives code 2 and no cache file is left.
        check("{\"files\":[{\"fileName\":\"settings\",\"fileUrl\":\"settings.json\",\"version\":\"2.0\"}]}");
        await("settings.json", 2);
        assertFalse(cached("settings.json").exists());
    }

    /**
     * The "../../evil" entry is dropped with no request and no event. settings at "1.0.0" and
     * ad_list with the bundled asset's MD5 count as current: each gets code 0 under its bare name,
     * without ".json". Only lastVersion.json is requested.
     */
    @Test
    public void currentFilesAndBadPathsAreNotDownloaded() throws Exception {
        served.put("evil.json", NEW_SETTINGS);
        check("{\"files\":[{\"fileName\":\"../../evil\",\"fileUrl\":\"evil.json\",\"md5\":\"x\"},"
                + "{\"fileName\":\"settings\",\"fileUrl\":\"settings.json\",\"version\":\"1.0.0\"},"
                + "{\"fileName\":\"ad_list\",\"fileUrl\":\"ad_list.json\",\"md5\":\"" + assetMd5("ad_list.json") + "\"}]}");
        await("settings", 0);
        await("ad_list", 0);
        assertEquals(1, server.getRequestCount());
        for (UpdateEvent e : seen) {
            assertFalse(e.fileName.contains("evil"));
        }
    }

    @Test
    public void resetDropsTheCachedCopy() throws Exception {
        // Seeds a cached copy tagged for the current version, so quota() reads 10 before the
        // reset.
        try (FileOutputStream out = new FileOutputStream(cached("settings.json"))) {
            out.write(NEW_SETTINGS.getBytes(StandardCharsets.UTF_8));
        }
        AppUtils.putMainPref(context, "settings.json-v", "1.0.0");
        assertEquals(10, quota());
        // A reset entry needs no URL. The test expects codes 1 and then 3 for "settings", with the
        // cached file deleted and the bundled quota of 5 back.
        check("{\"files\":[{\"fileName\":\"settings\",\"reset\":true}]}");
        await("settings", 1);
        await("settings", 3);
        assertFalse(cached("settings.json").exists());
        assertEquals(5, quota());
    }

    @Test
    public void cachedCopyForAnOlderAppVersionIsIgnored() throws Exception {
        try (FileOutputStream out = new FileOutputStream(cached("settings.json"))) {
            out.write(NEW_SETTINGS.getBytes(StandardCharsets.UTF_8));
        }
        // A copy tagged "0.9.0" is ignored, so the bundled 5 is read even though the cached file
        // says 10.
        AppUtils.putMainPref(context, "settings.json-v", "0.9.0");
        assertEquals(5, quota());
    }

    @Test
    public void keywordFilesAreStoredEncryptedAndReadBack() throws Exception {
        String nodes = "{\"version\":\"1\",\"nodes\":[\"a\",\"b\"]}";
        served.put("vpn_nodes.json", nodes);
        // An MD5 of "x" never matches, so the file is always downloaded.
        check("{\"files\":[{\"fileName\":\"vpn_nodes\",\"fileUrl\":\"vpn_nodes.json\",\"md5\":\"x\"}]}");
        await("vpn_nodes.json", 1);

        File stored = new File(HotUpdateManager.getCacheDir(context, false, true), "vpn_nodes.json");
        assertTrue(stored.exists());
        // ISO-8859-1 maps each byte to one character, so a plain JSON key would show up as the
        // substring "nodes".
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("nodes"));
        // Only the directory given by the flags (false, true) holds the file; the one given by
        // (true, true) stays empty.
        assertFalse(new File(HotUpdateManager.getCacheDir(context, true, true), "vpn_nodes.json").exists());
        // loadLocalConfig decrypts the stored copy and returns the original array.
        JSONObject read = HotUpdateManager.loadLocalConfig(context, "vpn_nodes.json");
        assertNotNull(read);
        assertEquals("b", read.getJSONArray("nodes").getString(1));

        // The saved MD5 of the plain download marks it current on the next check.
        check("{\"files\":[{\"fileName\":\"vpn_nodes\",\"fileUrl\":\"vpn_nodes.json\",\"md5\":\""
                + md5(nodes.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
        await("vpn_nodes", 0);
    }

    @Test
    public void keywordFileThatCannotBeStoredIsReportedAsFailed() throws Exception {
        // The "version" field is there only so the body is valid JSON; the store must fail before
        // it is used.
        served.put("vpn_nodes.json", "{\"version\":\"1\"}");
        // a folder where the encrypted copy goes, so it cannot be written
        assertTrue(new File(HotUpdateManager.getCacheDir(context, false, true), "vpn_nodes.json").mkdirs());
        check("{\"files\":[{\"fileName\":\"vpn_nodes\",\"fileUrl\":\"vpn_nodes.json\",\"md5\":\"x\"}]}");
        // The download works but the encrypted write fails, so the file must be reported with code
        // 2 and never with code 1.
        await("vpn_nodes.json", 2);
        for (UpdateEvent e : seen) {
            assertFalse(e.code == 1);
        }
        assertFalse(new File(HotUpdateManager.getCacheDir(context, true, true), "vpn_nodes.json").exists());
    }
}
