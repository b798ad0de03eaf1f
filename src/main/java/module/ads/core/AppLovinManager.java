/*
 * Process-wide holder for the ad config, the VIP flag and the ad units loaded from that config.
 * loadAds fills adCache from the config's unit map and posts an AdBannerEvent on the default
 * EventBus for each banner key. isAdLoaded answers from that cache.
 */
package module.ads.core;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import module.ads.core.model.config.AdConfig;
import module.ads.core.model.events.AdBannerEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the ad config and the ads loaded for it, by key.
 */
public class AppLovinManager {
    private static AppLovinManager instance;

    public Activity currentActivity;

    /** Loaded ads: key to ad unit id. */
    public final HashMap<String, String> adCache = new HashMap<>();

    public AdConfig adConfig;

    public boolean vipPurchased;

    /**
     * Created lazily; synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized AppLovinManager getInstance() {
        if (instance == null) {
            instance = new AppLovinManager();
        }
        return instance;
    }

    /**
     * Loads every ad unit of the config unless ads are off; each banner announces its key.
     */
    public void loadAds(AdConfig config) {
        // vipPurchased here is the manager's own flag, not the field of the same name in the
        // config.
        if (config == null || !config.adsEnabled || vipPurchased || config.adUnits == null) {
            return;
        }
        for (Map.Entry<String, String> unit : config.adUnits.entrySet()) {
            // The cache is never cleared here, so keys from an earlier load stay cached.
            adCache.put(unit.getKey(), unit.getValue());
            // A key such as KEY_AD_BANNER_HOME also posts an event; all other keys are only
            // cached.
            if (unit.getKey().startsWith("KEY_AD_BANNER")) {
                EventBus.getDefault().post(new AdBannerEvent(unit.getKey()));
            }
        }
    }

    public boolean isAdLoaded(String key) {
        return adCache.containsKey(key);
    }
}
