/*
 * EventBus message carrying one banner's config key.
 */
package module.ads.core.model.events;

/**
 * Posted when the banner with this key is loaded.
 */
public class AdBannerEvent {
    public final String key;

    public AdBannerEvent(String key) {
        this.key = key;
    }
}
