/*
 * Click handler for the dialog's cancel button; it holds the manager but only dismisses the dialog
 * it was built with.
 */
package app.billing;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel in the billing-unavailable dialog: closes it.
 */
public class CancelListener implements View.OnClickListener {
    public final BillingManager manager;
    public final Dialog dialog;

    public CancelListener(BillingManager billingManager, Dialog dialog) {
        manager = billingManager;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
