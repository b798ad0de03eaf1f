package com.chad.library.adapter.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the list-adapter library's draggable adapter: with drag enabled, a long press (or
 * a touch, as set) on the row or its toggle view starts an ItemTouchHelper drag, and each move
 * reorders the data list.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    public boolean itemDragEnabled;
    public ItemTouchHelper itemTouchHelper;
    /** 0 drags by the whole row. */
    public int toggleViewId;
    public boolean dragOnLongPress = true;
    public View.OnTouchListener toggleViewTouchListener;
    public View.OnLongClickListener toggleViewLongClickListener;
    public OnItemDragListener onItemDragListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        super.onBindViewHolder(holder, position);
        // Skips only the empty row; the library also skips header, footer and load-more rows.
        if (itemTouchHelper == null || !itemDragEnabled || holder.getItemViewType() == EMPTY_VIEW) {
            return;
        }
        View toggleView = toggleViewId != 0 ? holder.getView(toggleViewId) : holder.itemView;
        if (toggleView == null) {
            return;
        }
        if (dragOnLongPress) {
            toggleView.setOnLongClickListener(toggleViewLongClickListener);
        } else {
            toggleView.setOnTouchListener(toggleViewTouchListener);
        }
    }

    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragStart(holder, holder.getAdapterPosition());
        }
    }

    /** Moves the dragged row's item step by step to the target's place in the data list. */
    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Adapter positions serve directly as data indices; the library first subtracts the header
        // count.
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from < 0 || to < 0 || from >= data.size() || to >= data.size()) {
            return;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) {
            onItemDragListener.onItemDragEnd(holder, holder.getAdapterPosition());
        }
    }
}
