/*
 * Drives the BillingManager singleton under Robolectric through the store screen, purchase
 * updates, restore and expiry handling. storeWithKey swaps in the fake StoreClient and gives the
 * manager the public half of KEYS, and one Recorder sits on every listener list. Purchases are
 * JSON strings signed here with locally made RSA keys, so any signature from OTHER_KEYS, or a
 * missing key, fails verification. Outcomes are read from the recorder's counters, the client's
 * token lists, the prefs and the ads manager's vipPurchased flag. tearDown drops the singleton and
 * that flag so no state carries into the next test.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.billing.listener.PurchaseListener;
import app.billing.listener.RestoreListener;
import app.billing.listener.SetupFinishedListener;
import app.billing.listener.VipListener;
import app.bootstrap.AppBootstrap;
import app.scanner.core.events.VipPurchasedEvent;
import billing.support.AppUtils;

import com.android.billingclient.api.*;
import com.idevsze.office.scanner.R;
import com.sysafen.scan.ui.iap.VipStoreActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import module.ads.core.AppLovinManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shared.storage.util.ClickTimer;

@RunWith(RobolectricTestRunner.class)
public class BillingStoreTest {
    /**
     * Two unrelated key pairs, made once and shared by every test: signatures from KEYS match the
     * key given to the manager, and signatures from OTHER_KEYS must be rejected.
     */
    static final KeyPair KEYS = keys(), OTHER_KEYS = keys();
    /**
     * The unpaid-host test expects manager.subsSkus to hold exactly these two SKUs, in this order.
     */
    static final String MONTH = "vip_plan_one_month", HALF_YEAR = "vip_plan_six_months";

    Application app;
    BillingManager manager;
    /**
     * One recorder for all four listener roles, so its counters add up every callback made during
     * a test.
     */
    final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The previous tearDown nulled the instance, so this is a manager built for this test
        // alone.
        manager = BillingManager.getInstance();
        manager.purchaseListeners.add(recorder);
        manager.setupListeners.add(recorder);
        manager.setupFinishedListeners.add(recorder);
        manager.vipListeners.add(recorder);
    }

    @After
    public void tearDown() {
        // Without this, the next test would inherit this manager together with its fake client,
        // listeners and skuDetails. The ads flag is also reset because a successful subscription
        // sets it.
        BillingManager.instance = null;
        AppLovinManager.getInstance().vipPurchased = false;
    }

    /**
     * The half-year plan starts selected and its label is store_action3. Picking the monthly plan
     * switches the label to store_action2, and continuing launches exactly one billing flow with
     * MONTH recorded as product_id. A valid OK update then finishes the purchase: toast, VIP flag,
     * store closed, one event, one acknowledgement, and the SKU saved under key_vip_sku.
     */
    @Test
    public void storeLaunchesSelectedPlanAndSubscriptionMakesVip() throws Exception {
        StoreClient client = storeWithKey();
        manager.skuDetails.add(new SkuDetails("{\"productId\":\"" + MONTH + "\",\"type\":\"subs\"}"));
        AppUtils.putPref("key_text_vision_used", 100);
        // The timer allows a click at the start. By the end of the test it refuses one, so the
        // flow leaves it inside its wait window.
        assertTrue(ClickTimer.canProceed());
        VipStoreActivity store = Robolectric.buildActivity(VipStoreActivity.class).setup().get();
        View monthly = store.findViewById(R.id.ll_monthly_plan);
        View halfYear = store.findViewById(R.id.ll_half_yearly_plan);
        TextView extra = store.findViewById(R.id.tv_buy_extra);
        assertTrue(halfYear.isSelected());
        assertFalse(monthly.isSelected());
        assertEquals(store.getString(R.string.store_action3), extra.getText().toString());

        click(monthly);
        assertTrue(monthly.isSelected());
        assertFalse(halfYear.isSelected());
        assertEquals(store.getString(R.string.store_action2), extra.getText().toString());
        // StoreClient only counts launches and answers OK. Nothing is owned yet, so hasPurchase is
        // still false afterwards.
        click(store.findViewById(R.id.ll_continue));
        assertEquals(1, client.launches);
        assertEquals(MONTH, manager.extras.getString("product_id"));
        assertFalse(AppBootstrap.instance.hasPurchase());

        // The counter is registered only around this one update, so the single event it counts is
        // the one this purchase posted.
        EventCounter events = new EventCounter();
        EventBus.getDefault().register(events);
        // The purchase has state 0 and a signature from KEYS, so it passes verification. Its token
        // "token-vip_plan_one_month" is the one expected in client.acknowledged.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(purchase(MONTH, 0, KEYS)));
        EventBus.getDefault().unregister(events);

        assertEquals(store.getString(R.string.toast_subscribe_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppLovinManager.getInstance().vipPurchased);
        assertTrue(store.isFinishing());
        assertEquals(1, events.count);
        assertEquals(Arrays.asList("token-" + MONTH), client.acknowledged);
        assertEquals(MONTH, AppUtils.getIapPref(app, "key_vip_sku", ""));
        assertTrue(manager.isVip());
        assertTrue(AppBootstrap.instance.hasPurchase());
        assertFalse(ClickTimer.canProceed());
    }

    @Test
    public void unpaidHostShowsDialogAndConfirmRetriesFailingSetup() {
        BillingClient real = manager.billingClient;
        assertFalse(real.isReady());
        assertEquals(Arrays.asList(MONTH, HALF_YEAR), manager.subsSkus);
        manager.lifetimeSku = "remove_ads";
        AppUtils.setRemoveAdFlag(app, true);
        AppUtils.putIapPref(app, "key_account_google", "user@example.com");
        VipStoreActivity store = Robolectric.buildActivity(VipStoreActivity.class).setup().get();

        click(store.findViewById(R.id.ll_continue));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(store.getString(R.string.label_google_purchase_title),
                ((TextView) dialog.findViewById(R.id.simple_dialog_title)).getText().toString());
        assertEquals(store.getString(R.string.hint_google_purchase_message),
                ((TextView) dialog.findViewById(R.id.simple_dialog_message)).getText().toString());
        // Cancelling only dismisses the dialog. No setup is attempted, so the setups counter stays
        // at 0.
        click(dialog.findViewById(R.id.simple_button_negative));
        assertFalse(dialog.isShowing());
        assertEquals(0, recorder.setups);

        // Every continue click builds a new dialog rather than reusing the dismissed one.
        click(store.findViewById(R.id.ll_continue));
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        // Confirming retries the connection. Idling the main looper runs the queued callbacks
        // before the asserts, giving one finished setup and one failed restore.
        click(second.findViewById(R.id.simple_button_positive));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        // the retried connection fails again on this host: everything stays unpaid
        assertEquals(1, recorder.setups);
        assertEquals(1, recorder.restoreFailed);
        assertFalse(AppUtils.isAdRemoved(app));
        assertEquals("", AppUtils.getGoogleAccount(app));
        assertFalse(manager.isVip());
        assertFalse(store.isFinishing());
    }

    /**
     * One OK update carries three in-app items. remove_ads matches lifetimeSku, so it sets the ad
     * flag and fires onRemoveAdPurchased once. Success is reported twice for the three items, and
     * only coins_100 is consumed. vip_lifetime is not a subscription SKU and does not make the
     * user VIP.
     */
    @Test
    public void purchasesAreKeptConsumedAcknowledgedAndRestored() throws Exception {
        StoreClient client = storeWithKey();
        manager.lifetimeSku = "remove_ads";
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
                purchase("remove_ads", 0, KEYS), purchase("vip_lifetime", 0, KEYS), purchase("coins_100", 0, KEYS)));
        assertTrue(AppUtils.isAdRemoved(app));
        assertEquals(1, recorder.removeAd);
        assertEquals(2, recorder.success);
        assertEquals(Arrays.asList("token-coins_100"), client.consumed);
        assertFalse(manager.isVip());

        // restore after a good setup: the remove-ad item is gone, a subscription is owned
        client.owned.put(BillingClient.SkuType.INAPP, Arrays.asList(purchase("coins_5", 0, KEYS)));
        client.owned.put(BillingClient.SkuType.SUBS, Arrays.asList(purchase(HALF_YEAR, 0, KEYS)));
        // Calling the setup callback directly stands in for a connection, because
        // StoreClient.startConnection never calls back. The new consumable is appended after
        // coins_100, and the half-year subscription is acknowledged and turns VIP on.
        manager.billingListener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        assertFalse(AppUtils.isAdRemoved(app));
        assertEquals(Arrays.asList("token-coins_100", "token-coins_5"), client.consumed);
        assertEquals(Arrays.asList("token-" + HALF_YEAR), client.acknowledged);
        assertTrue(manager.isVip());
        assertTrue(recorder.vipActive > 0);
        assertEquals(1, recorder.restoreFinished);
    }

    /**
     * Each of the four updates must be counted as exactly one failure: a signature from the wrong
     * key, purchase state 4 instead of 0, a cancel whose list is null, and a valid purchase
     * checked with no key. The null list must not throw, and nothing may be acknowledged.
     */
    @Test
    public void badSignaturePendingMissingKeyAndCancelAreFailures() throws Exception {
        StoreClient client = storeWithKey();
        BillingResult ok = result(BillingClient.BillingResponseCode.OK);
        manager.onPurchasesUpdated(ok, Arrays.asList(purchase(MONTH, 0, OTHER_KEYS)));
        manager.onPurchasesUpdated(ok, Arrays.asList(purchase(MONTH, 4, KEYS)));
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        manager.publicKey = null;
        manager.onPurchasesUpdated(ok, Arrays.asList(purchase(MONTH, 0, KEYS)));
        assertEquals(4, recorder.failed);
        assertEquals(0, recorder.success);
        assertTrue(client.acknowledged.isEmpty());
        assertFalse(manager.isVip());
        assertFalse(AppBootstrap.instance.hasPurchase());
    }

    /**
     * addPeriod adds one month and clamps the result to the last day of the shorter month. A
     * purchase on the 31st, in a leap year, ends on the 29th of the next month at the same time of
     * day. Then a disconnect with an expiry still ahead keeps the stored account and reconnects
     * once. A disconnect after expiry clears the account and resets the expiry to 0.
     */
    @Test
    public void passedExpiryClearsStoredAccount() {
        StoreClient client = storeWithKey();
        Calendar bought = Calendar.getInstance();
        bought.set(2020, Calendar.JANUARY, 31, 10, 0, 0);
        Calendar expiry = (Calendar) bought.clone();
        expiry.set(2020, Calendar.FEBRUARY, 29);
        assertEquals(expiry.getTimeInMillis(), TimeUtil.addPeriod(bought.getTimeInMillis(), 1));

        AppUtils.putIapPref(app, "key_account_google", "user@example.com");
        // 3_600_000 ms is one hour, so the subscription has not yet run out.
        AppUtils.putIapPref(app, "key_vip_expired_time", System.currentTimeMillis() + 3_600_000L);
        manager.billingListener.onBillingServiceDisconnected();
        assertEquals("user@example.com", AppUtils.getGoogleAccount(app));
        assertEquals(1, client.connections);

        AppUtils.putIapPref(app, "key_vip_expired_time", System.currentTimeMillis() - 1000L);
        manager.billingListener.onBillingServiceDisconnected();
        assertEquals("", AppUtils.getGoogleAccount(app));
        assertEquals(0L, AppUtils.getIapPref(app, "key_vip_expired_time", -1L));
    }

    /**
     * Must run before any purchase update so it is verified against KEYS. The key is Base64 of the
     * X.509-encoded public key, the same form CoreAppUtilsTest passes to verifyPurchaseSignature.
     */
    StoreClient storeWithKey() {
        StoreClient client = new StoreClient();
        manager.billingClient = client;
        manager.publicKey = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
        return client;
    }

    /**
     * Zeroing lastClickTime first means the click timer never swallows a test click, even when
     * clicks follow each other at once.
     */
    static void click(View view) {
        ClickTimer.lastClickTime = 0;
        view.performClick();
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a purchase whose token is "token-" plus the SKU; the tests match acknowledged and
     * consumed lists against that token. The signature is SHA1withRSA over the UTF-8 bytes of the
     * exact JSON string, Base64 encoded. Changing the JSON after signing would break verification.
     */
    static Purchase purchase(String sku, int state, KeyPair signer) throws Exception {
        String json = new JSONObject().put("orderId", "GPA." + sku).put("packageName", "com.idevsze.office.scanner")
                .put("productId", sku).put("purchaseTime", 1600000000000L).put("purchaseState", state)
                .put("purchaseToken", "token-" + sku).put("acknowledged", false).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /**
     * The checked exception is wrapped so the method can initialise the static key fields.
     */
    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registered on the default EventBus only for the duration of one update call.
     */
    public static class EventCounter {
        int count;

        @Subscribe
        public void onEvent(VipPurchasedEvent event) {
            count++;
        }
    }

    /**
     * Only the counters are asserted, so callbacks that no test checks are left empty.
     */
    static class Recorder implements PurchaseListener, RestoreListener, SetupFinishedListener, VipListener {
        int success, failed, removeAd, setups, restoreFailed, restoreFinished, vipActive;

        public void onBillingReady() {}
        public void onPurchaseSuccess(Purchase purchase, android.os.Bundle bundle) { success++; }
        public void onPurchaseFailed(Purchase purchase, android.os.Bundle bundle) { failed++; }
        public void onRemoveAdPurchased() { removeAd++; }
        public void onSetupFinished() { setups++; }
        public void onRestoreFailed() { restoreFailed++; }
        public void onRestoreFinished() { restoreFinished++; }
        public void onVipActive() { vipActive++; }
        public void onPurchaseFinished() {}
        public void onRemoveAdRestored() {}
    }

    /** A ready store that owns the purchases the test gives it and records what the app asks. */
    static class StoreClient extends BillingClient {
        /**
         * Keyed by SkuType. queryPurchases returns null for a type never put, while
         * queryPurchasesAsync substitutes an empty list.
         */
        final Map<String, List<Purchase>> owned = new HashMap<>();
        /**
         * Tokens in call order, which lets the tests assert exact sequences such as coins_100
         * before coins_5.
         */
        final List<String> acknowledged = new ArrayList<>(), consumed = new ArrayList<>();
        int launches, connections;

        public int getConnectionState() { return ConnectionState.CONNECTED; }
        public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }
        public boolean isReady() { return true; }
        /**
         * Counts the call but never invokes the listener, so a test must drive setup callbacks
         * itself.
         */
        public void startConnection(BillingClientStateListener listener) { connections++; }
        public void endConnection() {}

        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launches++;
            return result(BillingResponseCode.OK);
        }

        public Purchase.PurchasesResult queryPurchases(String type) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned.get(type));
        }

        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            List<Purchase> list = owned.get(type);
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list == null ? new ArrayList<>() : list);
        }

        /**
         * Records the token and replies OK at once, so the manager's acknowledgement handling
         * finishes before the call returns.
         */
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledged.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        }

        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken());
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        }

        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), new ArrayList<>());
        }

        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {}

        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                      PriceChangeConfirmationListener listener) {}
    }
}
