/*
 * Callback passed to the billing client's acknowledge call; it only writes the response code to
 * logcat, gated by the shared manager's debug flag, and changes no purchase state.
 */
package app.billing;

import android.util.Log;

import androidx.annotation.NonNull;

import app.common.LogBuilder;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Logs the result of acknowledging a new subscription from onPurchasesUpdated when debug is on.
 */
public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final BillingManager manager;

    public AcknowledgeListener(BillingManager billingManager) {
        manager = billingManager;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Nothing is logged when debug is off, and the result is otherwise ignored, so a failed
        // acknowledgement is not retried here.
        if (manager.debug)
            Log.e("b", LogBuilder.start("acknowledge:").append(billingResult.getResponseCode()).toString());
    }
}
