package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.hotupdate.HotUpdateManager;

import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import module.ads.core.AppLovinManager;
import module.ads.core.model.events.AdBannerEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start-up wiring of the update check and the ads glue around it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAdsTest {
    private final List<String> banners = new ArrayList<>();
    private final AppLovinManager manager = AppLovinManager.getInstance();

    @Before
    public void setUp() {
        manager.adCache.clear();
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

    @Test
    public void startRunsTheUpdateCheckAndLoadsTheAdList() {
        Application app = RuntimeEnvironment.getApplication();
        HotUpdateManager updates = HotUpdateManager.getInstance();
        assertEquals(app.getString(R.string.update_server_url), updates.baseUrl);
        assertTrue(updates.baseUrl.startsWith("http://127.0.0.1:"));
        assertEquals(app.getPackageName(), updates.bundleId);
        assertEquals(1, updates.observable.countObservers());
        assertTrue(manager.adConfig.adUnits.containsKey("KEY_AD_BANNER_HOME"));
    }

    @Test
    public void homeStartsTheAdSdkWhenAConfigExists() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(manager.isAdLoaded("KEY_AD_BANNER_HOME"));
        assertFalse(manager.isAdLoaded("KEY_AD_UNKNOWN"));
        assertTrue(banners.contains("KEY_AD_BANNER_HOME"));
    }

    @Test
    public void noConfigOrAdsOffLoadsNoAds() {
        // No ad-list download (should an update server be up) may hand a new config in meanwhile.
        HotUpdateManager.getInstance().observable.deleteObservers();
        manager.adConfig.adsEnabled = false;
        Robolectric.buildActivity(HomeActivity.class).setup();
        manager.adConfig = null;
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(manager.isAdLoaded("KEY_AD_BANNER_HOME"));
        assertTrue(banners.isEmpty());
    }
}
