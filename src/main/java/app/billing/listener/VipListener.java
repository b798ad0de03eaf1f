/*
 * All three methods are abstract; implementers must handle each event.
 */
package app.billing.listener;

/**
 * Told when VIP or remove-ad state is found or bought.
 */
public interface VipListener {
    void onVipActive();

    void onPurchaseFinished();

    void onRemoveAdRestored();
}
