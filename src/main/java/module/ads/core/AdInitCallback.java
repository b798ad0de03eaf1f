/*
 * Passes the SDK's ready signal on to AppLovinManager.loadAds, with the config it is given.
 */
package module.ads.core;

import module.ads.core.model.config.AdConfig;

/**
 * Loads the ads once the ad SDK is ready.
 */
public class AdInitCallback {
    public final AppLovinManager manager;

    public AdInitCallback(AppLovinManager manager) {
        this.manager = manager;
    }

    public void onInitialized(AdConfig config) {
        manager.loadAds(config);
    }
}
