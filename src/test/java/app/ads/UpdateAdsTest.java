/*
 * Robolectric tests of app start-up. They check the update manager's server URL, bundle id and
 * single observer; the ad config loaded at start; ad loading when HomeActivity is created; and a
 * server reply that resets the downloaded ad list. Events are captured through EventBus: banner
 * keys go to a list, and update events go to a blocking queue that the reset test polls. The
 * AppLovinManager singleton is shared between tests, so its cache is cleared before each one.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.bootstrap.AppBootstrap;
import app.hotupdate.HotUpdateManager;
import app.hotupdate.event.UpdateEvent;
import billing.support.AppUtils;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.HomeActivity;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import module.ads.core.AppLovinManager;
import module.ads.core.model.events.AdBannerEvent;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start-up wiring of the update check and the ads glue around it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAdsTest {
    private final List<String> banners = new ArrayList<>();
    /**
     * A blocking queue, because update events may be posted from another thread while the test
     * waits.
     */
    private final LinkedBlockingQueue<UpdateEvent> updates = new LinkedBlockingQueue<>();
    private final AppLovinManager manager = AppLovinManager.getInstance();

    @Before
    public void setUp() {
        // Clearing the cache stops units loaded by an earlier test from counting here.
        manager.adCache.clear();
        // Registering on the process-wide bus delivers events to the @Subscribe methods below;
        // tearDown undoes it so that later tests' instances are not mixed in.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBanner(AdBannerEvent event) {
        banners.add(event.key);
    }

    @Subscribe
    public void onUpdate(UpdateEvent event) {
        updates.add(event);
    }

    @Test
    public void startRunsTheUpdateCheckAndLoadsTheAdList() {
        Application app = RuntimeEnvironment.getApplication();
        HotUpdateManager updates = HotUpdateManager.getInstance();
        assertEquals(app.getString(R.string.update_server_url), updates.baseUrl);
        // The URL comes from resources and points at the loopback address, so checks never leave
        // the machine.
        assertTrue(updates.baseUrl.startsWith("http://127.0.0.1:"));
        assertEquals(app.getPackageName(), updates.bundleId);
        // Start-up is expected to attach exactly one listener to the update observable.
        assertEquals(1, updates.observable.countObservers());
        assertTrue(manager.adConfig.adUnits.containsKey("KEY_AD_BANNER_HOME"));
    }

    @Test
    public void homeStartsTheAdSdkWhenAConfigExists() {
        // setup drives the activity through create, start and resume.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(manager.isAdLoaded("KEY_AD_BANNER_HOME"));
        // Only keys present in the config count as loaded.
        assertFalse(manager.isAdLoaded("KEY_AD_UNKNOWN"));
        assertTrue(banners.contains("KEY_AD_BANNER_HOME"));
    }

    @Test
    public void noConfigOrAdsOffLoadsNoAds() {
        // No ad-list download (should an update server be up) may hand a new config in meanwhile.
        HotUpdateManager.getInstance().observable.deleteObservers();
        // The first launch runs with ads switched off and the second with no config at all;
        // neither may cache a unit or post a banner.
        manager.adConfig.adsEnabled = false;
        Robolectric.buildActivity(HomeActivity.class).setup();
        manager.adConfig = null;
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(manager.isAdLoaded("KEY_AD_BANNER_HOME"));
        assertTrue(banners.isEmpty());
    }

    /** A plain Application, so that the test's own call of AppBootstrap is the start. */
    @Test
    @Config(application = Application.class)
    public void startWhoseUpdateResetsTheAdListGoesBackToTheBundledOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier start's download, with a unit the bundled file lacks.
        File downloaded = new File(HotUpdateManager.getCacheDir(app, false, false), "ad_list.json");
        // Writes a download left by an earlier start, holding a unit that the bundled list lacks.
        Files.write(downloaded.toPath(), "{\"ads_enabled\":true,\"ad_units\":{\"KEY_AD_DOWNLOADED\":\"d\"}}".getBytes(StandardCharsets.UTF_8));
        // The stored version makes that download look installed.
        AppUtils.putMainPref(app, "ad_list.json-v", "1.0.0");
        MockWebServer server = new MockWebServer();
        // The single reply marks ad_list for reset.
        server.enqueue(new MockResponse().setBody("{\"files\":[{\"fileName\":\"ad_list\",\"reset\":true}]}"));
        server.start(InetAddress.getByName("127.0.0.1"), 8731);
        try {
            // Under a plain Application, this call is what runs the start-up.
            AppBootstrap.getInstance(app);
            UpdateEvent event;
            do {
                event = updates.poll(10, TimeUnit.SECONDS);
            } while (event != null && event.code != 3);
            assertEquals("ad_list", event.fileName);
        } finally {
            server.shutdown();
        }
        // The reset must delete the download and fall back to the bundled units.
        assertFalse(downloaded.exists());
        assertTrue(manager.adConfig.adUnits.containsKey("KEY_AD_BANNER_HOME"));
        assertFalse(manager.adConfig.adUnits.containsKey("KEY_AD_DOWNLOADED"));
    }
}
