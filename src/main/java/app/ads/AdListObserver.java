/*
 * Parses the locally stored ad_list.json with Gson into an AdConfig and puts it on the
 * AppLovinManager singleton; the constructor loads it once right away, and reload can run again
 * for a fresh copy.
 */
package app.ads;

import android.content.Context;

import app.hotupdate.HotUpdateManager;
import app.hotupdate.UpdateObserver;

import com.google.gson.Gson;

import module.ads.core.AppLovinManager;
import module.ads.core.model.config.AdConfig;

import org.json.JSONObject;

/**
 * Gives AppLovinManager its AdConfig from ad_list.json, again after each download of it.
 */
public class AdListObserver extends UpdateObserver {
    public final Context source;

    public AdListObserver(Context source) {
        this.source = source;
        reload(source);
    }

    public void reload(Context context) {
        JSONObject json = HotUpdateManager.loadLocalConfig(context, "ad_list.json");
        // A missing or unreadable file gives null here, which clears any earlier config rather
        // than keeping it.
        AppLovinManager.getInstance().adConfig = json == null ? null : new Gson().fromJson(json.toString(), AdConfig.class);
    }
}
