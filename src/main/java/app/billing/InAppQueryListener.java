/*
 * Handles the in-app purchase query started after a successful billing setup. It restores the
 * remove-ad flag and lifetime VIP state from verified purchases and consumes the remaining in-app
 * purchases one at a time. It then always starts the subscription query handled by
 * SubsQueryListener, so the two restores run in that order.
 */
package app.billing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import billing.support.AppUtils;

import app.billing.listener.VipListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;

public class InAppQueryListener implements PurchasesResponseListener {
    public final BillingManager manager;

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                         @NonNull List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // With no list, the remove-ad flag is cleared when a lifetime SKU is configured.
            if (list == null) {
                if (!TextUtils.isEmpty(manager.lifetimeSku) && AppUtils.isAdRemoved(manager.context)) {
                    AppUtils.setRemoveAdFlag(manager.context, false);
                }
            } else {
                ArrayList<Purchase> consumables = new ArrayList<>();
                boolean removeAdFound = false;
                for (Purchase purchase : list) {
                    boolean verified = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && AppUtils.verifyPurchaseSignature(manager.publicKey,
                            purchase.getOriginalJson(), purchase.getSignature());
                    // The remove-ad purchase counts only when verified. An unverified one is
                    // skipped entirely, so it is neither restored nor consumed.
                    if (!TextUtils.isEmpty(manager.lifetimeSku) && manager.getSku(purchase).equals(manager.lifetimeSku)) {
                        if (!verified) continue;
                        for (VipListener listener : manager.vipListeners) {
                            if (listener != null) listener.onRemoveAdRestored();
                        }
                        removeAdFound = true;
                        continue;
                    }
                    // Other SKUs containing "lifetime" are never consumed, verified or not.
                    // notifyVipActive fires only if isVip is already true.
                    if (manager.getSku(purchase).toLowerCase().contains("lifetime")) {
                        if (verified) {
                            manager.notifyPurchaseFinished();
                            manager.notifyVipActive();
                        }
                        continue;
                    }
                    // Every other purchase is consumed, including pending and unverified ones.
                    consumables.add(purchase);
                }
                // 同步去广告标记与查询结果
                if (!TextUtils.isEmpty(manager.lifetimeSku)) {
                    if (!removeAdFound && AppUtils.isAdRemoved(manager.context)) {
                        AppUtils.setRemoveAdFlag(manager.context, false);
                    }
                    if (removeAdFound && !AppUtils.isAdRemoved(manager.context)) {
                        AppUtils.setRemoveAdFlag(manager.context, true);
                    }
                }
                if (consumables.size() > 0) {
                    manager.consumePurchases(consumables);
                }
            }
        }
        // Runs for every response code, so a failed in-app query still moves on to the
        // subscription query.
        manager.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new SubsQueryListener(manager));
    }

    public InAppQueryListener(BillingManager billingManager) {
        manager = billingManager;
    }
}
