/*
 * Value holder for the history popup: owner leads to the activity and its adapter, and position
 * selects the row that rename and its cancel act on.
 */
package app.bootstrap.ui;

import app.history.popup.HistoryPopup;

import com.sysafen.scan.ui.HomeActivityListener;

/**
 * Carries the long-click listener (and through it HomeActivity) and the history row a popup acts on.
 */
public class ItemActionBridge implements HistoryPopup.PopupActionListener {
    public final HomeActivityListener owner;
    public final int position;

    public ItemActionBridge(HomeActivityListener owner, int position) {
        this.owner = owner;
        this.position = position;
    }
}
