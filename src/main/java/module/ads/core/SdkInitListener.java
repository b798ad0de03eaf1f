/*
 * Bridges the ad SDK's init listener to AdInitCallback. The config is fixed at construction and
 * handed over once the SDK is ready.
 */
package module.ads.core;

import com.applovin.sdk.AppLovinSdk;

import module.ads.core.model.config.AdConfig;

/**
 * Hands the SDK's ready call on to the callback with the config it was started with.
 */
public class SdkInitListener implements AppLovinSdk.SdkInitializationListener {
    public final AdConfig config;
    public final AdInitCallback callback;

    public SdkInitListener(AdConfig config, AdInitCallback callback) {
        // The reference is kept, so a later replacement of the manager's adConfig field does not
        // reach this listener.
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onSdkInitialized() {
        callback.onInitialized(config);
    }
}
