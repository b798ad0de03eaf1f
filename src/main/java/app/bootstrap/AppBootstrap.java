/*
 * Builds the app's start-up state once per Application. It opens the preferences, gives the
 * BillingManager singleton the two subscription SKUs and a billing client, and starts the
 * connection. It then loads the ad list and registers it for update notices. FileUtils, OcrTask
 * and NativeLoader read the application from the static instance, so getInstance must run before
 * any of them.
 */
package app.bootstrap;

import android.app.Application;
import android.util.Log;

import app.ads.AdListObserver;
import app.billing.BillingManager;
import app.hotupdate.HotUpdateManager;

import billing.support.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.idevsze.office.scanner.R;

import java.util.Arrays;

/**
 * Start-up glue made by AppContext: preferences, billing, the update check and the ad list.
 */
public final class AppBootstrap {
    public static final String SKU_ONE_MONTH = "vip_plan_one_month";
    public static final String SKU_SIX_MONTHS = "vip_plan_six_months";

    public static AppBootstrap instance;

    public final Application application;

    private AppBootstrap(Application application) {
        this.application = application;
    }

    /** Made once per Application (a test host creates a new Application for each run). */
    public static AppBootstrap getInstance(Application application) {
        // A different Application object replaces the instance and runs setUp again, which
        // reconfigures the shared BillingManager from scratch.
        if (instance == null || instance.application != application) {
            instance = new AppBootstrap(application);
            instance.setUp();
        }
        return instance;
    }

    private void setUp() {
        // AppUtils.prefs stays null until this call; putPref or getPrefInt would throw a
        // NullPointerException before it.
        AppUtils.init(application);

        BillingManager manager = BillingManager.getInstance();
        manager.context = application;
        // Each subscription SKU is also mapped to SkuType.SUBS in skuTypes, so a new plan must be
        // added to both the list and the map.
        manager.subsSkus = Arrays.asList(SKU_ONE_MONTH, SKU_SIX_MONTHS);
        for (String sku : manager.subsSkus) {
            manager.skuTypes.put(sku, BillingClient.SkuType.SUBS);
        }
        // The manager itself receives purchase updates; enablePendingPurchases must be called
        // before build, or the billing library refuses to build the client.
        manager.billingClient = BillingClient.newBuilder(application)
                .setListener(manager)
                .enablePendingPurchases()
                .build();
        // The outcome of the connection arrives on manager.billingListener, the same listener that
        // ConfirmListener reuses when it retries.
        manager.billingClient.startConnection(manager.billingListener);

        // The observer reads the current ad_list.json before the check can replace or delete it.
        HotUpdateManager updates = HotUpdateManager.getInstance();
        AdListObserver adList = new AdListObserver(application);
        updates.initialize(application, application.getString(R.string.update_server_url),
                application.getPackageName(), application.getString(R.string.update_app_uuid));
        updates.observable.addObserver(adList);
    }

    /** The VIP state of the billing manager. */
    public boolean hasPurchase() {
        return BillingManager.getInstance().isVip();
    }

    /**
     * Both log helpers read the static instance and throw a NullPointerException if getInstance
     * has never been called.
     */
    public static void logOcrAdStatus() {
        Log.d("AppBootstrap", "ocr ad status, vip: " + instance.hasPurchase());
    }

    public static void logDocSaveAdStatus() {
        Log.d("AppBootstrap", "doc save ad status, vip: " + instance.hasPurchase());
    }
}
