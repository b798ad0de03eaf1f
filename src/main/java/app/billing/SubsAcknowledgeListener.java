/*
 * Acknowledge callback for restored subscriptions; it writes the response code to logcat under the
 * tag b, and only when the manager's debug flag is on.
 */
package app.billing;

import android.util.Log;

import androidx.annotation.NonNull;

import app.common.LogBuilder;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Logs the result of acknowledging a restored subscription when debug is on.
 */
public class SubsAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final BillingManager manager;

    public SubsAcknowledgeListener(BillingManager billingManager) {
        manager = billingManager;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // The response is not checked or acted on; the "subs acknowledge:" prefix tells these
        // lines apart from AcknowledgeListener's.
        if (manager.debug)
            Log.e("b", LogBuilder.start("subs acknowledge:").append(billingResult.getResponseCode()).toString());
    }
}
