/*
 * Gson model of the ad setup: whether ads are on, and the unit ids by key.
 */
package module.ads.core.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The ad setup read from ad_list.json.
 */
public class AdConfig {
    @SerializedName("ads_enabled")
    public boolean adsEnabled;

    /**
     * It has no SerializedName, so Gson fills it from a key named vipPurchased.
     */
    public boolean vipPurchased;

    /** Ad key to ad unit id. */
    @SerializedName("ad_units")
    public Map<String, String> adUnits;
}
