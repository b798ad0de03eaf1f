/*
 * Long-press handler for history rows that keeps the home activity. On each long press it opens a
 * HistoryPopup next to the row, with an ItemActionBridge holding this listener and the row
 * position, and returns true to consume the press.
 */
package com.sysafen.scan.ui;

import android.view.Gravity;
import android.view.View;

import app.bootstrap.ui.ItemActionBridge;
import app.history.popup.HistoryPopup;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class HomeActivityListener implements BaseQuickAdapter.OnItemLongClickListener {
    public final HomeActivity activity;
    public HomeActivityListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    /**
     * Opens the action popup for the pressed row, under it at the right.
     */
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        HistoryPopup popup = new HistoryPopup(activity, 0);
        popup.actionListener = new ItemActionBridge(this, position);
        popup.showAsDropDown(view, 0, 0, Gravity.END);
        return true;
    }
}
