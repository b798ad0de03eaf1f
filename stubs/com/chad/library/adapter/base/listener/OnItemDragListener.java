package com.chad.library.adapter.base.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the list-adapter library's drag listener; every step is optional.
 */
public interface OnItemDragListener {
    /**
     * Defaults do nothing; the library's methods are abstract.
     */
    default void onItemDragStart(RecyclerView.ViewHolder holder, int position) {
    }

    default void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
    }

    default void onItemDragEnd(RecyclerView.ViewHolder holder, int position) {
    }
}
