package com.chad.library.adapter.base;

import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the list-adapter library's long-press drag starter: a long press on a row (or its
 * toggle view) starts dragging that row.
 */
public class ToggleViewLongClickListener implements View.OnLongClickListener {
    public final BaseItemDraggableAdapter adapter;

    public ToggleViewLongClickListener(BaseItemDraggableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter.itemTouchHelper == null || !adapter.itemDragEnabled) {
            return true;
        }
        // Finds the row by walking up to the RecyclerView; the library reads the holder from a tag
        // set at bind.
        View row = v;
        ViewParent parent = row.getParent();
        while (parent instanceof View && !(parent instanceof RecyclerView)) {
            row = (View) parent;
            parent = row.getParent();
        }
        if (parent instanceof RecyclerView) {
            adapter.itemTouchHelper.startDrag(((RecyclerView) parent).getChildViewHolder(row));
        }
        return true;
    }
}
