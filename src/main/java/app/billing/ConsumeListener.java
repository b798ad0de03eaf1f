/*
 * Receives the result of consuming a non-subscription purchase from onPurchasesUpdated. It only
 * logs the response code when debug is on and changes no state.
 */
package app.billing;

import android.util.Log;

import androidx.annotation.NonNull;

import app.common.LogBuilder;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

public class ConsumeListener implements ConsumeResponseListener {

    public final BillingManager manager;

    public ConsumeListener(BillingManager billingManager) {
        manager = billingManager;
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, String s) {
        if (manager.debug)
            Log.e("b", LogBuilder.start("消耗完成:").append(billingResult.getResponseCode()).toString());
    }
}
