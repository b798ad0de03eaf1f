/*
 * Implementers must supply every method except onRemoveAdPurchased, which has an empty default;
 * both Bundle arguments may be null.
 */
package app.billing.listener;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

/**
 * Purchase outcomes that BillingManager reports to the screens in its purchaseListeners.
 */
public interface PurchaseListener {
    void onBillingReady();

    void onPurchaseSuccess(Purchase purchase, @Nullable Bundle bundle);

    void onPurchaseFailed(Purchase purchase, @Nullable Bundle bundle);

    default void onRemoveAdPurchased() {
    }
}
