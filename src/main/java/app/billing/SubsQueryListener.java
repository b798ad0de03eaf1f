/*
 * Handles the subscription query chained from InAppQueryListener and looks only at the first
 * returned subscription. A verified one sets the manager's vipActive flag and is acknowledged if
 * needed. When VIP is active, listeners are notified; when it is not, or when no subscription
 * comes back, the stored VIP record is cleared. Restore listeners hear onRestoreFinished at the
 * end whatever the response code.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import billing.support.AppUtils;

import app.common.LogBuilder;

import app.billing.listener.RestoreListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class SubsQueryListener implements PurchasesResponseListener {
    public final BillingManager manager;

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                         @NonNull List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && list.size() > 0) {
                // Only the first subscription is examined; any further entries in the list are
                // ignored.
                Purchase purchase = list.get(0);
                if (purchase != null && manager.debug) {
                    Log.w("b", LogBuilder.start("subs:").append(list.size()).append(" > ").append(purchase.getOriginalJson())
                            .append("\n > ").append(purchase.getSignature()).toString());
                }
                if (purchase != null) {
                    boolean verified = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && AppUtils.verifyPurchaseSignature(manager.publicKey,
                            purchase.getOriginalJson(), purchase.getSignature());
                    if (manager.debug) {
                        Log.e("b", "签名验证:" + verified);
                    }
                    if (verified) {
                        // A failed check does not reset vipActive, so a value set earlier (for
                        // example by onPurchasesUpdated) still passes the test below.
                        manager.vipActive = true;
                        manager.getSku(purchase);
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // SubsAcknowledgeListener receives the acknowledgement result.
                            manager.billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new SubsAcknowledgeListener(manager));
                        }
                    }
                }
                if (manager.vipActive) {
                    // Purchase-finished is sent before VIP-active, the same order used for
                    // lifetime items in InAppQueryListener.
                    manager.notifyPurchaseFinished();
                    manager.notifyVipActive();
                    if (TextUtils.isEmpty(AppUtils.getGoogleAccount(manager.context))) {
                        if (manager.debug) {
                            Log.w("b", "准备恢复账号:null");
                        }
                        if (!TextUtils.isEmpty(null) && purchase != null) {
                            AppUtils.putIapPref(manager.context, "key_vip_sku", manager.getSku(purchase));
                            TimeUtil.addPeriodAndNotify(purchase.getPurchaseTime(), 1,
                                    new RestoreTimeListener(manager, null));
                        }
                    }
                } else {
                    // Clearing only happens when a stored account exists, as clearVipRecord
                    // checks.
                    manager.clearVipRecord();
                }
            } else {
                manager.clearVipRecord();
            }
        }
        //恢复记录
        for (RestoreListener listener : manager.setupListeners) {
            // Reached for failed responses too, so a failed subscription query still reports
            // restore finished rather than failed.
            if (listener != null) listener.onRestoreFinished();
        }
    }

    public SubsQueryListener(BillingManager billingManager) {
        manager = billingManager;
    }
}
