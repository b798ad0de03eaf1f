package com.sysafen.scan.ui;

import app.widget.list.adapter.base.BaseItemAdapter;

/**
 * Keeps the home activity for the long-click handling of history items.
 */
public class HomeActivityListener implements BaseItemAdapter.OnItemLongClickListener {
    public final HomeActivity homeActivity;
    public HomeActivityListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }
}
