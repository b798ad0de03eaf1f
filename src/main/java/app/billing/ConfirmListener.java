/*
 * Click handler for the dialog's confirm button; it dismisses the dialog first, then restarts the
 * billing connection with the manager's own connection listener.
 */
package app.billing;

import android.app.Dialog;
import android.view.View;

/**
 * Confirm in the billing-unavailable dialog: closes it and tries the store connection again.
 */
public class ConfirmListener implements View.OnClickListener {
    public final BillingManager manager;
    public final Dialog dialog;

    public ConfirmListener(BillingManager billingManager, Dialog dialog) {
        manager = billingManager;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The client is built in AppBootstrap.setUp; while it is still null, the click only closes
        // the dialog.
        if (manager.billingClient != null) {
            manager.billingClient.startConnection(manager.billingListener);
        }
    }
}
