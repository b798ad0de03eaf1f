/*
 * Only dismisses the dialog; the bridge's file and row are not touched, so the list keeps the old
 * name.
 */
package app.ui;

import android.content.DialogInterface;

import app.bootstrap.ui.ItemActionBridge;

/**
 * Cancel in the rename dialog: closes it and leaves the file as it is.
 */
public class RenameCancelListener implements DialogInterface.OnClickListener {
    public final ItemActionBridge bridge;

    public RenameCancelListener(ItemActionBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
