/*
 * Holds the manager and a SKU for a TimeUtil time callback started during a subscription restore.
 */
package app.billing;

public class RestoreTimeListener implements TimeUtil.TimeCallback {
    public final String sku;
    public final BillingManager manager;

    public RestoreTimeListener(BillingManager billingManager, String str) {
        manager = billingManager;
        sku = str;
    }
}
